/*
 * Wraps another handler behind the platform's flow limit: the limit service is asked for this API
 * and the calling third-party app, and its refusal is thrown before the call is passed on.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class CircuitBreakerHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public CircuitBreakerHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        OpenApiDataServiceFactory.getOpenApiLimitService().checkFlowLimit(restApi.getResourcePk(),
                RequestContext.get().getApi3rdAppId());
        return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
    }
}
