/*
 * Runs a named form operation through the OperationWebApi BOS service of the given app and wraps
 * the returned map as an ApiResult.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mservice.webapi.OperationWebApi;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FormOperateUtil {

    public ApiResult executeOperation(String appId, String formId, String opNumber, Object body){

        Map<String, Object> data = new HashMap<>(1);
        // A list body is sent under "datas" as several records; any other body is sent under
        // "data".
        if (body instanceof List)
            data.put("datas", body);
        else
            data.put("data", body);

        Map<String, Object> ret = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appId,
                OperationWebApi.class.getSimpleName(), "executeOperation",new Object[]{formId, opNumber, data});

        return ApiResult.fromMap(ret);
    }

}
