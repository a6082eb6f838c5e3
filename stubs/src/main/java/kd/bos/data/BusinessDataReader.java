/*
 * Stand-in for the host platform: reads records of an entity type from the database by primary
 * key. Storage convention: the type's alias is its table, each stored property's alias its
 * column, the primary key column is the key property's alias (fid, fentryid, fdetailid, fpkid).
 * Entries and multi-select base data live in the item type's table; their parent column is fid
 * (fentryid for a sub-entry). A base data column holds the referenced id; the referenced record is
 * read back as a DynamicObject of the field's reference type. Multi-language text columns hold the
 * current language's text. "FromCache" reads go straight to the database (there is no cache).
 */
package kd.bos.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.JdbcSupport;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.SubEntryProp;

public class BusinessDataReader {

    private static final int CHUNK = 500;

    /** How many levels of references below a record are read (references of references ...). */
    private static final int MAX_REF_DEPTH = 3;

    /** Records of the type by primary key (keys with no record are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, type, true)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** Records of the type in the order of the keys; with entries false the collections stay empty. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean entries) {
        List<DynamicObject> list = load(pks == null ? new ArrayList<>() : java.util.Arrays.asList(pks), type, entries, 0);
        return list.toArray(new DynamicObject[0]);
    }

    /** Every primary key stored in the type's table. */
    public static List<Object> loadAllPks(DynamicObjectType type) {
        String sql = "SELECT " + pkColumn(type) + " FROM " + table(type);
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : select(sql, null)) {
            pks.add(row.values().iterator().next());
        }
        return pks;
    }

    static String table(DynamicObjectType type) {
        String table = type.getAlias();
        if (table == null || table.isEmpty()) {
            throw new IllegalArgumentException("entity type " + type.getName() + " has no table");
        }
        return table;
    }

    static String pkColumn(DynamicObjectType type) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk == null || pk.getAlias() == null || pk.getAlias().isEmpty()) {
            throw new IllegalArgumentException("entity type " + type.getName() + " has no primary key column");
        }
        return pk.getAlias();
    }

    /** The parent column of a collection's table: fentryid for a sub-entry, fid otherwise. */
    static String parentColumn(DynamicCollectionProperty property) {
        return property instanceof SubEntryProp ? "fentryid" : "fid";
    }

    /** Collections stored in a table of their own (entries, multi-select base data). */
    static boolean isStoredCollection(IDataEntityProperty property) {
        if (!(property instanceof DynamicCollectionProperty) || property instanceof DynamicLocaleProperty
                || property.isDbIgnore()) {
            return false;
        }
        DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
        return itemType != null && itemType.getAlias() != null && !itemType.getAlias().isEmpty();
    }

    /** Plain properties stored in a column. */
    static boolean isStoredSimple(IDataEntityProperty property) {
        return property instanceof DynamicSimpleProperty && !property.isDbIgnore() && hasColumn(property);
    }

    /** Reference properties whose column holds the referenced id. */
    static boolean isStoredReference(IDataEntityProperty property) {
        return property instanceof DynamicComplexProperty && !property.isDbIgnore() && hasColumn(property);
    }

    private static boolean hasColumn(IDataEntityProperty property) {
        return property.getAlias() != null && !property.getAlias().isEmpty();
    }

    static boolean isEmptyKey(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String s = pk.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    static Object convertKey(DynamicObjectType type, Object pk) {
        ISimpleProperty pkProp = type.getPrimaryKey();
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pkProp instanceof DynamicSimpleProperty && pk != null) {
            return ((DynamicSimpleProperty) pkProp).convert(pk);
        }
        return pk;
    }

    private static List<DynamicObject> load(Collection<?> pks, DynamicObjectType type, boolean entries, int depth) {
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        for (Object pk : pks) {
            if (!isEmptyKey(pk)) {
                keys.add(convertKey(type, pk));
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, Map<String, Object>> rows = new HashMap<>();
        String pkColumn = pkColumn(type).toLowerCase(Locale.ROOT);
        for (Map<String, Object> row : selectIn("SELECT * FROM " + table(type), pkColumn, keys)) {
            rows.put(convertKey(type, row.get(pkColumn)), row);
        }
        List<DynamicObject> objects = new ArrayList<>(rows.size());
        Map<DynamicObject, List<Pending>> pending = new IdentityHashMap<>();
        for (Object key : keys) {
            Map<String, Object> row = rows.get(key);
            if (row != null) {
                objects.add(fill(type, row, pending));
            }
        }
        if (entries) {
            loadCollections(type, objects, pending);
        }
        resolveReferences(pending, depth);
        return objects;
    }

    private static void loadCollections(DynamicObjectType ownerType, List<DynamicObject> owners,
                                        Map<DynamicObject, List<Pending>> pending) {
        if (owners.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : ownerType.getProperties()) {
            if (!isStoredCollection(property)) {
                continue;
            }
            DynamicCollectionProperty collection = (DynamicCollectionProperty) property;
            DynamicObjectType itemType = collection.getItemType();
            String parentColumn = parentColumn(collection);
            Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
            for (DynamicObject owner : owners) {
                byPk.put(owner.getPkValue(), owner);
            }
            List<Map<String, Object>> rows = selectIn("SELECT * FROM " + table(itemType), parentColumn, byPk.keySet());
            rows.sort(Comparator.comparingLong(r -> r.get("fseq") instanceof Number ? ((Number) r.get("fseq")).longValue() : 0L));
            List<DynamicObject> children = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                DynamicObject owner = byPk.get(convertKey(ownerType, row.get(parentColumn)));
                if (owner == null) {
                    continue;
                }
                DynamicObject child = fill(itemType, row, pending);
                DynamicObjectCollection list = owner.getDynamicObjectCollection(collection);
                list.add(child);
                children.add(child);
            }
            loadCollections(itemType, children, pending);
        }
    }

    private static DynamicObject fill(DynamicObjectType type, Map<String, Object> row, Map<DynamicObject, List<Pending>> pending) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String column = property.getAlias() == null ? null : property.getAlias().toLowerCase(Locale.ROOT);
            if (isStoredSimple(property)) {
                if (row.containsKey(column)) {
                    property.setValue(obj, row.get(column));
                }
            } else if (isStoredReference(property) && row.containsKey(column)) {
                Object id = row.get(column);
                if (isEmptyKey(id)) {
                    continue;
                }
                DynamicComplexProperty reference = (DynamicComplexProperty) property;
                if (reference.getRefIdProp() != null) {
                    reference.getRefIdProp().setValue(obj, id);
                }
                pending.computeIfAbsent(obj, k -> new ArrayList<>()).add(new Pending(reference, id));
            }
        }
        return obj;
    }

    /** Reads the referenced records (grouped by reference type) and sets them on the records that name them. */
    private static void resolveReferences(Map<DynamicObject, List<Pending>> pending, int depth) {
        if (pending.isEmpty() || depth >= MAX_REF_DEPTH) {
            return;
        }
        Map<DynamicObjectType, List<Object[]>> byType = new LinkedHashMap<>();
        for (Map.Entry<DynamicObject, List<Pending>> e : pending.entrySet()) {
            for (Pending p : e.getValue()) {
                DynamicObjectType refType = referenceType(e.getKey(), p.property);
                if (refType != null && refType.getAlias() != null && !refType.getAlias().isEmpty()) {
                    byType.computeIfAbsent(refType, k -> new ArrayList<>()).add(new Object[]{e.getKey(), p});
                }
            }
        }
        for (Map.Entry<DynamicObjectType, List<Object[]>> e : byType.entrySet()) {
            DynamicObjectType refType = e.getKey();
            List<Object> ids = new ArrayList<>();
            for (Object[] item : e.getValue()) {
                ids.add(((Pending) item[1]).id);
            }
            Map<Object, DynamicObject> refs = new HashMap<>();
            for (DynamicObject ref : load(ids, refType, false, depth + 1)) {
                refs.put(ref.getPkValue(), ref);
            }
            for (Object[] item : e.getValue()) {
                Pending p = (Pending) item[1];
                DynamicObject ref = refs.get(convertKey(refType, p.id));
                if (ref != null) {
                    p.property.setValue(item[0], ref);
                }
            }
        }
    }

    /** The type of the record a reference names; null when the referenced entity has no metadata. */
    private static DynamicObjectType referenceType(DynamicObject owner, DynamicComplexProperty property) {
        try {
            if (property instanceof ItemClassProp) {
                String entity = owner.getString(((ItemClassProp) property).getTypePropName());
                if (entity == null || entity.trim().isEmpty()) {
                    return null;
                }
                return EntityMetadataCache.getRefEntityType(entity.trim(), ((BasedataProp) property).getRefProps());
            }
            return property.getComplexType();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<Map<String, Object>> selectIn(String selectFrom, String column, Collection<Object> values) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> all = new ArrayList<>(values);
        for (int i = 0; i < all.size(); i += CHUNK) {
            List<Object> part = all.subList(i, Math.min(all.size(), i + CHUNK));
            StringBuilder sql = new StringBuilder(selectFrom).append(" WHERE ").append(column).append(" IN (");
            for (int j = 0; j < part.size(); j++) {
                sql.append(j == 0 ? "?" : ",?");
            }
            sql.append(')');
            rows.addAll(select(sql.toString(), part));
        }
        return rows;
    }

    private static List<Map<String, Object>> select(String sql, List<Object> params) {
        Connection cn = TX.getConnection("basedata", true);
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params, null);
            try (ResultSet rs = ps.executeQuery()) {
                return JdbcSupport.readAll(rs);
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        } finally {
            try {
                cn.close();
            } catch (SQLException ignore) {
                // nothing left to release
            }
        }
    }

    private static final class Pending {
        final DynamicComplexProperty property;
        final Object id;

        Pending(DynamicComplexProperty property, Object id) {
            this.property = property;
            this.id = id;
        }
    }
}
