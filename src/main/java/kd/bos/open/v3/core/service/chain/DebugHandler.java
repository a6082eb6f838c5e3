/*
 * Wraps another handler and, when debugging is on for the current thread, returns its response
 * with the thread's collected debug log added as the X-Debug-Log header.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.service.debug.DebugContext;

public class DebugHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public DebugHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        // The inner call runs first so that logs written during it are included.
        RestApiResponse<Object> originalResponse = apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
        if (DebugContext.isDebugging()){
            // Headers are copied into a new map instead of being changed in place; status and body
            // are reused as they are.
            Map<String, Object> responseHead = new LinkedHashMap<>(originalResponse.getHeaders());
            responseHead.put("X-Debug-Log", DebugContext.getDebugLogs());
            return new RestApiResponse<>(originalResponse.getStatus(), originalResponse.getBody(), responseHead);
        }
        return originalResponse;
    }
}
