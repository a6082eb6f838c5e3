/*
 * Converts a stored V2 custom API record (a Java service or a script service) into an
 * "open_rest_api" RESTful API record. The entry points load the V2 object, then fill the target in
 * a fixed order: basic fields, then request headers and either query or body parameters, then
 * response parameters. The request branch reads the "method" value that setBasic writes, so basic
 * fields must be set first. V2 body and response parameters are flat rows linked by id and pid.
 * They are rebuilt into nested schemas through a per-call map from row id to object schema, and
 * only the root schemas are handed on to be written as entries.
 */
package kd.bos.open.v3.core.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaBuilder;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.model.util.DateUtils;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * transform V2 service to new rest api
 */
public class RestApiParser implements RestApiCommonConst {

    // 忽略的属性字段
    private static final Set<String> IGNORE_HEADERS = new HashSet<>(Arrays.asList(
            "Content-Type",
            "accessToken",
            "Idempotency-Key"
    ));

    /**
     * Reuses the open_rest_api record already linked to this V2 id when one exists, so converting
     * again overwrites that record instead of adding a second one; otherwise it starts a new
     * record. v2ApiType is used as the entity name when loading the V2 record and is also stored
     * in v2api_type.
     */
    public static long saveByV2CustomApi(long v2ApiId, String v2ApiType) {
        QFilter v2ApiFilter = new QFilter("v2api", "=", v2ApiId);
        DynamicObject restApi;
        if (QueryServiceHelper.exists("open_rest_api", new QFilter[]{v2ApiFilter})) {
            restApi = BusinessDataServiceHelper.loadSingle("open_rest_api", new QFilter[]{v2ApiFilter});
        } else {
            restApi = BusinessDataServiceHelper.newDynamicObject("open_rest_api");
        }
        DynamicObject v2Api = getV2Object(v2ApiId, v2ApiType);
        initRestApiByV2Api(restApi, v2ApiType, v2Api);
        // Persists through the "save" operation and checks its result before the id is read, so a
        // failed save throws rather than returning an id.
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", "open_rest_api", new DynamicObject[]{restApi}, OperateOption.create());
        OperationHelper.check(result);
        return restApi.getLong("id");
    }

    /**
     * Runs the same conversion without saving: it fills the caller's restApi in place and leaves
     * persisting to the caller.
     */
    public static void parseByV2CustomApi(DynamicObject restApi, long v2ApiId, String v2ApiType) {
        DynamicObject v2Api = getV2Object(v2ApiId, v2ApiType);
        initRestApiByV2Api(restApi, v2ApiType, v2Api);
    }

    /**
     * get V2 meta type
     */
    public static String getV2CustomApiMetaByServiceType(String v2ApiType) {
        //Java服务2，脚本服务3
        if (v2ApiType.equals("2")) {
            return "openapi_customapi";
        } else if (v2ApiType.equals("3")) {
            return "openapi_scriptapi";
        }
        // Any value other than "2" or "3" ends here; a null argument fails earlier with
        // NullPointerException, because equals is called on it rather than on the literal.
        throw new UnsupportedOperationException(v2ApiType);
    }

    /**
     * setBasic calls this with the V2 record's own "apiservicetype" value, not with the v2ApiType
     * passed to the entry points.
     */
    public static String convertV2ServiceTypeToV3(String v2ApiType) {
        if ("2".equals(v2ApiType)) {
            return "v2_custom_java";
        } else if ("3".equals(v2ApiType)) {
            return "v2_custom_script";
        }
        throw new UnsupportedOperationException(v2ApiType);
    }

    public static String getV3MetaByType(String v2ApiType) {
        if ("2".equals(v2ApiType)) {
            return "open_rest_api_v2_java";
        } else if ("3".equals(v2ApiType)) {
            return "open_rest_api_v2_script";
        }
        throw new UnsupportedOperationException(v2ApiType);
    }

    /**
     * Any failure from the three steps is rethrown as a RuntimeException with a localized message
     * and the original as its cause. This includes an unsupported service type or a
     * multi-dimensional array parameter.
     */
    private static void initRestApiByV2Api(DynamicObject restApi, String v2ApiType, DynamicObject v2Api) {
        try {
            setBasic(restApi, v2Api, v2ApiType);
            setRequestEntries(restApi, v2Api);
            setResponseEntries(restApi, v2Api);
        } catch (Exception e) {
            throw new RuntimeException(
                    ResManager.loadKDString("V2自定义API转换RESTful API时发生异常：",
                            "RestApiParser_0",
                            "bos-open-v3-core"), e);
        }
    }

    private static DynamicObject getV2Object(long v2ApiId, String v2ApiType) {
        return BusinessDataServiceHelper.loadSingle(v2ApiId, v2ApiType);
    }

    private static void setBasic(DynamicObject restApi, DynamicObject v2Api, String v2ApiType) {
        String number = v2Api.getString("number");
        restApi.set("number", number);
        restApi.set("name", v2Api.getString("name"));
        restApi.set("resource_path", "/" + number);
        restApi.set("description", v2Api.get("discription"));
        String httpMethod = v2Api.getString("httpmethod");
        // Only "0" maps to GET; any other value, including null, becomes POST.
        restApi.set("method", "0".equals(httpMethod) ? "GET" : "POST");
        // Every converted API gets status "C" and enable "0", whatever the V2 record holds.
        restApi.set("status", "C");
        restApi.set("enable", "0");
        restApi.set("group", v2Api.get("group"));
        restApi.set("app", v2Api.get("appid"));
        String v2Type = v2Api.getString("apiservicetype");
        restApi.set("type", convertV2ServiceTypeToV3(v2Type));
        restApi.set("v2api_type", v2ApiType);
        restApi.set("v2api", v2Api);
        restApi.set("req_body_root_type", "object");
        restApi.set("isv", ISVServiceHelper.getISVInfo().getId());
        restApi.set("loglevel", "default");
        // The key is computed from restApi after the fields above are written, so it sees the new
        // number, path and method.
        restApi.set("route_unique_key", RestApiUtil.getRouteUniqueKey(restApi));
    }

    /**
     * Headers are always converted; a GET API takes its query parameters from the V2 body rows,
     * and any other method keeps them as a body.
     */
    private static void setRequestEntries(DynamicObject restApi, DynamicObject v2Api) {
        setHeaderEntries(restApi, v2Api);
        if ("GET".equals(restApi.getString("method"))) {
            setQueryEntries(restApi, v2Api);
        } else {
            // body
            setBodyEntries(restApi, v2Api);
        }
    }

    private static void setBodyEntries(DynamicObject restApi, DynamicObject v2Api) {
        DynamicObjectCollection restApiBodyEntries = restApi.getDynamicObjectCollection("open_rest_req_body");
        // Clearing first makes reconversion replace the earlier entries instead of appending to
        // them.
        restApiBodyEntries.clear();
        DynamicObjectCollection v2BodyEntries = v2Api.getDynamicObjectCollection("bodyentryentity");
        // Insertion order keeps root parameters in V2 row order.
        Map<String, Schema> schemaMap = new LinkedHashMap<>(v2BodyEntries.size());
        Map<Long, ObjectSchema> idToObjectSchemaMap = new HashMap<>(8);
        for (DynamicObject v2BodyEntry : v2BodyEntries) {
            // 获取一维转换成多层
            parseRequestBody(schemaMap, idToObjectSchemaMap, v2BodyEntry);
        }
        // Only root schemas are passed here; nested ones reach the output through their parents.
        FieldCollectionMeta.REQUEST_BODY.parseSchemasToEntries(restApi, schemaMap.values());
    }

    private static void parseRequestBody(Map<String, Schema> schemaMap, Map<Long, ObjectSchema> idToObjectSchemaMap, DynamicObject v2BodyEntry) {
        String name = v2BodyEntry.getString("paramname");
        // The case-insensitive "$key$" and "$value$" rows are dropped. A child row whose pid
        // points to one of them finds no parent in addSchema and is placed at the root.
        if ("$key$".equalsIgnoreCase(name) || "$value$".equalsIgnoreCase(name)) {
            return;
        }
        long v2Id = v2BodyEntry.getLong("id");
        long v2Pid = v2BodyEntry.getLong("pid");
        String v2TypeName = v2BodyEntry.getString("paramtype");
        String desc = v2BodyEntry.getString("bodyparamdes");
        boolean must = v2BodyEntry.getBoolean("must");
        boolean v2IsArray = v2BodyEntry.getBoolean("is_req_mul_value");
        String v2Example = v2BodyEntry.getString("example");
        addSchema(schemaMap, idToObjectSchemaMap, v2Id, v2Pid, v2TypeName, name, desc, must, v2IsArray, v2Example);
    }

    /**
     * Worked case: a row id 10, pid 0, whose type resolves to ENTRIES maps to SchemaType.OBJECT
     * with the array flag set, and is stored as a root. A later row with pid 10 and type "String"
     * then becomes a STRING child of the element object registered for id 10.
     */
    private static void addSchema(
            Map<String, Schema> schemaMap, Map<Long, ObjectSchema> idToObjectSchemaMap,
            long v2Id, long v2Pid, String v2TypeName, String name, String desc, boolean isRequired, boolean v2IsArray, String v2Example) {
        DataType v2Type = getV2DataType(v2TypeName);
        SchemaType schemaType = convertV2TypeToV3Type(v2Type);
        SchemaBuilder builder = schemaType.builder(name, desc);
        // The array flag is set when the V2 type itself is an array type or when the row is marked
        // multi-valued.
        builder = builder.isRequired(isRequired).isArray(isArray(v2IsArray, v2Type));
        // Object schemas get no example; every other type gets its example converted by
        // convertV2ValueToV3.
        if (schemaType != SchemaType.OBJECT) {
            builder.example(convertV2ValueToV3(v2Type, v2Example));
        }
        Schema schema = builder.build();
        // 这里需要处理多层嵌套
        if (v2Pid > 0) {
            ObjectSchema parent = idToObjectSchemaMap.get(v2Pid);
            if (parent != null) {
                parent.addChild(schema);
            } else {
                // A root with a name already in the map replaces the earlier schema but keeps that
                // earlier position in the LinkedHashMap.
                schemaMap.put(schema.getName(), schema);
            }
        } else {
            schemaMap.put(schema.getName(), schema);
        }
        // Registration happens after placement so that later rows can attach to this schema.
        addObjectSchemaMapping(idToObjectSchemaMap, v2Id, schema);
    }

    /**
     * For a complex array, the element schema is registered rather than the list itself, so
     * children attach to the element object. The casts assume that a complex array schema is a
     * ListSchema with an ObjectSchema element, and that a complex non-array schema is an
     * ObjectSchema.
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

    private static void setHeaderEntries(DynamicObject restApi, DynamicObject v2Api) {
        DynamicObjectCollection restApiHeadEntries = restApi.getDynamicObjectCollection("open_rest_req_head");
        restApiHeadEntries.clear();
        DynamicObjectCollection v2HeadEntries = v2Api.getDynamicObjectCollection("headerentryentity");
        for (DynamicObject v2HeadEntry : v2HeadEntries) {
            String headername = v2HeadEntry.getString("headername");
            // The match is exact and case-sensitive, so for example "content-type" is kept.
            if (IGNORE_HEADERS.contains(headername)) {
                continue;
            }
            // Each header becomes an optional string header. The V2 default value becomes its
            // default, and the V2 header value becomes its example.
            DynamicObject headEntry = restApiHeadEntries.addNew();
            headEntry.set("req_head_name", headername);
            headEntry.set("req_head_type", "string");
            headEntry.set("req_head_required", Boolean.FALSE);
            headEntry.set("req_head_default", v2HeadEntry.getString("headerdefaultvalue"));
            headEntry.set("req_head_desc", v2HeadEntry.getString("headerdes"));
            headEntry.set("req_head_example", v2HeadEntry.getString("headervalue"));
        }
    }

    private static void setResponseEntries(DynamicObject restApi, DynamicObject v2Api) {
        // response
        DynamicObjectCollection restApiBodyEntries = restApi.getDynamicObjectCollection("open_rest_resp_body");
        restApiBodyEntries.clear();
        // Starts as "object"; getV2RespBodyEntries may change it to "array" when it unwraps a data
        // field.
        restApi.set("resp_body_root_type", "object");
        List<DynamicObject> v2BodyEntries = getV2RespBodyEntries(restApi, v2Api);
        Map<String, Schema> schemaMap = new LinkedHashMap<>(v2BodyEntries.size());
        Map<Long, ObjectSchema> idToObjectSchemaMap = new HashMap<>(8);
        for (DynamicObject v2BodyEntry : v2BodyEntries) {
            // 获取一维转换成多层
            parseResponseBody(schemaMap, idToObjectSchemaMap, v2BodyEntry);
        }
        FieldCollectionMeta.RESPONSE_BODY.parseSchemasToEntries(restApi, schemaMap.values());
    }

    // 返回实际输出的参数
    private static List<DynamicObject> getV2RespBodyEntries(DynamicObject restApi, DynamicObject v2Api) {
        String v2Type = v2Api.getString("apiservicetype");
        List<DynamicObject> v2BodyEntries = v2Api.getDynamicObjectCollection("respentryentity");
        if ("2".equals(v2Type)) {
            // Java自定义服务
            Map<String, DynamicObject> rootFieldMap = getRootFieldMap(v2BodyEntries);
            if (isV2SpecificResult(rootFieldMap)) {
                // 仅修改返回的对象构建是数组或对象类型数据
                DynamicObject dataEntry = rootFieldMap.get("data");
                restApi.set("resp_body_root_type", dataEntry.getBoolean("is_resp_mul_value") ? "array" : "object");
                // The data row itself is excluded, so its direct children keep a pid with no
                // registered parent. addSchema therefore places them at the root, which is how
                // they become the top-level response fields.
                v2BodyEntries = getDataSubEntries(v2BodyEntries, dataEntry.getLong("id"));
            }
        }
        return v2BodyEntries;
    }

    /**
     * A single pass collects the descendants and relies on parents preceding children. With data
     * id 5, the rows (id 6, pid 5) then (id 7, pid 6) are both kept. In the order (id 7, pid 6)
     * then (id 6, pid 5), only id 6 is kept.
     */
    private static List<DynamicObject> getDataSubEntries(List<DynamicObject> v2BodyEntries, long dataEntryId) {
        Set<Long> parentIdSet = new HashSet<>();
        parentIdSet.add(dataEntryId);
        List<DynamicObject> realDataEntries = new ArrayList<>();
        for (DynamicObject v2BodyEntry : v2BodyEntries) {
            if (parentIdSet.contains(v2BodyEntry.getLong("pid"))) {
                realDataEntries.add(v2BodyEntry);
                parentIdSet.add(v2BodyEntry.getLong("id"));
            }
        }
        return realDataEntries;
    }

    private static boolean isV2SpecificResult(Map<String, DynamicObject> rootFieldMap) {
        // All four names must match case-sensitively and no other root field may exist; any extra
        // root field disables unwrapping.
        return rootFieldMap.size() == 4
                && rootFieldMap.containsKey("status")
                && rootFieldMap.containsKey("errorCode")
                && rootFieldMap.containsKey("message")
                && rootFieldMap.containsKey("data");
    }

    /**
     * Roots are rows with pid exactly 0; for duplicate names, the last row wins.
     */
    private static Map<String, DynamicObject> getRootFieldMap(List<DynamicObject> v2BodyEntries) {
        Map<String, DynamicObject> rootFieldMap = new HashMap<>(4);
        for (DynamicObject v2BodyEntry : v2BodyEntries) {
            String number = v2BodyEntry.getString("respparamname");
            long pid = v2BodyEntry.getLong("pid");
            if (pid == 0) {
                rootFieldMap.put(number, v2BodyEntry);
            }
        }
        return rootFieldMap;
    }

    private static void parseResponseBody(Map<String, Schema> schemaMap, Map<Long, ObjectSchema> idToObjectSchemaMap, DynamicObject v2BodyEntry) {
        String name = v2BodyEntry.getString("respparamname");
        if ("$key$".equalsIgnoreCase(name) || "$value$".equalsIgnoreCase(name)) {
            return;
        }
        long v2Id = v2BodyEntry.getLong("id");
        long v2Pid = v2BodyEntry.getLong("pid");
        String v2TypeName = v2BodyEntry.getString("respparamtype");
        String desc = v2BodyEntry.getString("respdes");
        boolean v2IsArray = v2BodyEntry.getBoolean("is_resp_mul_value");
        String v2Example = v2BodyEntry.getString("respexample");
        // Response fields are always written as not required.
        addSchema(schemaMap, idToObjectSchemaMap, v2Id, v2Pid, v2TypeName, name, desc, false, v2IsArray, v2Example);
    }

    private static void setQueryEntries(DynamicObject restApi, DynamicObject v2Api) {
        DynamicObjectCollection restApiQueryEntries = restApi.getDynamicObjectCollection("open_rest_req_querys");
        restApiQueryEntries.clear();
        // Every V2 body row, nested or not, becomes one flat query parameter; nothing is skipped
        // here.
        DynamicObjectCollection v2queryEntries = v2Api.getDynamicObjectCollection("bodyentryentity");
        for (DynamicObject v2QueryEntry : v2queryEntries) {
            DynamicObject restApiQuery = restApiQueryEntries.addNew();
            // set name
            restApiQuery.set("req_query_name", v2QueryEntry.getString("paramname"));
            // set type
            String v2TypeName = v2QueryEntry.getString("paramtype");
            DataType v2Type = getV2DataType(v2TypeName);
            SchemaType v3Type = convertV2TypeToV3Type(v2Type);
            // Types that map to OBJECT, including ANY, are written with the OBJECT type name.
            restApiQuery.set("req_query_type", v3Type.getTypeName());
            // set is array
            boolean v2IsMulti = v2QueryEntry.getBoolean("is_req_mul_value");
            restApiQuery.set("req_query_is_array", isArray(v2IsMulti, v2Type));
            restApiQuery.set("req_query_required", v2QueryEntry.getBoolean("must"));
            String v2Example = v2QueryEntry.getString("example");
            restApiQuery.set("req_query_example", convertV2ValueToV3(v2Type, v2Example));
            restApiQuery.set("req_query_desc", v2QueryEntry.getString("bodyparamdes"));
        }
    }

    // V2字符串的是["aaa"]类型
    private static String convertV2ValueToV3(DataType v2Type, String v2Example) {
        // A null example stays null for every type.
        if (v2Example == null) {
            return null;
        }
        if (DataType.DATE_TIME == v2Type) {
            // Date-time examples are parsed as JSON into a Date and reformatted.
            return formatDateString(v2Example);
        } else {
            if (DataType.STRING == v2Type) {
                // 如果example是["aaa"]类型则解析读取该值
                if (v2Example.startsWith("\"") && v2Example.endsWith("\"")) {
                    return innerReadValue(v2Example);
                } else if (v2Example.startsWith("[") && v2Example.endsWith("]")) {
                    return innerReadValue(v2Example);
                } else {
                    // 正常字符串，直接返回
                    return v2Example;
                }
            } else {
                // Non-string types are always parsed as JSON: "12" yields 12 and "[1,2]" yields 1.
                return innerReadValue(v2Example);
            }
        }
    }

    /**
     * JSON null yields null, and a list yields its first element as text (null when empty). Any
     * other parsed value is returned through toString.
     */
    private static String innerReadValue(String v2Example) {
        Object parsed = JacksonUtil.readValue(v2Example, Object.class);
        if (parsed == null) {
            return null;
        }
        if (parsed instanceof List) {
            return getFirst((List) parsed);
        } else {
            return parsed.toString();
        }
    }

    private static String formatDateString(String v2Example) {
        Date date = JacksonUtil.readValue(v2Example, Date.class);
        if (date == null) {
            return null;
        }
        // 按 yyyy-MM-dd'T'HH:mm:ss.SSS'Z' 格式输出
        return DateUtils.formatDateTime(new Timestamp(date.getTime()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    private static String getFirst(List list) {
        if (list.size() > 0) {
            return list.get(0).toString();
        }
        return null;
    }

    /**
     * An array type always wins; otherwise the row's multi-value flag decides.
     */
    private static boolean isArray(boolean v2IsArray, DataType v2Type) {
        if (isArray(v2Type)) {
            return true;
        }
        return v2IsArray;
    }

    private static boolean isArray(DataType dataType) {
        switch (dataType) {
            case ARRAY_STRING:
            case ARRAY_INTEGER:
            case ARRAY_LONG:
            case ARRAY_DATE:
            // ENTRIES counts as an array, so such a parameter becomes a list of objects.
            case ENTRIES:
                return true;
            default:
                return false;
        }
    }

    private static DataType getV2DataType(String v2TypeString) {
        // A missing type name resolves to ANY, which later maps to an object schema.
        if (v2TypeString == null) {
            return DataType.ANY;
        }
        // 暂不支持多维数组的参数类型转换
        if (v2TypeString.contains("[][]")) {
            String tips = ResManager.loadKDString("不支持参数类型为多维数组类型：%s",
                    "RestApiParser_1",
                    "bos-open-v3-core");
            // Only names containing "[][]" are rejected; "String[]" goes on to the lookup below.
            // The localized text carries the %s that String.format fills with the type name.
            throw new IllegalArgumentException(String.format(tips, v2TypeString));
        }
        // List<Long> -> Long
        // List<String> -> String
        // Set<Long> -> Long
        if (v2TypeString.startsWith("List<") && v2TypeString.endsWith(">")) {
            // Unwrapping only yields the element type; it does not set the array flag.
            // "List<Long>" is looked up as "Long", so array-ness comes only from ARRAY_ types or
            // the row's multi-value flag.
            v2TypeString = v2TypeString.substring(5, v2TypeString.length() - 1);
        } else if (v2TypeString.startsWith("Set<") && v2TypeString.endsWith(">")) {
            v2TypeString = v2TypeString.substring(4, v2TypeString.length() - 1);
        }
        // "int" and "timestamp" are handled before the lookup, which compares against each
        // DataType's type() name case-insensitively.
        if (v2TypeString.equalsIgnoreCase("int")) {
            return DataType.INTEGER;
        }
        if (v2TypeString.equalsIgnoreCase("timestamp")) {
            return DataType.DATE_TIME;
        }
        for (DataType dataType : DataType.values()) {
            if (dataType.type().equalsIgnoreCase(v2TypeString)) {
                return dataType;
            }
        }
        // Unmatched names fall back to ANY.
        return DataType.ANY;
    }

    private static SchemaType convertV2TypeToV3Type(DataType v2Type) {
        // Each ARRAY_ type maps to its element type, because array-ness is set separately through
        // isArray.
        switch (v2Type) {
            case ARRAY_STRING:
            case STRING:
                return SchemaType.STRING;
            case ARRAY_INTEGER:
            case INTEGER:
            case BYTE:
                return SchemaType.INTEGER;
            case ARRAY_LONG:
            case LONG:
                return SchemaType.LONG;
            case ARRAY_DATE:
            case DATE:
                return SchemaType.DATE_ONLY;
            case DATE_TIME:
                return SchemaType.DATETIME;
            case DECIMAL:
                return SchemaType.DECIMAL;
            case BOOLEAN:
                return SchemaType.BOOLEAN;
            default:
                // ANY, ENTRIES and any other unlisted type become OBJECT, so they get no example
                // in addSchema.
                return SchemaType.OBJECT;
        }
    }
}
