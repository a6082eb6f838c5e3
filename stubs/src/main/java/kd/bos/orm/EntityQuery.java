/*
 * Stand-in for the host platform: the query engine behind ORM, QueryServiceHelper and
 * BusinessDataServiceHelper. It reads the entity's records from the database (only the keys named
 * by an "id =" / "id in" filter when there is one, otherwise all of them, in key order) and
 * evaluates the QFilters in Java. Property paths run through entries ("entry.qty", joined row by
 * row as SQL would: a record with three entry rows gives three rows), multi-select base data and
 * references ("app.number", "app.bizcloud.id": the referenced record is read when needed).
 * Selected values are plain: a reference gives its id, a multi-language text its current text.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

public final class EntityQuery {

    private final MainEntityType type;

    private final List<QFilter> filters = new ArrayList<>();

    /** Referenced records read while resolving paths: entity number to key to record. */
    private final Map<String, Map<Object, DynamicObject>> references = new HashMap<>();

    public EntityQuery(String entityName, QFilter[] filters) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
    }

    /** The matching records, each once, ordered and paged (length <= 0: all). */
    public List<DynamicObject> objects(String orderBy, int from, int length) {
        List<String[]> order = parseOrder(orderBy);
        List<Match> matches = match(orderPaths(order));
        Map<DynamicObject, Match> first = new LinkedHashMap<>();
        for (Match m : matches) {
            first.putIfAbsent(m.record, m);
        }
        List<Match> list = new ArrayList<>(first.values());
        sort(list, order);
        List<DynamicObject> result = new ArrayList<>();
        for (Match m : page(list, from, length)) {
            result.add(m.record);
        }
        return result;
    }

    /**
     * Rows of the selected fields (label to value), one per joined row that matches, ordered,
     * made distinct when the Distinctable says so, and paged (length <= 0: all).
     */
    public List<Map<String, Object>> rows(String selectFields, String orderBy, int from, int length,
                                          Distinctable distinctable) {
        List<String[]> select = parseSelect(selectFields);
        List<String[]> order = parseOrder(orderBy);
        List<String> paths = orderPaths(order);
        for (String[] field : select) {
            paths.add(field[0]);
        }
        List<Match> matches = match(paths);
        sort(matches, order);
        List<Map<String, Object>> rows = new ArrayList<>(matches.size());
        for (Match m : matches) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] field : select) {
                row.put(field[1], resolve(m.record, field[0], m.binding));
            }
            rows.add(row);
        }
        if (distinctable != null) {
            Map<String, Boolean> joins = new LinkedHashMap<>();
            for (String prefix : collectionPrefixes(paths)) {
                joins.put(prefix, Boolean.TRUE);
            }
            if (distinctable.distinct(type, joins, new QContext())) {
                rows = new ArrayList<>(new LinkedHashSet<>(rows));
            }
        }
        return page(rows, from, length);
    }

    /** "a, b.c as x" gives [a, a] and [b.c, x]. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            fields.add(parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{s, s});
        }
        return fields;
    }

    // ------------------------------------------------------------------ matching

    private static final class Match {
        final DynamicObject record;
        final Map<String, DynamicObject> binding;

        Match(DynamicObject record, Map<String, DynamicObject> binding) {
            this.record = record;
            this.binding = binding;
        }
    }

    private List<Match> match(List<String> extraPaths) {
        List<String> paths = new ArrayList<>(extraPaths);
        for (QFilter filter : filters) {
            paths.addAll(filter.getPropertyPaths());
        }
        List<String> prefixes = collectionPrefixes(paths);
        List<Match> matches = new ArrayList<>();
        for (DynamicObject record : candidates()) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bind(record, prefixes, 0, new HashMap<>(), bindings);
            for (Map<String, DynamicObject> binding : bindings) {
                boolean ok = true;
                for (QFilter filter : filters) {
                    if (!filter.test(path -> resolve(record, path, binding))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    matches.add(new Match(record, binding));
                }
            }
        }
        return matches;
    }

    /** The records to test: those named by id filters, or all records in key order. */
    private List<DynamicObject> candidates() {
        Set<Object> ids = null;
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            if (!"id".equals(property)) {
                continue;
            }
            Set<Object> keys = new LinkedHashSet<>();
            if ("=".equals(filter.getCP())) {
                addKey(keys, filter.getValue());
            } else if ("in".equals(filter.getCP())) {
                for (Object v : asCollection(filter.getValue())) {
                    addKey(keys, v);
                }
            } else {
                continue;
            }
            if (ids == null) {
                ids = keys;
            } else {
                ids.retainAll(keys);
            }
        }
        List<Object> pks;
        if (ids != null) {
            pks = new ArrayList<>(ids);
        } else {
            pks = BusinessDataReader.loadAllPks(type);
            pks.sort(EntityQuery::compareValues);
        }
        return new ArrayList<>(java.util.Arrays.asList(BusinessDataReader.load(pks.toArray(), type, true)));
    }

    /** Adds the value as a key of this entity; a value no key can equal (null, not a number for a number key) adds nothing. */
    private void addKey(Set<Object> keys, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return;
        }
        if (type.getPrimaryKey() instanceof DynamicSimpleProperty) {
            try {
                value = ((DynamicSimpleProperty) type.getPrimaryKey()).convert(value);
            } catch (RuntimeException e) {
                return;
            }
        }
        keys.add(value);
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        List<Object> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    /** Paths (from the record) of the collections that the given property paths run through, shortest first. */
    private List<String> collectionPrefixes(Collection<String> paths) {
        Set<String> prefixes = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType current = type;
            StringBuilder prefix = new StringBuilder();
            for (String segment : path.split("\\.")) {
                DynamicProperty property = current.getProperty(segment);
                if (!(property instanceof DynamicCollectionProperty) || property instanceof DynamicLocaleProperty) {
                    break;
                }
                if (prefix.length() > 0) {
                    prefix.append('.');
                }
                prefix.append(segment);
                prefixes.add(prefix.toString());
                current = ((DynamicCollectionProperty) property).getItemType();
            }
        }
        List<String> list = new ArrayList<>(prefixes);
        list.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        return list;
    }

    /** Every combination of one row per joined collection (none when a collection is empty). */
    private void bind(DynamicObject record, List<String> prefixes, int index, Map<String, DynamicObject> binding,
                      List<Map<String, DynamicObject>> out) {
        if (index == prefixes.size()) {
            out.add(new HashMap<>(binding));
            return;
        }
        String prefix = prefixes.get(index);
        int dot = prefix.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? record : binding.get(prefix.substring(0, dot));
        String name = prefix.substring(dot + 1);
        List<DynamicObject> rows = owner == null ? new ArrayList<>() : owner.getDynamicObjectCollection(name);
        if (rows.isEmpty()) {
            binding.put(prefix, null);
            bind(record, prefixes, index + 1, binding, out);
        } else {
            for (DynamicObject row : rows) {
                binding.put(prefix, row);
                bind(record, prefixes, index + 1, binding, out);
            }
        }
        binding.remove(prefix);
    }

    // ------------------------------------------------------------------ paths

    /** The plain value of a property path of a record, with the bound row of each joined collection. */
    private Object resolve(DynamicObject record, String path, Map<String, DynamicObject> binding) {
        String[] segments = path.trim().split("\\.");
        DynamicObject current = record;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segment);
            DynamicProperty property = current.getDataEntityType().getProperty(segment);
            if (property == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + path);
            }
            if (property instanceof DynamicCollectionProperty) {
                if (last) {
                    return null;
                }
                DynamicObject row;
                if (binding.containsKey(prefix.toString())) {
                    row = binding.get(prefix.toString());
                } else {
                    List<DynamicObject> rows = current.getDynamicObjectCollection(segment);
                    row = rows.isEmpty() ? null : rows.get(0);
                }
                if (row == null) {
                    return null;
                }
                current = row;
            } else if (property instanceof DynamicComplexProperty) {
                DynamicComplexProperty reference = (DynamicComplexProperty) property;
                Object id = referencedId(current, reference);
                if (isEmptyKey(id)) {
                    return null;
                }
                if (last || (i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                    return id;
                }
                current = reference(current, reference, id);
                if (current == null) {
                    return null;
                }
            } else {
                return last ? plain(property.getValue(current)) : null;
            }
        }
        return null;
    }

    private static Object referencedId(DynamicObject owner, DynamicComplexProperty property) {
        if (property.getRefIdProp() != null) {
            return property.getRefIdProp().getValue(owner);
        }
        Object ref = property.getValue(owner);
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
    }

    /** The full referenced record (header fields), read once per query. */
    private DynamicObject reference(DynamicObject owner, DynamicComplexProperty property, Object id) {
        String entity;
        if (property instanceof ItemClassProp) {
            entity = owner.getString(((ItemClassProp) property).getTypePropName());
        } else if (property instanceof BasedataProp) {
            entity = ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof RefBillProp) {
            entity = ((RefBillProp) property).getBillEntityId();
        } else {
            entity = property.getComplexType() == null ? null : property.getComplexType().getName();
        }
        if (entity == null || entity.trim().isEmpty()) {
            return null;
        }
        Map<Object, DynamicObject> byKey = references.computeIfAbsent(entity.trim(), k -> new HashMap<>());
        if (!byKey.containsKey(id)) {
            DynamicObject[] found = BusinessDataReader.load(new Object[]{id},
                    EntityMetadataCache.getDataEntityType(entity.trim()), false);
            byKey.put(id, found.length > 0 ? found[0] : null);
        }
        return byKey.get(id);
    }

    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean isEmptyKey(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    // ------------------------------------------------------------------ order and page

    /** "a asc, b desc" gives [a, asc] and [b, desc]. */
    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy == null) {
            return order;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            order.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
        }
        return order;
    }

    private static List<String> orderPaths(List<String[]> order) {
        List<String> paths = new ArrayList<>();
        for (String[] o : order) {
            paths.add(o[0]);
        }
        return paths;
    }

    private void sort(List<Match> matches, List<String[]> order) {
        if (order.isEmpty()) {
            return;
        }
        Map<Match, Object[]> keys = new HashMap<>();
        for (Match m : matches) {
            Object[] k = new Object[order.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = resolve(m.record, order.get(i)[0], m.binding);
            }
            keys.put(m, k);
        }
        matches.sort((a, b) -> {
            Object[] ka = keys.get(a);
            Object[] kb = keys.get(b);
            for (int i = 0; i < ka.length; i++) {
                int c = compareValues(ka[i], kb[i]);
                if (c != 0) {
                    return "desc".equals(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    /** Nulls first; numbers, dates and booleans by value, anything else by text. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        // Text is ordered here by Java's UTF-16 code-unit order, whereas a database orders text by
        // its collation, so mixed-case or non-Latin texts can come out in a different order than
        // the platform would give.
        return a.toString().compareTo(b.toString());
    }

    private static <T> List<T> page(List<T> list, int from, int length) {
        int start = Math.max(0, from);
        if (start >= list.size()) {
            return new ArrayList<>();
        }
        int end = length <= 0 ? list.size() : (int) Math.min(list.size(), (long) start + length);
        return new ArrayList<>(list.subList(start, end));
    }
}
