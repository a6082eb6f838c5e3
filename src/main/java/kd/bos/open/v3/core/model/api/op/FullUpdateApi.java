/*
 * Updates one document, named by the path id, from a request body map. It either goes through the
 * web save API or builds a DynamicObject and runs the configured operation with strict checks.
 * isPartUpdateApi decides whether entry rows are overridden, and subclasses can change it. The
 * reply carries the saved id and the server's current time.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FullUpdateApi extends AbstractRestApi {

    public FullUpdateApi(DynamicObject cfg) {
        super(cfg);
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        return doHandleForUpdate(formatPath, formatBody, isPartUpdateApi());
    }

    /**
     * 是否是部分更新API（patch，全字段更新为 false）
     *
     * @return false
     */
    protected boolean isPartUpdateApi() {
        // Returning false means a full update, so the web path adds OverrideEntry=true to the op
        // parameters.
        return false;
    }

    private RestApiResponse<Object> doHandleForUpdate(Map<String, Object> formatPath,
                                                      Object formatBody, boolean isPartUpdateApi) {
        Map<String, Object> map = OpRestApiUtil.getBodyMap(formatBody);
        Object id = OpRestApiUtil.getPathId(formatPath);
        // The path id replaces any id in the body, so the body cannot point the update at another
        // record.
        map.put("id", id);
        // The mode flag travels inside the row map itself, so both branches receive it along with
        // the data.
        map.put("$isPartUpdateApi", isPartUpdateApi);

        OperationResult operationResult;
        if (byWebApi()) {
            // Only the web path checks existence here, throwing 404 with the id as the message
            // argument.
            if (!QueryServiceHelper.exists(entityNumber, id)) {
                throw new RestApiException(HttpStatusCode.NOT_FOUND, null,
                        CommonMLUtil.getPathIdIsNotExistML(), id);
            }
            Map<String, String> opParameters = getOpParameters();
            if (!isPartUpdateApi) { // 全字段更新
                opParameters.put("OverrideEntry", "true");
            }
            // The single row is position 0 in the one-element list passed to the save.
            map.put("rowNum", 0);
            map.put("_index_", 0);

            operationResult = OperationHelper.executeSaveByWebApi(appId, entityNumber, Collections.singletonList(map), opParameters, false);
        } else {
            DynamicObject[] dynamicObjects = DynamicObjectUtil.map2Object(entityNumber, Collections.singletonList(id), Collections.singletonList(map));
            OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
            operationResult =  OperationHelper.executeOperateWithStrictCheck(
                    operation.getOpType(), entityNumber, option, dynamicObjects);
        }
        Map<String, Object> result = new HashMap<>(2);
        // get(0) takes the first successful key; modify_time is the time this reply is built, not
        // a value read back from the record.
        result.put("id", operationResult.getSuccessPkIds().get(0));
        result.put("modify_time", new Date());
        return RestApiResponse.ok(result);
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
