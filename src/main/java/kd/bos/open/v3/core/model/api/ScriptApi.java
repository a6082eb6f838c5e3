/*
 * Runs a user-defined script as the handler of a REST API. The constructor compiles the script
 * named by udf_script_tag once. innerHandle places the header, path, query and body values in a
 * context map and evaluates the script against it. It converts the returned value with the
 * success-response schema, then reads $status and $head back from the same map. The script
 * therefore sets the HTTP status and response headers by assigning those variables before it
 * returns.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.Script;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.script.IscScriptUtil;

public class ScriptApi extends AbstractRestApi {

    private Script udfScript;

    public ScriptApi(DynamicObject apiCfg) {
        super(apiCfg);
        String tag = apiCfg.getString("udf_script_tag");
        this.udfScript = IscScriptUtil.compile(tag);
    }

    @Override
    public RestApiResponse<Object> innerHandle(Map<String, Object> path, Map<String, Object> query, Object body,
                                               Map<String, Object> head) {
        Map<String, Object> ctx = constructContext(path, query, body, head);
        Object eval = wrapEval(ctx);
        Object resp = getSuccessResponse().convertForJson(eval);
        return new RestApiResponse<>(constructStatus(ctx), resp, constructHead(ctx));
    }

    /**
     * A RestApiException thrown by the script, or wrapped one level deep, passes through with its
     * own status. Any other failure becomes a 500 carrying the original as its cause.
     */
    private Object wrapEval(Map<String, Object> ctx) {
        try {
            return udfScript.eval(ctx);
        } catch (Throwable e) {
            if (e instanceof RestApiException) {
                throw (RestApiException) e;
            }
            if (e.getCause() instanceof RestApiException) {
                throw (RestApiException) e.getCause();
            }
            throw new RestApiException(ResManager.loadKDString("执行自定义脚本时发生异常：", "ScriptApi_1", RestApiCommonConst.BOS_OPEN_V3_CORE),
                    e, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Without $status the response status is OK.
     */
    private static HttpStatusCode constructStatus(Map<String, Object> ctx) {
        Object statusValue = ctx.get("$status");
        return statusValue != null ? HttpStatusCode.get(D.i(statusValue)) : HttpStatusCode.OK;
    }

    /**
     * A $head that is not a Map fails with 500 even though the script already succeeded, so its
     * result is discarded.
     */
    private static Map<String, Object> constructHead(Map<String, Object> ctx) {
        Object headValue = ctx.get("$head");
        if (headValue == null) {
            return Collections.emptyMap();
        }
        if (headValue instanceof Map) {
            return (Map<String, Object>) headValue;
        }
        throw new RestApiException(ResManager.loadKDString("自定义脚本中的$head变量赋值错误，必须是传入Map类型数据",
                "ScriptApi_2", RestApiCommonConst.BOS_OPEN_V3_CORE), HttpStatusCode.INTERNAL_SERVER_ERROR);
    }

    private Map<String, Object> constructContext(Map<String, Object> path, Map<String, Object> query, Object body,
                                                 Map<String, Object> head) {
        // The map is mutable and handed to the script, which is how $status and $head can appear
        // in it after eval.
        Map<String, Object> ctx = new HashMap<>(4);
        ctx.put("$header_params", head);
        ctx.put("$path_params", path);
        ctx.put("$query_params", query);
        ctx.put("$body_params", body);
        return ctx;
    }

    @Override
    public void checkBillLicense() {
        // 不做校验
    }

}
