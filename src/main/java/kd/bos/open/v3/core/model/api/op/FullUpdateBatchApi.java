/*
 * Updates several documents from a list of row maps in one request. Every row is first checked for
 * a nonzero, unique id and tagged with its position and the update mode. Then either the web save
 * API runs over the list after all ids are confirmed to exist, or the rows become DynamicObjects
 * for the configured operation under strict checks. The constructor registers a 207 multi-status
 * response, which the non-strict web path returns directly.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FullUpdateBatchApi extends AbstractRestApi {

    public FullUpdateBatchApi(DynamicObject cfg) {
        super(cfg);
        OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.MULTI_STATUS);
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        return doHandleForBatchUpdate(formatBody, isPartUpdateApi());
    }

    /**
     * 是否是部分更新API（patch，全字段更新为 false）
     *
     * @return false
     */
    protected boolean isPartUpdateApi() {
        return false;
    }

    private RestApiResponse<Object> doHandleForBatchUpdate(Object formatBody, boolean isPartUpdateApi) {
        List<Map<String, Object>> bodyList = OpRestApiUtil.getBodyList(formatBody);
        // Runs before either branch, so one bad id rejects the whole request before anything is
        // saved.
        List<Object> idList = checkIdsBeforeBatchUpdate(bodyList, isPartUpdateApi);

        if (byWebApi()) {
            checkIdIsExistForBatchUpdate(idList);
            Map<String, String> opParameters = getOpParameters();
            if (!isPartUpdateApi) { // 全字段更新
                opParameters.put("OverrideEntry", "true");
            }
            // Without strict validation the web save's own response is returned as is, skipping
            // the id and time result below; with it, the value returned by the save is not used.
            if (!OpApiUtil.getStrictValidation(opParameters)) {
                return OperationHelper.executeSaveByWebApi2(appId, entityNumber, bodyList, opParameters, false);
            } else {
                OperationHelper.executeSaveByWebApi(appId, entityNumber, bodyList, opParameters, false);
            }
        } else {
            DynamicObject[] dynamicObjects = DynamicObjectUtil.map2Object(entityNumber, idList, bodyList);

            OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
            OperationHelper.executeOperateWithStrictCheck(operation.getOpType(), entityNumber, option, dynamicObjects);
        }

        Map<String, Object> result = new HashMap<>(2);

        // The reply echoes the requested ids in body order rather than the operation's success
        // keys.
        result.put("id", idList);
        result.put("modify_time", new Date());
        return RestApiResponse.ok(result);
    }

    private void checkIdIsExistForBatchUpdate(List<Object> idList) {
        // One query fetches the matching keys, capped at the number of requested ids.
        List<Object> dbPks = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter("id", "in", idList).toArray(), null, idList.size());
        List<Object> isNotExistIds = new ArrayList<>(4);
        for (Object id : idList) {
            // Every id absent from the query result is collected, so a single 404 lists them all,
            // e.g. requesting [1, 2, 3] when only 1 exists reports [2, 3].
            if (!dbPks.contains(id)) {
                isNotExistIds.add(id);
            }
        }
        if (!isNotExistIds.isEmpty()) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null,
                    String.format(CommonMLUtil.getIdIsNotExistML(), isNotExistIds));
        }
    }

    private static List<Object> checkIdsBeforeBatchUpdate(List<Map<String, Object>> bodyList, boolean isPartUpdateApi) {
        List<Object> idList = new ArrayList<>(bodyList.size());
        for (int i = 0; i < bodyList.size(); i++) {
            Map<String, Object> map = bodyList.get(i);
            // D.l turns the raw id into a long, and an id that converts to 0 is rejected as
            // missing.
            long id = D.l(map.get("id"));
            if (id == 0) {
                throw new InvalidRequestException(CommonMLUtil.getIdMustNotNullML());
            }
            // Any repeated id rejects the whole request; the list lookup scans all earlier ids for
            // each row.
            if (idList.contains(id)) {
                throw new InvalidRequestException(String.format(CommonMLUtil.getIdDuplicationML(), id));
            }
            idList.add(id);
            // rowNum and _index_ record the row's position in the body, e.g. the third map gets 2
            // for both.
            map.put("$isPartUpdateApi", isPartUpdateApi);
            map.put("rowNum", i);
            map.put("_index_", i);
        }
        return idList;
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
