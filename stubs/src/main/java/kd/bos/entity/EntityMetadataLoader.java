/*
 * Stand-in for the host platform: reads entity metadata files and builds the runtime types
 * (MainEntityType / BasedataEntityType with their property classes) and the designer view
 * (kd.bos.metadata.entity.EntityMetadata) from them. EntityMetadataCache and MetadataDao cache
 * what it builds.
 *
 * Where files are looked up: for entity number N, first <metadata.dir>/N.json (system property
 * metadata.dir, optional), then the classpath resource metadata/N.json.
 *
 * File format (JSON; // comments allowed):
 * {
 *   "number": "open_rest_api",          // optional, defaults to the file name
 *   "name": "REST API",                  // display name: a text or {"zh_CN": "...", "en_US": "..."}
 *   "kind": "bill",                      // "bill" (MainEntityType, default) or "basedata" (BasedataEntityType)
 *   "table": "t_open_rest_api",          // header table = DynamicObjectType.getAlias()
 *   "pk": "long",                        // type of the primary key "id" (column fid): "long" (default) or "string"
 *   "masterid": "masterid",              // basedata only, optional: master id field and
 *   "masteridType": 2,                   //   its kind
 *   "fields": [ FIELD, ... ],            // header fields, in order
 *   "entries": [ ENTRY, ... ],
 *   "operations": { "save": ["a.b.SavePlugIn"], "delete": [] }   // operation plug-in classes per key
 * }
 * ENTRY: { "name": "entry key", "table": "t_...", "title": "...", "fields": [ FIELD, ... ], "entries": [ ENTRY, ... ] }
 *   An entry row type gets "id" (long, column fentryid; fdetailid for a sub-entry row) and "seq"
 *   (integer, column fseq); its table also has the parent id column (fid for an entry, fentryid
 *   for a sub-entry), which is no property. Nested "entries" are sub-entries (SubEntryProp).
 * FIELD: { "name": "number", "type": "text", "column": "fnumber", "title": "...", "default": ..., ... }
 *   "column" defaults to "f" + name. "type" (default "text") is one of
 *     text, varchar, multilangtext, combo, mulcombo ("items": ["A","B"] optional), boolean,
 *     integer, long, bigint, decimal, datetime, createdate, modifydate,
 *     basedata, user, creater, modifier, materiel ("orgProp"; its master-data policy needs the master id
 *         field in "refProps"), flex (entity with "value", column fvalue), refbill   -- "entity": referenced entity,
 *         "refProps": [names] optional (properties the reference type carries; default its plain fields),
 *         plus a property "<name>_id" (dbIgnore, same column) holding the referenced id
 *         (user, creater and modifier reference bos_user unless "entity" says otherwise),
 *     itemclasstype ("entities": [entity numbers]) and itemclass ("typeProp": the itemclasstype field
 *         of the same record, whose value names the referenced entity),
 *     mulbasedata ("entity", "table") and attachment ("table"; entity bd_attachment): rows in their own
 *         table (default <owner table>_<name>) with key "pkid" ("fpkid" for attachments, column fpkid),
 *         owner id column fid and base data field "fbasedataid" (column fbasedataid, id in "fbasedataid_id"),
 *     daterange / timerange ("start", "end": the two field names; datetime resp. integer seconds).
 *   "isv" (optional) is the developer code the designer view reports for the field.
 * Every type with multilangtext fields also gets the read-only "multilanguagetext" property.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;

public final class EntityMetadataLoader {

    public static final String METADATA_DIR = "metadata.dir";

    private static final String RESOURCE_DIR = "metadata";

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);

    private static final Map<String, Optional<Map<String, Object>>> DEFINITIONS = new ConcurrentHashMap<>();

    private EntityMetadataLoader() {
    }

    // ---------------------------------------------------------------- files

    /** The parsed metadata file of an entity, or null when there is none. */
    public static Map<String, Object> getDefinition(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        Optional<Map<String, Object>> def = DEFINITIONS.get(number);
        if (def == null) {
            def = Optional.ofNullable(readDefinition(number));
            DEFINITIONS.putIfAbsent(number, def);
        }
        return def.orElse(null);
    }

    public static boolean exists(String number) {
        return getDefinition(number) != null;
    }

    private static Map<String, Object> readDefinition(String number) {
        if (number.contains("/") || number.contains("\\") || number.contains("..")) {
            return null;
        }
        try {
            String dir = System.getProperty(METADATA_DIR);
            if (dir != null && !dir.isEmpty()) {
                File f = new File(dir, number + ".json");
                if (f.isFile()) {
                    return parse(Files.readAllBytes(f.toPath()));
                }
            }
            try (InputStream in = classLoader().getResourceAsStream(RESOURCE_DIR + "/" + number + ".json")) {
                if (in != null) {
                    return parse(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the metadata of entity " + number + ": " + e.getMessage(), e);
        }
        return null;
    }

    private static Map<String, Object> parse(byte[] json) throws IOException {
        return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataLoader.class.getClassLoader();
    }

    /** Numbers of all entities that have a metadata file (in metadata.dir and on the classpath). */
    public static List<String> listEntityNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        String dir = System.getProperty(METADATA_DIR);
        if (dir != null && !dir.isEmpty()) {
            addJsonNames(new File(dir), numbers);
        }
        try {
            Enumeration<URL> roots = classLoader().getResources(RESOURCE_DIR);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    addJsonNames(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), numbers);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection conn = url.openConnection();
                    if (conn instanceof JarURLConnection) {
                        conn.setUseCaches(false);
                        try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                String name = entries.nextElement().getName();
                                if (name.startsWith(RESOURCE_DIR + "/") && name.endsWith(".json")
                                        && name.indexOf('/', RESOURCE_DIR.length() + 1) < 0) {
                                    numbers.add(name.substring(RESOURCE_DIR.length() + 1, name.length() - 5));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the metadata files: " + e.getMessage(), e);
        }
        return new ArrayList<>(numbers);
    }

    private static void addJsonNames(File dir, TreeSet<String> numbers) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && name.endsWith(".json")) {
                    numbers.add(name.substring(0, name.length() - 5));
                }
            }
        }
    }

    // ---------------------------------------------------------------- runtime types

    /** Builds the full type of an entity, or returns null when it has no metadata file. */
    public static MainEntityType buildEntityType(String number) {
        Map<String, Object> def = getDefinition(number);
        if (def == null) {
            return null;
        }
        MainEntityType type = newMainType(number, def);
        addPrimaryKey(type, def, "fid");
        addFields(type, type, list(def.get("fields")), null, str(def.get("table")));
        for (Map<String, Object> entry : list(def.get("entries"))) {
            addEntry(type, type, entry, false);
        }
        addLocaleProperty(type);
        for (Map.Entry<String, Object> op : map(def.get("operations")).entrySet()) {
            List<String> classes = new ArrayList<>();
            for (Object c : listOf(op.getValue())) {
                classes.add(String.valueOf(c));
            }
            type.getOperationPlugIns().put(op.getKey(), Collections.unmodifiableList(classes));
        }
        return type;
    }

    /**
     * Builds the reference type of an entity (what a base data or referenced bill field holds):
     * the primary key plus the listed header properties, or, when refProps is null, the header's
     * plain fields. No entries. Null when the entity has no metadata file.
     */
    public static MainEntityType buildRefEntityType(String number, List<String> refProps) {
        Map<String, Object> def = getDefinition(number);
        if (def == null) {
            return null;
        }
        MainEntityType type = newMainType(number, def);
        addPrimaryKey(type, def, "fid");
        addFields(type, type, list(def.get("fields")), refProps == null ? Collections.emptyList() : refProps,
                str(def.get("table")));
        addLocaleProperty(type);
        if (type instanceof BasedataEntityType) {
            BasedataEntityType bd = (BasedataEntityType) type;
            if (bd.getMasteridPropName() != null && type.getProperty(bd.getMasteridPropName()) == null) {
                bd.setMasteridPropName(null);
                bd.setMasteridType(0);
            }
        }
        return type;
    }

    private static MainEntityType newMainType(String number, Map<String, Object> def) {
        MainEntityType type;
        if ("basedata".equals(def.get("kind"))) {
            BasedataEntityType bd = new BasedataEntityType(number);
            bd.setMasteridPropName(str(def.get("masterid")));
            Object mt = def.get("masteridType");
            bd.setMasteridType(mt == null ? 0 : Integer.parseInt(mt.toString()));
            type = bd;
        } else {
            type = new MainEntityType(number);
        }
        type.setAlias(str(def.get("table")));
        type.setDisplayName(locale(def.get("name"), number));
        return type;
    }

    private static boolean stringPk(Map<String, Object> def) {
        return def != null && "string".equals(def.get("pk"));
    }

    private static void addPrimaryKey(DynamicObjectType type, Map<String, Object> def, String column) {
        DynamicSimpleProperty pk = stringPk(def) ? new VarcharProp("id") : new PKFieldProp("id", false);
        pk.setPrimaryKey(true);
        pk.setAlias(column);
        type.registerProperty(pk);
    }

    private static void addEntry(MainEntityType main, DynamicObjectType owner, Map<String, Object> def, boolean sub) {
        String name = str(def.get("name"));
        EntityType entryType = new EntityType(name);
        entryType.setAlias(str(def.get("table")));
        entryType.setDisplayName(locale(def.get("title"), name));
        PKFieldProp pk = new PKFieldProp("id", false);
        pk.setPrimaryKey(true);
        pk.setAlias(sub ? "fdetailid" : "fentryid");
        entryType.registerProperty(pk);
        IntegerProp seq = new IntegerProp("seq");
        seq.setAlias("fseq");
        entryType.registerProperty(seq);
        addFields(main, entryType, list(def.get("fields")), null, entryType.getAlias());
        for (Map<String, Object> subDef : list(def.get("entries"))) {
            addEntry(main, entryType, subDef, true);
        }
        addLocaleProperty(entryType);
        main.getAllEntities().put(name, entryType);
        EntryProp prop = sub ? new SubEntryProp(name, entryType) : new EntryProp(name, entryType);
        prop.setDisplayName(entryType.getDisplayName());
        owner.registerProperty(prop);
    }

    private static void addLocaleProperty(DynamicObjectType type) {
        DynamicLocaleProperty locale = null;
        for (Object p : type.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                if (locale == null) {
                    locale = new DynamicLocaleProperty();
                }
                locale.addLocaleField(((MuliLangTextProp) p).getName());
            }
        }
        if (locale != null) {
            type.registerProperty(locale);
        }
    }

    /**
     * Adds the fields to the type. With only != null, just the fields named there are added (and
     * with an empty list just the plain ones: no references or collections).
     */
    private static void addFields(MainEntityType main, DynamicObjectType type, List<Map<String, Object>> fields,
                                  List<String> only, String table) {
        for (Map<String, Object> f : fields) {
            String name = str(f.get("name"));
            String kind = f.get("type") == null ? "text" : f.get("type").toString().toLowerCase();
            if (only != null && !only.isEmpty() && !only.contains(name)
                    && !(("daterange".equals(kind) || "timerange".equals(kind))
                    && (only.contains(str(f.get("start"))) || only.contains(str(f.get("end")))))) {
                continue;
            }
            if (only != null && only.isEmpty() && isReference(kind)) {
                continue;
            }
            String column = f.get("column") != null ? f.get("column").toString() : "f" + name;
            LocaleString title = locale(f.get("title"), name);
            switch (kind) {
                case "daterange":
                case "timerange":
                    for (String key : new String[]{str(f.get("start")), str(f.get("end"))}) {
                        if (key != null && (only == null || only.isEmpty() || only.contains(key))) {
                            DynamicSimpleProperty p = "daterange".equals(kind) ? new DateTimeProp(key) : new IntegerProp(key);
                            p.setAlias("f" + key);
                            p.setDisplayName(title);
                            type.registerProperty(p);
                        }
                    }
                    break;
                case "mulbasedata":
                case "attachment": {
                    boolean attachment = "attachment".equals(kind);
                    String entity = attachment ? "bd_attachment" : str(f.get("entity"));
                    String itemTable = f.get("table") != null ? f.get("table").toString() : table + "_" + name;
                    EntityType itemType = new EntityType(name);
                    itemType.setAlias(itemTable);
                    PKFieldProp pk = new PKFieldProp(attachment ? "fpkid" : "pkid", false);
                    pk.setPrimaryKey(true);
                    pk.setAlias("fpkid");
                    itemType.registerProperty(pk);
                    BasedataProp bd = new BasedataProp("fbasedataid", entity, listOfStrings(f.get("refProps")));
                    bd.setAlias("fbasedataid");
                    addReference(itemType, bd, entity);
                    MulBasedataProp p = attachment ? new AttachmentProp(name, itemType, entity) : new MulBasedataProp(name, itemType, entity);
                    p.setAlias(itemTable);
                    p.setDisplayName(title);
                    type.registerProperty(p);
                    break;
                }
                default: {
                    DynamicProperty p = newProperty(kind, name, f, fields);
                    p.setAlias(column);
                    p.setDisplayName(title);
                    if (p instanceof DynamicSimpleProperty && f.containsKey("default")) {
                        ((DynamicSimpleProperty) p).setDefaultValue(f.get("default"));
                    }
                    if (p instanceof BasedataProp) {
                        addReference(type, p, ((BasedataProp) p).getBaseEntityId());
                    } else if (p instanceof RefBillProp) {
                        addReference(type, p, ((RefBillProp) p).getBillEntityId());
                    } else {
                        type.registerProperty(p);
                    }
                }
            }
        }
    }

    private static boolean isReference(String kind) {
        switch (kind) {
            case "basedata":
            case "user":
            case "creater":
            case "modifier":
            case "materiel":
            case "flex":
            case "refbill":
            case "itemclass":
            case "mulbasedata":
            case "attachment":
                return true;
            default:
                return false;
        }
    }

    /** Registers a reference property and, after it, its "<name>_id" property (long or string as the referenced key). */
    private static void addReference(DynamicObjectType type, DynamicProperty p, String entity) {
        String idName = p.getName() + "_id";
        DynamicSimpleProperty refId = stringPk(getDefinition(entity)) ? new VarcharProp(idName) : new PKFieldProp(idName, true);
        refId.setAlias(p.getAlias());
        refId.setDbIgnore(true);
        refId.setDisplayName(p.getDisplayName());
        ((DynamicComplexProperty) p).setRefIdProp(refId);
        type.registerProperty(p);
        type.registerProperty(refId);
    }

    private static DynamicProperty newProperty(String kind, String name, Map<String, Object> f, List<Map<String, Object>> siblings) {
        String entity = str(f.get("entity"));
        List<String> refProps = listOfStrings(f.get("refProps"));
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "varchar":
                return new VarcharProp(name);
            case "multilangtext":
                return new MuliLangTextProp(name);
            case "combo":
            case "mulcombo": {
                ComboProp p = "combo".equals(kind) ? new ComboProp(name) : new MulComboProp(name);
                for (Object item : listOf(f.get("items"))) {
                    p.getComboValues().add(item instanceof Map ? str(((Map<?, ?>) item).get("value")) : String.valueOf(item));
                }
                return p;
            }
            case "boolean":
                return new BooleanProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "bigint":
                return new BigIntProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "createdate":
                return new CreateDateProp(name);
            case "modifydate":
                return new ModifyDateProp(name);
            case "basedata":
                return new BasedataProp(name, entity, refProps);
            case "user":
                return new UserProp(name, entity != null ? entity : "bos_user", refProps);
            case "creater":
                return new CreaterProp(name, entity != null ? entity : "bos_user", refProps);
            case "modifier":
                return new ModifierProp(name, entity != null ? entity : "bos_user", refProps);
            case "materiel": {
                MaterielProp p = new MaterielProp(name, entity, refProps);
                p.setOrgProp(str(f.get("orgProp")));
                return p;
            }
            case "flex":
                return new FlexProp(name, entity, refProps);
            case "refbill":
                return new RefBillProp(name, entity, refProps);
            case "itemclasstype":
                return new ItemClassTypeProp(name, listOfStrings(f.get("entities")));
            case "itemclass": {
                String typeProp = str(f.get("typeProp"));
                String first = entity;
                for (Map<String, Object> s : siblings) {
                    if (first == null && typeProp != null && typeProp.equals(s.get("name"))) {
                        List<String> entities = listOfStrings(s.get("entities"));
                        first = entities == null || entities.isEmpty() ? null : entities.get(0);
                    }
                }
                return new ItemClassProp(name, first, refProps, typeProp);
            }
            default:
                throw new IllegalArgumentException("Unknown field type " + kind + " of field " + name);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    static List<?> listOf(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    static List<String> listOfStrings(Object o) {
        if (!(o instanceof List)) {
            return null;
        }
        List<String> r = new ArrayList<>();
        for (Object x : (List<?>) o) {
            r.add(String.valueOf(x));
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    static LocaleString locale(Object o, String fallback) {
        if (o instanceof Map) {
            return new LocaleString((Map<String, String>) o);
        }
        LocaleString ls = new LocaleString();
        ls.setItem("zh_CN", o == null ? fallback : o.toString());
        return ls;
    }
}
