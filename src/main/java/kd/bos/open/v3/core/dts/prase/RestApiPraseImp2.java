/*
 * Stages the contents of uploaded API export files as rows in two tables for the import job given
 * by id, to be processed later. prase first deletes the job's earlier rows. It then reads each
 * file from the attachment file service and splits it into lines, each of the form header JSON
 * "@ISC@" data JSON. Files without a main resource are omitted. Every other line becomes a
 * 14-value row, main resources going to t_open_dts_imp_mrs and dependency resources to
 * t_open_dts_imp_rrs, and the rows are batch-inserted only when the file's detected API version
 * matches the version chosen on the page. All counts, sequence numbers and messages build up in
 * one shared parseResult.
 */
package kd.bos.open.v3.core.dts.prase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.script.encoding.Hex;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.task.RestApiPraseTask;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each instance serves one import job: id is written as FID on every row it stages and is the key
 * used for clearing. parseResult is built only in the constructor, so its counters and sequence
 * numbers keep growing across repeated prase calls on the same instance.
 */
public class RestApiPraseImp2 implements ApiConstant, RestApiCommonConst {
    private static final Log log = LogFactory.getLog(RestApiPraseImp2.class);

    private static final String INSERT = "INSERT";
    private static final String IGNORE = "IGNORE";
    /**
     * Caps how many unknown field names are recorded for one main resource; it also sets the
     * initial capacity of the set that holds them.
     */
    private static final int MAX_FIELDS_LIMIT = 20;
    /**
     * Field names that never count as unknown, even when the target entity has no property of that
     * name.
     */
    private static final Set<String> ignoreRestPreFiles = new HashSet<>(
            Arrays
                    .asList("data", "pagination", "offset", "limit", "has_more", "count", "total", "id", "seq"));
    private static final Set<String>entryName=new HashSet<>(Arrays.asList("req_body_name", "resp_body_name", "respparamname", "paramname"));
    /**
     * Keys in a resource's data map whose list values are scanned for imported field names.
     */
    private static final Set<String> targetFilesEntry = new HashSet<>(
            Arrays
                    .asList("open_rest_req_body", "open_rest_resp_body", "bodyentryentity", "respentryentity"));
    private final Long id;
    private OpenApiPraseResult parseResult;
    private String entityName;

    public RestApiPraseImp2(Long id) {
        this.id = id;
        this.parseResult = new OpenApiPraseResult.Builder().build();
    }

    /**
     * When externInfo is empty, parseResult is returned untouched and no rows are cleared. Any
     * exception is counted as one failed API and then passed to D.e, whose result is thrown.
     */
    public OpenApiPraseResult prase(RestApiPraseTask restApiPraseTask, List<Map<String, Object>> files,
                                    Long id, Map<String, Object> externInfo) {
        try {
            if (CollectionUtil.isEmpty(externInfo)) {
                return parseResult;
            }
            // Only "V2" and "V3" are checked against the file. Any other value, including null,
            // lets every file through.
            String apiVersion = (String) externInfo.get("API_VERSION");
            // Clearing comes before parsing, so re-running the same job replaces its staged rows
            // instead of adding to them.
            clearParse();
            entityName = entityName == null ? "open_dts_imp" : entityName;
            // The total is counted up front, including files that are later omitted.
            parseResult.incrementTotalFiles(files.size());
            parseResourceFiles(restApiPraseTask, files, apiVersion);
        } catch (Exception e) {
            parseResult.incrementFailedApi();
            throw D.e(e);
        }
        return parseResult;

    }

    /**
     * 解析前清空主资源表和依赖资源表
     */
    private void clearParse() {
        String mainSql = "Delete FROM t_open_dts_imp_mrs" + " WHERE fid=?;";

        String refSql = "Delete FROM t_open_dts_imp_rrs" + " WHERE fid=?;";

        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), false);
        try {
            // Both deletes use one connection and bind id as a BIGINT.
            DbUtil.executeUpdate(cn, mainSql,
                    Collections.singletonList(id),
                    Collections.singletonList(Types.BIGINT));
            DbUtil.executeUpdate(cn, refSql,
                    Collections.singletonList(id),
                    Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 解析资源
     */
    private void parseResourceFiles(RestApiPraseTask restApiPraseTask, List<Map<String, Object>> files,
                                    String apiVersion) throws Exception {
        // currentTotalSize holds the file count and totalProcessed the 1-based index of the
        // current file. They are used only for progress reporting.
        AtomicInteger currentTotalSize = new AtomicInteger(0);
        currentTotalSize.set(files.size());
        AtomicInteger totalProcessed = new AtomicInteger(0);
        for (Map<String, Object> file : files) {

            // Called before each file is read, giving the task a chance to stop between files.
            restApiPraseTask.listenStop();
            totalProcessed.incrementAndGet();
            String[] jsons = readDtsFile(file);
            String fileName = getFileName(file);
            // The whole file is checked before any row is built. A file that holds only dependency
            // resources is recorded as omitted and adds no rows.
            if (isValid(jsons)) {
                parseResourceFile(jsons, fileName, restApiPraseTask, totalProcessed, currentTotalSize, apiVersion);
                // 处理结束文件解析成功数+1
                parseResult.incrementCompletedFiles();
            } else {
                parseResult.addOmittedFileName(fileName);
                parseResult.incrementOmittedFiles();
            }

        }
    }

    /**
     * 文件最少包含一个主资源
     */
    private boolean isValid(String[] jsons) {
        // Scans from the last line backwards and returns true at the first line that parses to a
        // map whose isRef value D.x rejects. For lines [main, ref, ref], the two refs are checked
        // first and then main returns true. Lines that do not parse to a map are skipped.
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                boolean isMainRes = !D.x(data.get("isRef"));
                if (isMainRes) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 解析资源
     */
    private void parseResourceFile(String[] jsons, String fileName, RestApiPraseTask restApiPraseTask,
                                   AtomicInteger totalProcessed, AtomicInteger currentTotalSize, String apiVersion)
            throws Exception {
        // The JSON lists and row lists grow in step. Each row holds 14 values in the INSERT column
        // order of batchSaveResourceRel.
        List<String> mainDtsJsons = new ArrayList<>();
        List<String> refDtsJsons = new ArrayList<>();
        List<List<Object>> mainResoures = new ArrayList<>();
        List<List<Object>> refResources = new ArrayList<>();
        AtomicInteger jsonIndex = new AtomicInteger(0);
        // 标记文件是否为V3版本的API
        boolean isV3API = false;
        // 标记是否还需要检查API版本（遇到第一个open_rest_api实体后不再检查）
        boolean needVersionCheck = true;
        for (String json : jsons) {
            jsonIndex.incrementAndGet();
            restApiPraseTask.refreshProgress(totalProcessed.get(), currentTotalSize.get(), jsonIndex.get(),
                    jsons.length);
            restApiPraseTask.listenStop();
            // The header part carries entityName and isRef; the data part carries the resource
            // record. A line without the separator makes split[1] throw, which prase counts as a
            // failed API.
            String[] split = json.split("@ISC@");
            Map<String, Object> content = (Map<String, Object>) Json.toObject(split[0]);
            // API版本检查
            Object entityName = content.get("entityName");
            // The first open_rest_api line marks the whole file as V3. A file with no such line is
            // treated as V2.
            if (needVersionCheck && entityName.equals("open_rest_api")) {
                // 包含open_rest_api实体即视为V3版本API
                isV3API = true;
                needVersionCheck = false;
            }
            Object jsonData = Json.toObject(split[1]);
            List<Map> data = getDataMapByJson(jsonData);
            // An empty data part ends the loop: later lines are not read, but rows collected so
            // far are still saved.
            if (CollectionUtil.isEmpty(data)) {
                break;
            }
            Boolean isRef = (Boolean) content.get("isRef");
            // An entity with no known title throws here, which aborts the whole import through
            // prase.
            String entityTitle = this.innerGetEntityTitle(D.s(content.get("entityName")));
            if (isRef) {
                parseResult.addRefImported(json);
                parseResult.incrementSuccessApi();
                refDtsJsons.add(json);
                List<Object> refResource = this.getRefResource(json, data, entityTitle, fileName);
                refResources.add(refResource);
            } else {
                parseResult.addMainImported(json);
                parseResult.incrementSuccessApi();
                mainDtsJsons.add(json);
                List<Object> mainResource = this.getMainResource(json, data, entityTitle, fileName);
                mainResoures.add(mainResource);
            }
            parseResult.incrementCurrentCompleted();
        }


        // The check runs only after every line has been counted as imported and successful. A
        // mismatched file therefore keeps those counts but writes no rows, adds nothing to the
        // total API count, and is still counted as a completed file by the caller.
        if (!validateApiVersion(isV3API, apiVersion)) {
            return;
        }

        // 插入 资源依赖表
        batchSaveResourceRel(mainResoures, "t_open_dts_imp_mrs");
        batchSaveResourceRel(refResources, "t_open_dts_imp_rrs");

        // Counts only resources from files that passed the version check.
        parseResult.incrementTotalApi((refDtsJsons.size() + mainDtsJsons.size()));
    }

    /**
     * API版本校验
     *
     * @param isV3APIDetected 检测到的API版本
     * @param apiVersion      用户选择的版本
     * @return 校验是否通过
     */
    private boolean validateApiVersion(boolean isV3APIDetected, String apiVersion) {
        // For example, a file containing open_rest_api imported while the page is set to V2 is
        // counted as illegal and gets the V2 message.
        if (isV3APIDetected && "V2".equals(apiVersion)) {
            // 正在导入V3版本API但页面选择的是V2版本
            parseResult.incrementIllegalApi();
            parseResult.appendIllegalApiReasons(ResManager.loadKDString("API版本错误，当前页面请导入V2版本API",
                    "RestApiPraseTask15", "bos-open-v3-core"));
            return false;
        }

        if (!isV3APIDetected && "V3".equals(apiVersion)) {
            // 正在导入V2版本API但页面选择的是V3版本
            parseResult.incrementIllegalApi();
            parseResult.appendIllegalApiReasons(ResManager.loadKDString("API版本错误，当前页面请导入V3版本API",
                    "RestApiPraseTask16", "bos-open-v3-core"));
            return false;
        }

        return true;
    }

    /**
     * Normalises the data part to a list. A list is used as-is. A map with a "data" list uses that
     * list. A map with a "data" map becomes a single element, so {"data":{"id":1}} gives
     * [{"id":1}]. Any other map becomes a single element itself. Anything else gives an empty
     * list.
     */
    private static List<Map> getDataMapByJson(Object jsonData) {
        List<Map> data;// 封装成 List<Map>
        if (jsonData instanceof List) {
            data = (List<Map>) jsonData;
        } else {
            if (jsonData instanceof Map) {
                Map<String, Object> jsonMap = (Map<String, Object>) jsonData;
                Object nestedData = jsonMap.get("data");
                if (nestedData instanceof List) {
                    data = (List<Map>) nestedData;
                } else if (nestedData instanceof Map) {
                    data = Collections.singletonList((Map) nestedData);
                } else {
                    data = Collections.singletonList(jsonMap);
                }
            } else {
                data = Collections.emptyList();
            }
        }
        return data;
    }

    /**
     * Inserts the rows on one connection in chunks of 2000. For 4500 rows the chunks are 0–1999,
     * 2000–3999 and 4000–4499.
     */
    private void batchSaveResourceRel(List<List<Object>> resoures, String table) {
        if (CollectionUtil.isEmpty(resoures)) {
            return;
        }
        // The column order must match the value order built in getRefResource and getMainResource.
        String sql = "INSERT INTO " + table + " (FID,"
                + "FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE, FCONTENT,"
                + "FRES_PK, FTYPE, FFILE, FSOURCE_TRACE_TAG" + ")" + "VALUES(?,?,?,?,"
                + "    ?,?,?,?,?,"
                + "    ?,?,?,?,?" + ")";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);

        // 分批保存
        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), false);
        try {
            int batchSize = 2000;
            for (int i = 0; i < resoures.size(); i += batchSize) {
                List<List<Object>> batch = resoures.subList(i, Math.min(i + batchSize, resoures.size()));
                DbUtil.executeBatch(cn, sql, batch, types);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown so prase records it.
            log.error("批量保存主依赖资源失败，", e.getMessage(), e);
            throw e;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    // 获取依赖资源信息
    private List<Object> getRefResource(String json, List<Map> map, String entityTitle, String file) {
        try {
            parseResult.incrementRefSeq();
            int seq = parseResult.getRefSeq();
            long entryId = IDService.get().genLongId();
            if (CollectionUtil.isEmpty(map)) {
                return null;
            }
            Map data = map.get(0);
            String name = this.getResName(data);
            String number = getNumber(data);
            String resPk = D.s(data.get("id"));
            Timestamp localTime = getLocalTime(getEntityName(entityTitle), resPk);
            Timestamp resTime = D.t(data.get("modifytime"));
            String operation = INSERT;
            String state = "READY";
            String sourceTrace = D.s(data.get("source_trace"));
            // When source_trace is missing, a single space is stored, the same placeholder
            // getMainResource uses when no field is unknown.
            sourceTrace = sourceTrace == null ? " " : sourceTrace;

            return Arrays.asList(id, entryId, seq, operation, name, number, resTime, localTime, state, json, resPk,
                    entityTitle, file, sourceTrace);
        } catch (Exception e) {
            // Any failure while building the row is counted as an ignored API before being
            // rethrown.
            parseResult.incrementIgnoreApi();
            log.error("getRefResource error:" + e.getMessage(), e);
            throw e;
        }
    }

    // 获取主体资源信息
    private List<Object> getMainResource(String json, List<Map> map, String entityTitle, String file) {
        try {
            parseResult.incrementMainSeq();
            int seq = parseResult.getMainSeq();
            long entryId = IDService.get().genLongId();
            if (CollectionUtil.isEmpty(map)) {
                return null;
            }
            Map data = map.get(0);
            Set<String> notExistFileds = getNotExistFileds(data);
            String name = this.getResName(data);
            String number = getNumber(data);
            String resPk = D.s(data.get("id"));
            Timestamp localTime = getLocalTime(getEntityName(entityTitle), resPk);
            Timestamp resTime = D.t(data.get("modifytime"));
            String operation = "UPDATE";
            String state = "READY";
            String sourceTrace = "";
            // sourceTrace 记录原始实体中不存在的字段
            sourceTrace = CollectionUtil.isEmpty(notExistFileds) ? " " : String.valueOf(notExistFileds);

            return Arrays.asList(id, entryId, seq, operation, name, number, resTime, localTime, state, json, resPk,
                    entityTitle, file, sourceTrace);
        } catch (Exception e) {
            parseResult.incrementIgnoreApi();
            log.error("getMainResource error:" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Takes the target entity from bizobject.id and loads its metadata. It collects every property
     * path of that entity and every field name in the import, and returns the imported names that
     * are not among the paths. A missing bizobject or unknown entity gives an empty set. Errors
     * are logged and return whatever was gathered, so this step never fails the row.
     */
    private static Set<String> getNotExistFileds(Map<String, Object> data) {
        Set<String> notExistFields = new HashSet<>(MAX_FIELDS_LIMIT);
        if (data == null || data.isEmpty()) {
            return notExistFields;
        }
        try {
            Map<?, ?> bizObject = (Map) data.get("bizobject");
            if (CollectionUtil.isEmpty(bizObject)) {
                return notExistFields;
            }
            String entityId = String.valueOf(bizObject.get("id"));
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            if (dataEntityType == null) {
                return notExistFields;
            }
            Set<String> allPropertyPaths = getAllPropertyPaths(dataEntityType);
            // 解析map data获取导入文件中的所有字段
            Set<String> importFilesEntry = getImportFilesEntry(data);
            getDiffFilds(importFilesEntry, allPropertyPaths, notExistFields);

        } catch (Exception e) {
            log.error("getNotExistFileds error:{}" + e.getMessage(), e);
            return notExistFields;
        }
        return notExistFields;
    }

    /**
     * Names found among the entity's paths, in ignoreRestPreFiles, or starting with "#" are
     * skipped. Collection stops once 20 names are held.
     */
    private static void getDiffFilds(Set<String> importFilesEntry,
                                     Set<String> allPropertyPaths, Set<String> notExistFields) {
        for (String field : importFilesEntry) {
            if (allPropertyPaths.contains(field) || ignoreRestPreFiles.contains(field)
                    || field.startsWith("#")) {
                continue;
            }
            notExistFields.add(field);
            if (notExistFields.size() >= MAX_FIELDS_LIMIT) {
                break;
            }
        }
    }

    /**
     * Each element of the four list keys must be a LinkedHashMap; any other type throws
     * ClassCastException, which getNotExistFileds catches. Only keys containing "_full_name" or
     * "propname" with a non-empty value add that value, so {"req_body_full_name":"entry.qty"} adds
     * "entry.qty".
     */
    private static Set<String> getImportFilesEntry(Map<String, Object> data) {
        Set<String> importFilesEntry = new HashSet<>();
        for (String s : targetFilesEntry) {
            ArrayList entry = (ArrayList) data.get(s);
            if (entry == null) {
                continue;
            }
            for (Object o : entry) {
                // 将Object转换为Map集合
                LinkedHashMap map = (LinkedHashMap) o;
                // 遍历Map集合中的key-value值
                map.forEach((key, value)->{
                    String stringKey = String.valueOf(key);
                    if (!(stringKey.contains("_full_name")||stringKey.contains("propname")))
                        return;

                    if (null == value || StringUtil.isEmpty(String.valueOf(value)))
                        return;
                    String bodyFullName = String.valueOf(value);
                    importFilesEntry.add(bodyFullName);
                });
            }
        }
        return importFilesEntry;
    }


    /**
     * 递归获取实体类的所有字段路径 特殊处理分录类型的字段采用 ”.“ 拼接
     *
     * @param entityType 实体类型
     * @return 包含所有字段路径的集合
     */
    private static Set<String> getAllPropertyPaths(EntityType entityType) {
        Set<String> propertyPaths = new HashSet<>();
        collectPropertyPaths(entityType, "", propertyPaths);
        return propertyPaths;
    }

    /**
     * Every property is added under its dotted path. Entry, subentry, basedata and multi-basedata
     * properties then recurse into their item or complex type, using the current path as prefix.
     * An entry "entryentity" with a field "qty" yields both "entryentity" and "entryentity.qty".
     */
    private static void collectPropertyPaths(EntityType entityType, String parentPath,
                                             Set<String> propertyPaths) {
        if (null == entityType) {
            return;
        }
        // 获取所有属性集合
        DataEntityPropertyCollection properties = entityType.getProperties();
        if (null == properties) {
            return;
        }
        for (IDataEntityProperty property : properties) {
            if (null == property) {
                continue;
            }
            String propertyName = property.getName();
            String currentPath =
                    parentPath.isEmpty() ? propertyName : parentPath + "." + propertyName;
            propertyPaths.add(currentPath);
            // 如果 property 是集合，递归处理集合的 子类型，暂时分录使用 . 拼接
            if (property instanceof EntryProp) {
                DynamicObjectType dynamicCollectionItemPropertyType =
                        ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (null != dynamicCollectionItemPropertyType) {
                    collectPropertyPaths((EntityType) dynamicCollectionItemPropertyType, currentPath, propertyPaths);
                }
            } else if (property instanceof SubEntryProp) {
                DynamicObjectType subEntryType =
                        ((SubEntryProp) property).getDynamicCollectionItemPropertyType();
                if (null != subEntryType) {
                    collectPropertyPaths((EntityType) subEntryType, currentPath, propertyPaths);
                }
            } else if (property instanceof BasedataProp) {

                DynamicObjectType complexPropertyType =
                        ((BasedataProp) property).getDynamicComplexPropertyType();
                if (null != complexPropertyType) {
                    collectPropertyPaths((EntityType) complexPropertyType, currentPath, propertyPaths);
                }
            } else if (property instanceof MulBasedataProp) {
                // 处理嵌套实体
                DynamicObjectType dynamicCollectionItemPropertyType =
                        ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
                if (null != dynamicCollectionItemPropertyType) {
                    collectPropertyPaths((EntityType) dynamicCollectionItemPropertyType, currentPath, propertyPaths);
                }
            }

        }
    }

    /**
     * The database is queried only when the entity's metadata has a modifytime property. Null is
     * returned when the property is absent or no record matches the key, so FLOCAL_TIME is empty
     * for resources not yet present locally.
     */
    private Timestamp getLocalTime(String entity, String pk) {
        String field = "modifytime";
        boolean hasField = EntityMetadataCache
                .getDataEntityType(entity).getProperties().containsKey(field);
        DynamicObject obj = null;
        if (hasField) {
            Object id = parseResPK(pk, entity);
            obj = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)});
        }
        return obj == null ? null : D.t(obj.get(field));
    }

    /**
     * A value that Hex.isNumber accepts and that has at most 19 characters is turned into a Long,
     * so the id filter compares numbers. For example "123456" becomes 123456L, while other keys
     * stay strings.
     */
    public static Object parseResPK(String pk, String entity) {
        if (Hex.isNumber(pk) && pk.length() <= 19) {
            return Long.parseLong(pk);
        }
        return pk;

    }

    /**
     * Returns the text between the first "(" and the first ")". For example, "RESTful
     * API(open_rest_api)" gives "open_rest_api". This relies on the titles from
     * innerGetEntityTitle keeping the entity number in parentheses.
     */
    private String getEntityName(String entityTitle) {
        int start = entityTitle.indexOf('(');
        int end = entityTitle.indexOf(')');
        return entityTitle.substring(start + 1, end);
    }

    private String generateResKey(Object entityTitle, Object resPk) {
        return resPk + "@" + entityTitle;
    }

    /**
     * A missing number is stored as the localized "(无)" placeholder.
     */
    private String getNumber(Map<String, Object> data) {
        String number = D.s(data.get("number"));
        return number == null
                ? ResManager.loadKDString("(无)", "FileResourceParseJob_9",
                "isc-iscb-platform-core")
                : number;
    }

    /**
     * The name is read as a multi-language value and falls back to the same "(无)" placeholder.
     */
    private String getResName(Map<String, Object> data) {
        String resName = MultiLangUtil.getMultiLangValue(data.get("name"));
        return resName == null
                ? ResManager.loadKDString("(无)", "FileResourceParseJob_9",
                "isc-iscb-platform-core")
                : resName;
    }

    /**
     * Matches by prefix and the first match wins, so any entity starting with, say,
     * "open_rest_api" gets the RESTful API title. The entity number in parentheses is what
     * getEntityName extracts later.
     */
    private String innerGetEntityTitle(String entity) {
        if (entity.startsWith("openapi_apilist")) {
            return ResManager.loadKDString("API服务(openapi_apilist)", "RestApiPraseTask18",
                    "bos-open-v3-core");
        } else if (entity.startsWith("openapi_customapi")) {
            return ResManager.loadKDString("自定义API服务(openapi_customapi)", "RestApiPraseTask19",
                    "bos-open-v3-core");
        } else if (entity.startsWith("openapi_custom_sort")) {
            return ResManager.loadKDString("自定义分类维护(openapi_custom_sort)", "RestApiPraseTask20",
                    "bos-open-v3-core");
        } else if (entity.startsWith("openapi_scriptapi")) {
            return ResManager.loadKDString("脚本服务(openapi_scriptapi)", "RestApiPraseTask21",
                    "bos-open-v3-core");
        } else if (entity.startsWith("open_customgroup")) {
            return ResManager.loadKDString("分组(open_customgroup)", "RestApiPraseTask22",
                    "bos-open-v3-core");
        } else if (entity.startsWith("open_rest_api")) {
            return ResManager.loadKDString("RESTful API(open_rest_api)", "RestApiPraseTask23",
                    "bos-open-v3-core");
        }
        throw new KDException(
                String.format(ResManager.loadKDString("找不到实体%1$s对应的title", "RestApiPraseTask24",
                        "bos-open-v3-core"), entity));
    }

    private String getFileName(Map<String, Object> file) {
        // For example, name "apis" and type "txt" give "apis.txt". A missing entry shows as
        // "null".
        return file.get("name") + "." + file.get("type");
    }

    private String[] readDtsFile(Map<String, Object> file) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The file's storage path is taken from the path parameter of its URL.
        String filePath = getPathValue((String) file.get("url"));
        long fileSize = fileService.getFileSize(filePath);

        // 最大允许20MB
        if (fileSize > 20971520L) {
            throw new KDException(ResManager.loadKDString("文件大小超过限制，最大允许20MB",
                    "RestApiPraseTask25", "bos-open-v3-core"));
        }

        String content = NetUtil.readText(fileService.getInputStream(filePath));
        // Each line of the file is one resource record.
        return content.split("\\n");
    }

    /**
     * Returns the URL-decoded value of the path parameter, ending at the next "&" or at the end of
     * the string. For example, "x?path=%2Fa%2Fb.txt&t=1" gives "/a/b.txt". If decoding fails, the
     * error is logged and the raw value is returned.
     */
    public static String getPathValue(String url) {
        int start = url.indexOf("path=") + 5;
        int end = url.indexOf("&", start);

        if (end == -1) {
            end = url.length();
        }

        String pathValue = url.substring(start, end);

        try {
            pathValue = URLDecoder.decode(pathValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("getPathValue: URLDecoder.decode failed, pathValue=" + pathValue, e);
        }
        return pathValue;
    }
}
