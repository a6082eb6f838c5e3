/*
 * Appends entry rows to an existing bill identified by the path id. The body is an array of rows
 * when req_body_root_type is "array", and a single row otherwise. After confirming the bill
 * exists, the code either saves a partial-update payload through the web API or loads the bill
 * head, attaches the rows and runs the configured operation. Both paths answer 201 with the new
 * entry id or ids and a creation time.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.model.util.CreateEntryUtil;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新增分录数据操作API实现类
 */
public class CreateEntryOpApi extends AbstractRestApi {

    private final boolean isBatch;

    public CreateEntryOpApi(DynamicObject cfg) {
        super(cfg);
        // Decides the body shape and the response shape together: a list of ids for array bodies,
        // a single id otherwise.
        isBatch = "array".equals(cfg.getString("req_body_root_type"));
        OpRestApiUtil.addStatusResponseWithOp(cfg, responses, operation, HttpStatusCode.CREATED);
        OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.NOT_FOUND);
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        List<Map<String, Object>> body = handleBody(formatBody);
        Object id = OpRestApiUtil.getPathId(formatPath);
        // The existence check runs before any entry ids are collected or any save starts, so a
        // missing bill yields 404 with no side effects.
        if (!QueryServiceHelper.exists(entityNumber, id)) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND,  null,  CommonMLUtil.getPathIdIsNotExistML(), id);
        }
        List<Object> newEntryIds;
        // 通过Web API保存追加的分录行, 否则加载表头后追加分录并执行操作
        if (byWebApi()) {
            // Entry ids are collected from the body before the save so they can be returned in the
            // response.
            newEntryIds = CreateEntryUtil.getEntryIds(id, entityNumber, entryKey, body);
            // The payload carries only the bill id and the entry rows, with the partial-update
            // flag set and row index 0 for this single bill.
            Map<String, Object> data = new HashMap<String, Object>(1);
            data.put("id", id);
            data.put(entryKey, body);
            data.put("$isPartUpdateApi", true);
            data.put("rowNum", 0);
            data.put("_index_", 0);
            Map<String, String> operateOptionMap = getOpParameters();
            // These options are passed as strings because the option map is String to String.
            operateOptionMap.put("bos_save_appendentryrows", String.valueOf(true));
            operateOptionMap.put("updateModifyDate", String.valueOf(false));
            operateOptionMap.put("updateEntrySummaryEnable", String.valueOf(true));
            operateOptionMap.put("is_checkentryid", String.valueOf(false));
            OpApiUtil.checkEntryRowsForPropChanged(body, operateOptionMap, entityNumber, true);
            OperationHelper.executeSaveByWebApi(appId, entityNumber, Collections.singletonList(data), operateOptionMap, false);
        } else {
            // 加载单据表头数据
            DynamicObject object = BusinessDataServiceHelper.loadHead(id, MetadataServiceHelper.getDataEntityType(entityNumber));
            // Attaches the rows to the loaded head and returns the ids of the new entries, which
            // become the response ids.
            newEntryIds = CreateEntryUtil.handleEntry(object, entryKey, body);
            OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
            // The append-rows variable is set on this path too, matching the option used by the
            // web-API path.
            option.setVariableValue("bos_save_appendentryrows", String.valueOf(true));
            OperationHelper.executeOperateWithStrictCheck(operation.getOpType(), entityNumber, option, object);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", getResponseId(newEntryIds));
        result.put("create_time", new Date());
        return RestApiResponse.of(HttpStatusCode.CREATED, result);
    }

    /**
     * 将Body转换为Map/List
     *
     * @param formatBody 原始body
     * @return 格式化后body
     */
    private List<Map<String, Object>> handleBody(Object formatBody) {
        return isBatch ? OpRestApiUtil.getBodyList(formatBody) :
                Collections.singletonList(OpRestApiUtil.getBodyMap(formatBody));
    }


    /**
     * 根据是否批量处理获取响应ID
     *
     * @param newEntryIds 新建的分录ID集合
     */
    private Object getResponseId(List<Object> newEntryIds) {
        // A non-batch request returns only the first id, so newEntryIds must hold at least one
        // element.
        return isBatch ? newEntryIds : newEntryIds.get(0);
    }

    /**
     * The empty override registers no default success response; the 201 response is added in the
     * constructor instead.
     */
    @Override
    protected void addDefaultSuccessResponse(DynamicObject cfg) {
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
