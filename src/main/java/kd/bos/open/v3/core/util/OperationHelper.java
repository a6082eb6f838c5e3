/*
 * Runs business operations and web-API saves, and turns failed results into RestApiException so
 * that callers of the throwing methods only ever receive successful results. Every method except
 * executeSaveByWebApi2 passes its OperationResult through check, which builds the error text and
 * picks the HTTP status. executeSaveByWebApi2 instead maps the save summary's counts to a response
 * status without throwing.
 */
package kd.bos.open.v3.core.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveSummary;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationHelper {

    // 执行操作,抛出异常
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object... ids) {
        // A fresh default option is used for each call, so no variables carry over between calls.
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        check(operationResult);
        return operationResult;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option){
        OperationResult result = SaveServiceHelper.saveOperate(entityNumber, dataEntities, option);
        check(result);
        return result;
    }

    public static OperationResult executeOperateWithStrictCheck(String operationKey, String entityNumber, OperateOption option, DynamicObject... objects) {
        if (option == null) {
            option = OperateOption.create();
        }
        // The flags are written into the caller's option when one is passed, so that object keeps
        // them after the call.
        option.setVariableValue("strictvalidation", "true");
        option.setVariableValue("isStrict", "true");
        option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
        check(operationResult);
        return operationResult;
    }

    public static OperationResult executeSaveByWebApi(
        String appId, String entityNumber, List<Map<String, Object>> bodyList, Map<String, String> opParameters, boolean isInsert) {
        // Calls RestApiSaveService.execute in the app named by appId through
        // DispatchServiceHelper, with the arguments in this order. The returned result is checked
        // exactly like a local one.
        OperationResult operationResult = (OperationResult)DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper",
            appId,"RestApiSaveService", "execute", new Object[] {appId, entityNumber, bodyList, opParameters, isInsert});
        check(operationResult);
        return operationResult;
    }

    public static RestApiResponse<Object> executeSaveByWebApi2(
        String appId, String entityNumber, List<Map<String, Object>> bodyList, Map<String, String> opParameters, boolean isInsert) {
        OpenApiV3SaveResult saveResult = (OpenApiV3SaveResult)DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper",
            appId,"RestApiSaveService", "execute2", new Object[] {appId, entityNumber, bodyList, opParameters, isInsert});

        // A missing result and a missing summary both give 400 with the text "result is null".
        if (saveResult == null) {
            return RestApiResponse.of(HttpStatusCode.BAD_REQUEST, "result is null");
        }
        HttpStatusCode httpStatusCode = isInsert ? HttpStatusCode.CREATED : HttpStatusCode.OK;

        OpenApiV3SaveSummary summary = saveResult.getSummary();
        if (summary == null) {
            return RestApiResponse.of(HttpStatusCode.BAD_REQUEST, "result is null");
        }
        int failCount = summary.getFailCount();
        int totalCount = summary.getTotalCount();
        // Example: with 5 records, 0 failures give 201 on insert or 200 otherwise, 5 failures give
        // 400 and 2 failures give 207. An empty batch (0 of 0) counts as success because failCount
        // is tested first.
        if (failCount <= 0) {
            // success=true
            return RestApiResponse.of(httpStatusCode, saveResult);
        } else if (failCount == totalCount) {
            // success=false
            return RestApiResponse.of(HttpStatusCode.BAD_REQUEST, saveResult);
        } else {
            return RestApiResponse.of(HttpStatusCode.MULTI_STATUS, saveResult);
        }
    }

    /**
     * Error and validation infos come first, joined with CRLF as "title message". Next comes the
     * interaction context's message, then the result's own message; each of these gives 400. Only
     * the last fallback, the result's string form, keeps 500.
     */
    public static void check(OperationResult rs) {
        if (rs.isSuccess()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<IOperateInfo> allErrorOrValidateInfo = rs.getAllErrorOrValidateInfo();
        HttpStatusCode statusCode = HttpStatusCode.INTERNAL_SERVER_ERROR;
        if (!allErrorOrValidateInfo.isEmpty()) {
            for(IOperateInfo op :allErrorOrValidateInfo) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(op.getTitle()).append(' ').append(op.getMessage());
            }
            statusCode = HttpStatusCode.BAD_REQUEST;
        } else if (rs.getInteractionContext() != null) {
            sb.append(rs.getInteractionContext().getSimpleMessage());
            statusCode = HttpStatusCode.BAD_REQUEST;
        } else if (!StringUtil.isEmpty(rs.getMessage())) {
            sb.append(rs.getMessage());
            statusCode = HttpStatusCode.BAD_REQUEST;
        } else {
            sb.append(rs);
        }
        throw new RestApiException(sb.toString(), statusCode);
    }
}
