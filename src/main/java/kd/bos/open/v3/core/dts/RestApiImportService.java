/*
 * Imports data-transfer records into local entities. Each record is one line holding a JSON symbol
 * and a JSON payload joined by the "@ISC@" separator. All three doImport variants split each
 * record, build a RestApiDtsSymbol from the left part and pass it to innerSaveObject, which skips
 * the record, fails it or saves it through the entity handler taken from cfg. A bad record
 * produces a failed response instead of aborting the batch. Saved objects are collected and, after
 * the loop, passed grouped by entity to each handler's afterSave before the shared object cache is
 * cleared; the model-based variant also writes each entry's status back to two result tables.
 */
package kd.bos.open.v3.core.dts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.core.dts.handle.DefaultDynamicObjectHandler;
import kd.bos.open.v3.core.dts.task.OpenDtsImportTask;
import kd.bos.open.v3.core.dts.task.RestApiImportTask;
import kd.bos.open.v3.core.model.cache.CacheableObjectManager;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;

/**
 * 该服务不保证原子性，不保证数据一致性
 */
public class RestApiImportService {
    private final static Log log = LogFactory.getLog(RestApiImportService.class);
    /**
     * Key in externInfo whose value must equal the name of the main entity found in the file;
     * checkImportRes compares them before any record is saved.
     */
    public static final String IMPORT_MAIN_ENTITY_NUMBER = "$IMPORT_MAIN_ENTITY_NUMBER";
    //写入结果表的消息最大长度
    private static final int STACK_TRACE_LENGTH = 10000;

    /**
     * Supplies the per-entity handler used for JSON conversion, save and afterSave.
     */
    private RestApiDataTranferServiceConfig cfg;

    RestApiImportService(RestApiDataTranferServiceConfig cfg) {
        this.cfg = cfg;
    }

    /**
     * Reads every line into memory first so the main-resource check can see the whole file before
     * anything is saved. The counter in numbers records within this file, while the two totals
     * come from the caller for overall progress.
     */
    List<RestApiImportResponse> doImport(RestApiImportTask openImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        List<String> dts = readDts(reader);
        checkImportRes(externInfo, dts);
        List<RestApiImportResponse> responses = new ArrayList<>(dts.size());
        List<DynamicObject> successObjs = new ArrayList<>(dts.size());
        AtomicInteger in = new AtomicInteger(0);
        for (String dt : dts) {
            in.incrementAndGet();
            openImportTask.refreshProgress(totalProcessed.get(), currentTotalSize.get(), in.get(), dts.size());
            // Runs before each record, so any halt it causes falls between records and leaves
            // earlier saves in place.
            openImportTask.listenStop();
            // Index 0 is the symbol JSON; innerSaveObject checks the separator and takes the data
            // payload from the line.
            String[] split = dt.split("@ISC@");
            RestApiDtsSymbol iscSymbol = new RestApiDtsSymbol(split[0]);
            RestApiImportResponse response = innerSaveObject(successObjs, iscSymbol, dt, externInfo);
            responses.add(response);
        }
        afterSave(successObjs);
        return responses;
    }

    /**
     * Marks every symbol as coming from the cloud, so innerSaveObject runs the version check. This
     * variant skips the main-resource check and progress reporting.
     */
    List<RestApiImportResponse> doImport(List<String> dts, Map<String, Object> externInfo) throws IOException {
        List<RestApiImportResponse> responses = new ArrayList<>(dts.size());
        List<DynamicObject> successObjs = new ArrayList<>(dts.size());
        for (String dt : dts) {
            String[] split = dt.split("@ISC@");
            RestApiDtsSymbol iscSymbol = new RestApiDtsSymbol(split[0]);
            iscSymbol.setFromCloud(Boolean.TRUE);
            RestApiImportResponse response = innerSaveObject(successObjs, iscSymbol, dt, externInfo);
            responses.add(response);
        }
        afterSave(successObjs);
        return responses;
    }

    /**
     * The import mode and ref flag come from each model and override the symbol, and every
     * response's status is queued for its entry id.
     */
    List<RestApiImportResponse> doImport(List<OpenApiDtsModel> dts,OpenDtsImportTask customImportTask,AtomicInteger totalProcessed,AtomicInteger currentTotalSize, Map<String, Object> externInfo) throws IOException {
        List<RestApiImportResponse> responses = new ArrayList<>(dts.size());
        List<DynamicObject> successObjs = new ArrayList<>(dts.size());
        AtomicInteger in = new AtomicInteger(0);
        List<List<Object>> batchMainUpdate = new ArrayList<>();
        List<List<Object>> batchRefUpdate = new ArrayList<>();

        for (OpenApiDtsModel dtsModel : dts) {
            in.incrementAndGet();
            customImportTask.refreshProgress(totalProcessed.get(), currentTotalSize.get(), in.get(), dts.size());
            customImportTask.listenStop();
            String dt=dtsModel.getDts();
            String[] split = dt.split("@ISC@");
            RestApiDtsSymbol iscSymbol = new RestApiDtsSymbol(split[0]);
            iscSymbol.setImportMode(dtsModel.getModel());
            iscSymbol.setRef(dtsModel.isRef());
            RestApiImportResponse response = innerSaveObject(successObjs, iscSymbol, dt, externInfo);
            responses.add(response);
            // Main resources go to the main result table, dependent ones to the ref table. Each
            // row holds status, truncated message and entry id, in the order of the UPDATE's
            // parameters.
            if (!dtsModel.isRef()) {
                batchMainUpdate.add(Arrays.asList(response.getStatus(),
                        truncate(response.getMessage()),
                        dtsModel.getEntryId()));
            } else {
                batchRefUpdate.add(Arrays.asList(response.getStatus(),
                        truncate(response.getMessage()),
                        dtsModel.getEntryId()));
            }
        }
        // Result tables are updated only after all records are processed, and before the handlers'
        // afterSave runs.
        afterSaveUpdate(batchMainUpdate,"T_OPEN_DTS_IMP_MRS");
        afterSaveUpdate(batchRefUpdate,"T_OPEN_DTS_IMP_RRS");
        afterSave(successObjs);
        return responses;
    }

    /**
     * Failures are only logged, so a failed status update never changes the responses returned.
     * The connection is closed in finally, even on the early return for an empty batch.
     */
    private void afterSaveUpdate( List<List<Object>> batchUpdate,String table){
        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), false);
        try {
            String sql = "UPDATE " + table + " SET FSTATE = ? , FSOURCE_TRACE_TAG = ? WHERE FENTRYID=? ;";
            if (CollectionUtil.isEmpty(batchUpdate)) {
                return;
            }
            // Binds status and message as VARCHAR and the entry id as BIGINT, matching the three
            // placeholders.
            DbUtil.executeBatch(cn, sql, batchUpdate, Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
        } catch (Exception e) {
            log.error("批量更新主依赖资源状态失败{}", e.getMessage(), e);
        } finally {
            DbUtil.close(cn, true);
        }

    }
    /**
     * Returns null for an empty message, otherwise at most STACK_TRACE_LENGTH characters; a
     * 12000-character stack trace is stored as its first 10000.
     */
    public static String truncate(String s) {
        if (StringUtil.isEmpty(s)) {
            return null;
        }
        return s.length() > STACK_TRACE_LENGTH ? s.substring(0, STACK_TRACE_LENGTH) : s;
    }

    private RestApiImportResponse innerSaveObject(List<DynamicObject> successObjs, RestApiDtsSymbol restApiDtsSymbol, String line, Map<String, Object> externInfo) {
        // Checked first because it decides both the IGNORED skip and whether saveObject adds or
        // updates. A line without separator or a symbol that names no record fails this line only.
        String dataJsonStr;
        boolean isExisted;
        try {
            checkValid(line);
            dataJsonStr = line.split("@ISC@")[1];
            isExisted = isExisted(restApiDtsSymbol.getId(), restApiDtsSymbol.getEntityName());
        } catch (Throwable e) {
            return new RestApiImportResponse(e, restApiDtsSymbol);
        }
        boolean isRef = restApiDtsSymbol.isRef();
        /**
         * 主资源当前模式为,关联模式且本次依赖资源在本地存在，则跳过本次资源导入！！！
         */
        boolean ignoreModel = restApiDtsSymbol.getImportMode().name().equals(RestApiImportMode.IGNORED.name());
        // IGNORED mode skips only records already present locally; a missing one is still saved as
        // new.
        if (ignoreModel && isExisted) {
            String loadKDString = ResManager.loadKDString("资源导入模式为关联模式，且已存在", "RestApiPraseTask17", "bos-open-v3-core");
            return new RestApiImportResponse(ImportStatus.IGNORED, loadKDString, restApiDtsSymbol);
        }
        // Any Throwable, including version-check exceptions and handler errors, becomes a failed
        // response, so one bad record never stops the rest of the batch.
        try {
            if (restApiDtsSymbol.getFromCloud()) {
                Map result = (Map) Json.toObject(dataJsonStr);

                if (isNeedIgnore(result)) {
                    //忽略
                    return new RestApiImportResponse(ImportStatus.IGNORED, restApiDtsSymbol);
                }
            }
            // Only objects whose save completed are added, so afterSave sees just the successful
            // ones.
            successObjs.add(saveObject(restApiDtsSymbol, dataJsonStr, isExisted, externInfo));
            return new RestApiImportResponse(restApiDtsSymbol);

        } catch (Throwable e) {
            return new RestApiImportResponse(e, restApiDtsSymbol);
        }
    }


    /**
     * 本地苍穹版本低于云端适用版本时抛出异常，否则不忽略
     */
    private Boolean isNeedIgnore(Map source) {
        // Never returns true: it either throws, which innerSaveObject turns into a failed
        // response, or returns FALSE. Example: local "5.0" against cloud "5.1" compares negative
        // and throws.
        String stdModifyTime = String.valueOf(source.get("modify_time"));
        String cloudCosmicver = D.s(source.get("version"));
        String cosmicver = getCosmicVer();
        if (checkVersion(cosmicver, cloudCosmicver) < 0) {
            throw new RestApiException(ResManager.loadKDString("当前苍穹版本号小于云端API适用苍穹版本号，可能依赖的基础资料本地不存在，此API已忽略，建议更新苍穹版本。",
                    "RestApiImportService_5", "bos-open-v3-core"), null);
        }
        if (stdModifyTime == null) {
            throw new RestApiException(ResManager.loadKDString("云端资源资源更新时间为空，请检查资源是否异常。",
                    "RestApiImportService_6", "bos-open-v3-core"), null);
        }
        return Boolean.FALSE;
    }

    /**
     * 比较两个苍穹版本号的大小
     * 负数表示 v1<v2，正数表示 v1>v2，0 表示相等
     */
    public static int checkVersion(String v1, String v2) {
        // An empty local version counts as older and an empty remote one as newer; when both are
        // empty the result is -1.
        if (StringUtil.isEmpty(v1)) {
            return -1;
        } else if (StringUtil.isEmpty(v2)) {
            return 1;
        }
        String[] verArr1 = v1.split("\\.");
        String[] verArr2 = v2.split("\\.");
        int minLength = Math.min(verArr1.length, verArr2.length);
        int diff = 0;
        // Within a segment, a longer digit string is larger, and equal lengths compare character
        // by character. For "3.10" against "3.9", segment 1 gives length 2 − 1 = 1, so v1 is
        // larger.
        for (int idx = 0; idx < minLength
                && (diff = verArr1[idx].length() - verArr2[idx].length()) == 0 // 先比较长度
                && (diff = verArr1[idx].compareTo(verArr2[idx])) == 0; ++idx) { // 再比较字符
        }
        // When all shared segments match, more segments wins: "3.0" against "3.0.1" gives 2 − 3 =
        // −1.
        diff = (diff != 0) ? diff : verArr1.length - verArr2.length; // 如果位数不一致，比较位数
        return diff;
    }


    /**
     * Trims the local version to three segments so it compares with the cloud's version string.
     */
    public static String getCosmicVer() {
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
        return removeLastVersion(csVersion.getVersion());
    }

    private static String removeLastVersion(String version) {
        if (StringUtil.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }


    /**
     * The id is converted to the type of the entity's id property before querying, so a string id
     * is compared as, for example, a long.
     */
    private boolean isExisted(Object id, String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Object newVal = cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", newVal);
        return QueryServiceHelper.exists(entityName, new QFilter[]{qFilter});
    }


    /**
     * Each line is one record; blank lines are kept, and their unreadable symbol stops the batch.
     */
    private List<String> readDts(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        List<String> dts = new ArrayList<>(16);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            dts.add(line);
        }
        return dts;
    }

    /**
     * 将数据串转为对象并保存，本地不存在时按新增处理
     */
    private DynamicObject saveObject(RestApiDtsSymbol restApiDtsSymbol, String dataStr, boolean isExisted, Map<String, Object> externInfo) {

        // The new flag passed to beforeSave and save is !isExisted, so records missing locally are
        // inserted and existing ones updated.
        DefaultDynamicObjectHandler handler = (DefaultDynamicObjectHandler) this.cfg.getHandler(restApiDtsSymbol.getEntityName());
        DynamicObject object = handler.jsonToObject(dataStr);
        DynamicObject target = handler.beforeSave(object, !isExisted, externInfo, restApiDtsSymbol);
        handler.save(target, !isExisted, externInfo);
        // The returned object is the one parsed from JSON; afterSave groups it by that object's
        // entity type name.
        return object;
    }

    private void afterSave(List<DynamicObject> successObjs) {
        Map<String, List<DynamicObject>> objectMap = groupByEntityName(successObjs);
        for (Map.Entry<String, List<DynamicObject>> entry : objectMap.entrySet()) {
            this.cfg.getHandler(entry.getKey()).afterSave(entry.getValue());
        }
        // The cache is cleared once per batch, after every handler's afterSave has run.
        CacheableObjectManager.clearCache();
    }

    private Map<String, List<DynamicObject>> groupByEntityName(List<DynamicObject> successObjs) {
        // LinkedHashMap keeps entities in the order they were first saved, and afterSave handlers
        // run in that order.
        Map<String, List<DynamicObject>> objectMap = new LinkedHashMap<>(successObjs.size());
        for (DynamicObject successObj : successObjs) {
            String entityName = successObj.getDataEntityType().getName();
            List<DynamicObject> objectList = objectMap.computeIfAbsent(entityName, k -> new ArrayList<>());
            objectList.add(successObj);
        }
        return objectMap;
    }

    /**
     * Joins each error's title and message with CRLF into one exception text, falling back to the
     * result's overall message when no detail is present.
     */
    private void check(OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo op : operationResult.getAllErrorOrValidateInfo()) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(op.getTitle()).append(' ').append(op.getMessage());
            }
            if (sb.length() == 0) {
                throw new IllegalArgumentException(operationResult.getMessage());
            } else {
                throw new IllegalArgumentException(sb.toString());
            }
        }
    }

    /**
     * Checks only that the separator is present, not what is on either side of it.
     */
    private void checkValid(String line) {
        if (!line.contains("@ISC@")) {
            throw new IllegalArgumentException(ResManager.loadKDString("传入的字符串不合法，未包含集成特殊分隔符", "RestApiImportService_0", "bos-open-v3-core"));
        }
    }

    private Object cast(EntityType entityType, String field, Object oldValue) {
        if (oldValue == null) {
            return null;
        }
        return castSingleValue(entityType, field, oldValue);
    }

    /**
     * A basedata property is replaced by its referenced id property, so the value is converted to
     * the id's type. A multi-language map yields the entry for the current language; other values
     * pass through unchanged when no branch matches.
     */
    private Object castSingleValue(EntityType entityType, String field, Object oldValue) {
        Object property = getProperty(entityType, field);
        if (property instanceof BasedataProp) {
            property = ((BasedataProp) property).getRefIdProp();
        }
        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            } else if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                return ((Map) oldValue).get(Lang.get().name());
            } else if (property instanceof DateTimeProp) {
                return D.t(oldValue);
            } else if (property instanceof LongProp || property instanceof BigIntProp) {
                return D.l(oldValue);
            } else if (property instanceof IntegerProp) {
                return D.i(oldValue);
            } else if (property instanceof BooleanProp) {
                return D.x(oldValue);
            } else if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
                return s;
            } else if (property instanceof TextProp) {
                return oldValue.toString();
            }
            return oldValue;
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型。", "RestApiImportService_1", "bos-open-v3-core"),
                    field, s, property.getClass()), e);
        }
    }

    /**
     * A dotted path follows basedata references: for "a.b", "b" is looked up on the entity that
     * "a" references. A dotted path through any other property type is rejected.
     */
    private DynamicProperty getProperty(EntityType entityType, String field) {
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        } else {
            DynamicProperty property = entityType.getProperty(field.substring(0, index));
            if (property instanceof BasedataProp) {
                String name = ((BasedataProp) property).getComplexType().getName();
                MainEntityType type = EntityMetadataCache.getDataEntityType(name);
                return getProperty(type, field.substring(1 + index));
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("只支持引用类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "RestApiImportService_2", "bos-open-v3-core"),
                        entityType.getName(), property.getName()));
            }
        }
    }

    /**
     * A mismatch throws before any record is saved, so the whole file is rejected.
     */
    private void checkImportRes(Map<String, Object> externInfo, List<String> dts) {
        MainEntityType mainEntityType = getMainEntityType(dts);
        Object importMainRes = externInfo.get(IMPORT_MAIN_ENTITY_NUMBER);
        if (!mainEntityType.getName().equals(importMainRes)) {
            throw new IllegalArgumentException(ResManager.loadKDString("需要导入主资源编码为 %1$s，实际导入资源编码为 %2$s。",
                    "RestApiImportService_4", "bos-open-v3-core", importMainRes, mainEntityType.getName()));
        }
    }

    private MainEntityType getMainEntityType(List<String> dtsList) {
        // Scans from the last line backward, so the last record whose symbol is not marked isRef
        // determines the main entity; lines whose symbol parses to null are skipped.
        for (int i = dtsList.size() - 1; i >= 0; i--) {
            String json = dtsList.get(i);
            checkValid(json);
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json.split("@ISC@")[0]);
            if (data != null) {
                boolean isMainRes = !D.x(data.get("isRef"));
                if (isMainRes) {
                    return EntityMetadataCache.getDataEntityType(D.s(data.get("entityName")));
                }
            }
        }
        // Reached only when no record is marked as a main resource.
        throw new IllegalArgumentException(ResManager.loadKDString("文件不合法，未识别到主资源类型。", "RestApiImportService_3", "bos-open-v3-core"));
    }
}
