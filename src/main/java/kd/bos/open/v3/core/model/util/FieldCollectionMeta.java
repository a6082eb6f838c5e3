/*
 * Maps between Schema trees and the rows of one entry collection on a configuration object, where
 * each instance names the columns holding a field's name, type, flags, description, example and
 * extra settings. Reading goes from rows through SchemaBuilder to Schema; writing clears the
 * collection and emits one row per schema, with complex children written right after their parent.
 * For tree-type collections each row also has a pid pointing at its parent row's id, and the
 * reading side relies on parents appearing before their children. A sample JSON document can also
 * be turned into rows by inferring types from its values.
 */
package kd.bos.open.v3.core.model.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.isc.util.misc.Json;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaBuilder;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.JacksonHelper;

/**
 * 字段集合元数据
 * 1-请求路径
 * 2-请求参数
 * 3-请求头
 * 4-请求体
 * 5-响应体
 */
public class FieldCollectionMeta implements RestApiCommonConst {

    /**
     * Property name of the entry collection on the configuration object; every read and write goes
     * through it.
     */
    private String collectionMeta;

    private String nameMeta;

    private String typeMeta;

    /**
     * Column names for required, default and extension settings may be null, in which case those
     * settings are neither read nor written.
     */
    private String requiredMeta;

    private String isArrayMeta;

    private String descMeta;

    private String defaultMeta;

    private String exampleMeta;

    private String extMeta;

    /**
     * When true, rows carry a pid and form a tree; when false, every row is a top-level field
     * keyed by name.
     */
    private boolean entryIsTreeType;

    public FieldCollectionMeta(String collectionMeta, String nameMeta, String typeMeta,
                               String requiredMeta, String isArrayMeta, String descMeta,
                               String defaultMeta, String exampleMeta, String extMeta,
                               boolean entryIsTreeType) {
        this.collectionMeta = collectionMeta;
        this.nameMeta = nameMeta;
        this.descMeta = descMeta;
        this.typeMeta = typeMeta;
        this.isArrayMeta = isArrayMeta;
        this.exampleMeta = exampleMeta;
        this.requiredMeta = requiredMeta;
        this.defaultMeta = defaultMeta;
        this.extMeta = extMeta;
        this.entryIsTreeType = entryIsTreeType;
    }

    /**
     * 根据动态对象entry结构生成schema
     */
    public Map<String, Schema> generateSchemaFromEntries(DynamicObject cfg) {
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection(this.collectionMeta);
        return generateSchemaFromEntries(entries);
    }

    /**
     * 根据动态对象entry结构生成schema
     */
    public Map<String, Schema> generateSchemaFromEntries(DynamicObjectCollection entries) {
        // LinkedHashMap keeps fields in row order; with a duplicate name the later row's schema
        // replaces the earlier value under the same key.
        Map<String, Schema> schemaMap = new LinkedHashMap<>(entries.size());
        // Row id to the ObjectSchema that later rows with that pid should join; only complex rows
        // are registered.
        Map<Long, ObjectSchema> idToObjectSchemaMap = new HashMap<>(8);
        for (DynamicObject entry : entries) {
            long id = entry.getLong("id");
            SchemaBuilder builder = initSchemaBuilder(entry);
            Schema schema = builder.build();
            if (entryIsTreeType) {
                handleComplexModel(schemaMap, idToObjectSchemaMap, entry, id, schema);
            } else {
                schemaMap.put(schema.getName(), schema);
            }
        }
        return schemaMap;
    }

    /**
     * 根据schema定义生成实体字段定义
     */
    public DynamicObjectCollection parseSchemasToEntries(DynamicObject cfg, Collection<Schema> schemas) {
        // Existing rows are dropped first, so the collection ends up holding exactly the given
        // schemas and their descendants, all with freshly generated ids.
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection(this.collectionMeta);
        entries.clear();
        addEntry(schemas, entries, 0);
        return entries;
    }

    private void addEntry(Collection<Schema> schemas, DynamicObjectCollection entries, long pid) {
        for (Schema schema : schemas) {
            DynamicObject bodyParam = entries.addNew();
            // A new id is generated on every write, so row ids differ between writes and the pid
            // links are rebuilt from these new ids.
            bodyParam.set("id", IDService.get().genLongId());
            if (entryIsTreeType) {
                bodyParam.set("pid", pid);
            }
            bodyParam.set(nameMeta, schema.getName());
            bodyParam.set(descMeta, schema.getDesc());
            if (requiredMeta != null) {
                bodyParam.set(requiredMeta, schema.isRequired());
            }
            if (defaultMeta != null) {
                bodyParam.set(defaultMeta, schema.getDefaultValue());
            }
            if (extMeta != null) {
                bodyParam.set(extMeta, Json.toString(schema.getExtConfig(), true));
            }
            // Complex schemas get no example cell; only scalar rows store one.
            if (!schema.isComplex()) {
                bodyParam.set(exampleMeta, schema.getExample());
            }
            final boolean isArray = schema.isArray();
            bodyParam.set(isArrayMeta, isArray);
            // For arrays the type column stores the element type and the array-ness lives only in
            // the isArray column; e.g. a list of strings is written with STRING's type name and
            // isArray true.
            Schema elementSchema = getElementSchema(schema, isArray);
            bodyParam.set(typeMeta, elementSchema.getTypeName());
            if (elementSchema.isComplex()) {
                ObjectSchema objectSchema = (ObjectSchema) elementSchema;
                Map<String, Schema> childSchemas = objectSchema.getChildSchemas();
                // Children are appended right after their parent, depth first, with the parent's
                // new id as pid, which keeps the parent-before-child order that reading depends
                // on.
                addEntry(childSchemas.values(), entries, bodyParam.getLong("id"));
            }
        }
    }

    /**
     * Assumes every schema whose isArray is true is a ListSchema, and unwraps it to its element.
     */
    private static Schema getElementSchema(Schema schema, boolean isArray) {
        if (isArray) {
            ListSchema listSchema = (ListSchema) schema;
            return listSchema.getElementSchema();
        }
        return schema;
    }

    /**
     * Infers rows from a sample JSON body: each top-level key becomes a root row, nested objects
     * become child rows, and existing rows are cleared first.
     */
    public DynamicObjectCollection parseJsonToEntries(DynamicObject cfg, String jsonStr) {
        Map<String, Object> dataMap = getDataMap(jsonStr);
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection(this.collectionMeta);
        entries.clear();
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            newParamEntry(entries, entry.getKey(), entry.getValue(), 0);
        }
        return entries;
    }

    public String generateExampleFromEntries(DynamicObject cfg) {
        // Serializes the example map built from the current rows as pretty-printed JSON.
        Map<String, Schema> schemaMap = generateSchemaFromEntries(cfg);
        return JacksonHelper.writeValueAsPrettyString(constructExample(schemaMap));
    }

    /**
     * Returns null for no schemas, else a map from each top-level name to its schema's example, in
     * row order.
     */
    private Object constructExample(Map<String, Schema> schemaMap) {
        if (CollectionUtils.isEmpty(schemaMap)) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>(schemaMap.size());
        for (Map.Entry<String, Schema> entry : schemaMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getExample());
        }
        return map;
    }

    /**
     * Creates the row first so its id exists before any child rows reference it as pid.
     */
    private void newParamEntry(DynamicObjectCollection entries, String name, Object value, long pid) {
        DynamicObject paramEntry = addNewEntry(entries, name, pid);
        if (value instanceof List) {
            handleListValue((List) value, entries, paramEntry);
        } else if (value instanceof Map) {
            handleMapValue((Map) value, entries, paramEntry);
        } else {
            handleBaseValue(value, paramEntry);
        }
    }

    /**
     * Stores the raw value as the example; null and unrecognized types end up typed as OBJECT.
     */
    private void handleBaseValue(Object value, DynamicObject paramEntry) {
        paramEntry.set(exampleMeta, value);
        paramEntry.set(typeMeta, getSchemaTypeFromValue(value).getTypeName());
    }

    /**
     * Marks the row as an object and recurses into each key, so nested maps produce rows at every
     * depth.
     */
    private void handleMapValue(Map<String, Object> value, DynamicObjectCollection entries, DynamicObject paramEntry) {
        paramEntry.set(typeMeta, SchemaType.OBJECT.getTypeName());
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            newParamEntry(entries, entry.getKey(), entry.getValue(), paramEntry.getLong("id"));
        }
    }

    /**
     * Only the first element is inspected: for [{"a":1},{"b":2}] only child a is created, and an
     * empty list gives an object-typed array row with no children.
     */
    private void handleListValue(List value, DynamicObjectCollection entries, DynamicObject paramEntry) {
        paramEntry.set(isArrayMeta, true);
        if (!value.isEmpty()) {
            Object o = value.get(0);
            if (o instanceof Map) {
                handleMapValue((Map) o, entries, paramEntry);
            } else {
                paramEntry.set(typeMeta, getSchemaTypeFromValue(o).getTypeName());
                paramEntry.set(exampleMeta, o);
            }
        } else {
            paramEntry.set(typeMeta, SchemaType.OBJECT.getTypeName());
        }
    }

    /**
     * Checks are ordered; an Integer 5 gives INTEGER while a Long 5000000000 gives LONG, Double
     * and BigDecimal both give DECIMAL, and lists or null fall through to OBJECT.
     */
    private static SchemaType getSchemaTypeFromValue(Object object) {
        if (object instanceof Integer) {
            return SchemaType.INTEGER;
        } else if (object instanceof Boolean) {
            return SchemaType.BOOLEAN;
        } else if (object instanceof String) {
            return SchemaType.STRING;
        } else if (object instanceof Long) {
            return SchemaType.LONG;
        } else if (object instanceof BigDecimal || object instanceof Double) {
            return SchemaType.DECIMAL;
        } else if (object instanceof Map) {
            return SchemaType.OBJECT;
        } else if (object instanceof Timestamp) {
            return SchemaType.DATETIME;
        } else {
            return SchemaType.OBJECT;
        }
    }

    /**
     * Description defaults to the field name because a JSON sample carries none; required, default
     * and ext columns are left unset.
     */
    private DynamicObject addNewEntry(DynamicObjectCollection entries, String name, long pid) {
        DynamicObject bodyParam = entries.addNew();
        bodyParam.set("id", IDService.get().genLongId());
        if (entryIsTreeType) {
            bodyParam.set("pid", pid);
        }
        bodyParam.set(nameMeta, name);
        bodyParam.set(descMeta, name);
        return bodyParam;
    }

    /**
     * Rebuilds a builder from one row: the type cell selects the SchemaType whose builder is used,
     * and example, default and ext are read back as strings whatever was written.
     */
    private SchemaBuilder initSchemaBuilder(DynamicObject entry) {
        SchemaBuilder builder = SchemaType.get(entry.getString(typeMeta)).builder(entry.getString(nameMeta), entry.getString(descMeta));
        builder.isArray(entry.getBoolean(isArrayMeta)).example(entry.getString(exampleMeta));
        if (requiredMeta != null) {
            builder.isRequired(entry.getBoolean(requiredMeta));
        }
        if (defaultMeta != null) {
            builder.defaultValue(entry.getString(defaultMeta));
        }
        if (extMeta != null) {
            builder.extConfig(entry.getString(extMeta));
        }
        return builder;
    }

    /**
     * Accepts an object, or an array whose first element is an object; anything else, including an
     * empty array or a scalar, yields an empty map and so no rows.
     */
    private Map<String, Object> getDataMap(String jsonStr) {
        Object o = JacksonHelper.readValue(jsonStr, Object.class);
        Map<String, Object> mapValue = new HashMap<>();
        if (o instanceof List) {
            List listValue = (List) o;
            if (listValue.size() > 0) {
                Object firstVal = listValue.get(0);
                if (firstVal instanceof Map) {
                    mapValue = (Map) firstVal;
                }
            }
        } else if (o instanceof Map) {
            mapValue = (Map) o;
        }
        return mapValue;
    }

    /**
     * 构建schema树
     */
    private static void handleComplexModel(Map<String, Schema> schemaMap, Map<Long, ObjectSchema> idToObjectSchemaMap, DynamicObject entry, long id, Schema schema) {
        // A pid of 0 or less marks a root; a positive pid attaches to the object registered under
        // that id, and if none is registered yet, as when a child row precedes its parent, the
        // schema is added nowhere. Example: rows (id 10, pid 0, object a) then (id 11, pid 10, b)
        // give root a holding child b.
        long pid = entry.getLong("pid");
        if (pid > 0) {
            ObjectSchema parent = idToObjectSchemaMap.get(pid);
            if (parent != null) {
                parent.addChild(schema);
            }
        } else {
            schemaMap.put(schema.getName(), schema);
        }
        // Registered after placement so that this schema's own children, which follow it, can find
        // it.
        addObjectSchemaMapping(idToObjectSchemaMap, id, schema);
    }

    /**
     * Arrays of objects register their element ObjectSchema, so children join the element rather
     * than the list wrapper; scalar rows are never registered.
     */
    private static void addObjectSchemaMapping(Map<Long, ObjectSchema> idToObjectSchema, long id, Schema schema) {
        if (schema.isComplex()) {
            if (schema.isArray()) {
                ListSchema listSchema = (ListSchema) schema;
                Schema elementSchema = listSchema.getElementSchema();
                idToObjectSchema.put(id, (ObjectSchema) elementSchema);
            } else {
                idToObjectSchema.put(id, (ObjectSchema) schema);
            }
        }
    }

    /**
     * PATH, QUERY and HEAD are flat and have no pid column, while the body constants build trees;
     * the response ones pass null for required, default and ext, so those columns are never read
     * or written for them.
     */
    public static final FieldCollectionMeta PATH = new FieldCollectionMeta(
            "open_rest_req_paths", "req_path_name",
            "req_path_type", "req_path_required", "req_path_is_array", "req_path_desc",
            "req_path_default", "req_path_example",
            "req_path_ext", false
    );
    public static final FieldCollectionMeta QUERY = new FieldCollectionMeta(
            "open_rest_req_querys", "req_query_name",
            "req_query_type", "req_query_required", "req_query_is_array", "req_query_desc",
            "req_query_default", "req_query_example", "req_query_ext", false
    );
    public static final FieldCollectionMeta HEAD = new FieldCollectionMeta(
            "open_rest_req_head", "req_head_name",
            "req_head_type", "req_head_required", "req_head_is_array", "req_head_desc",
            "req_head_default", "req_head_example", "req_head_ext", false
    );
    /**
     * 含pid
     */
    public static final FieldCollectionMeta REQUEST_BODY = new FieldCollectionMeta(
            "open_rest_req_body", "req_body_name",
            "req_body_type", "req_body_required", "req_body_is_array", "req_body_desc",
            "req_body_default", "req_body_example", "req_body_ext", true
    );
    /**
     * 含pid
     */
    public static final FieldCollectionMeta RESPONSE_BODY = new FieldCollectionMeta(
            "open_rest_resp_body", "resp_body_name",
            "resp_body_type", null, "resp_body_is_array", "resp_body_desc",
            null, "resp_body_example", null, true
    );
    /**
     * 含pid
     */
    public static final FieldCollectionMeta RESPONSE_BODY_OTHER = new FieldCollectionMeta(
            "resp_body_other", "resp_body_name_o",
            "resp_body_type_o", null, "resp_body_is_array_o", "resp_body_desc_o",
            null, "resp_body_example_o", null, true
    );
}
