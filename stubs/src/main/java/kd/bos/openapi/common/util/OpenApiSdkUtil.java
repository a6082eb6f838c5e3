/*
 * Stand-in for the host platform: calls an API of the older "v2" API platform from Java code.
 * invoke finds the v2 API whose urlformat equals the given url: first a Java custom API
 * (openapi_customapi, apiservicetype 2), then a script API (openapi_scriptapi, apiservicetype 3).
 * A script API runs its "script" text through kd.bos.isc.util.script.Script with two variables:
 * params (the request parameters, an object) and headers (the request headers, an object); the
 * script's value (its last expression) is the data of the success result.
 * A Java custom API names in "classname" a class with a public no-argument constructor and a public
 * method  Object invoke(Map<String, Object> params, Map<String, String> headers);  a new instance
 * is made per call. The method returns the data, or a CustomApiResult, which is passed on as it is
 * (success with its data, or failure with its error code and message).
 * Failures: NOT_FOUND when no v2 API has the url, DISABLED when the API's "enable" is 0, and
 * INVOKE_ERROR with the exception's message when the script or the class throws (or the class
 * cannot be found or made).
 */
package kd.bos.openapi.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.script.Script;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiSdkUtil {

    private static final String CUSTOM_ENTITY = "openapi_customapi";

    private static final String SCRIPT_ENTITY = "openapi_scriptapi";

    public static OpenApiResult invoke(String url, Map<String, Object> params, Map<String, String> headers) {
        DynamicObject api = find(CUSTOM_ENTITY, ApiServiceType.CUSTOM, "id,enable,classname", url);
        boolean script = false;
        if (api == null) {
            api = find(SCRIPT_ENTITY, ApiServiceType.SCRIPT, "id,enable,script", url);
            script = true;
        }
        if (api == null) {
            return OpenApiResult.fail("NOT_FOUND", ResManager.loadKDString("未找到url为“%1$s”的v2 API。",
                    "OpenApiSdkUtil_0", ResSystemType.BASE.getType(), url));
        }
        if ("0".equals(api.getString("enable"))) {
            return OpenApiResult.fail("DISABLED", ResManager.loadKDString("url为“%1$s”的v2 API已禁用。",
                    "OpenApiSdkUtil_1", ResSystemType.BASE.getType(), url));
        }
        Map<String, Object> callParams = params == null ? new HashMap<>() : params;
        Map<String, String> callHeaders = headers == null ? new HashMap<>() : headers;
        try {
            if (script) {
                return OpenApiResult.success(runScript(api.getString("script"), callParams, callHeaders));
            }
            return runClass(api.getString("classname"), callParams, callHeaders);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            return OpenApiResult.fail("INVOKE_ERROR", message);
        }
    }

    private static DynamicObject find(String entity, ApiServiceType type, String fields, String url) {
        QFilter filter = new QFilter("urlformat", "=", url)
                .and("apiservicetype", "=", String.valueOf(type.ordinal()));
        return QueryServiceHelper.queryOne(entity, fields, filter.toArray());
    }

    private static Object runScript(String text, Map<String, Object> params, Map<String, String> headers) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("params", params);
        variables.put("headers", headers);
        return Script.compile(text, null).eval(variables);
    }

    private static OpenApiResult runClass(String className, Map<String, Object> params, Map<String, String> headers)
            throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> cls = Class.forName(className, true, loader != null ? loader : OpenApiSdkUtil.class.getClassLoader());
        Object target = cls.getConstructor().newInstance();
        Method method = cls.getMethod("invoke", Map.class, Map.class);
        Object result = method.invoke(target, params, headers);
        if (result instanceof CustomApiResult) {
            CustomApiResult<?> custom = (CustomApiResult<?>) result;
            return custom.isStatus() ? OpenApiResult.success(custom.getData())
                    : OpenApiResult.fail(custom.getErrorCode(), custom.getMessage());
        }
        return OpenApiResult.success(result);
    }
}
