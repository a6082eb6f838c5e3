/*
 * Wraps another handler and turns whatever it throws into the error response of that exception,
 * so the handlers outside it always get a response.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;

public class ConvertExceptionToResponseHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public ConvertExceptionToResponseHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        try {
            return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
        } catch (Throwable ex) {
            return RestApiUtil.buildResponse(ex, head);
        }
    }
}
