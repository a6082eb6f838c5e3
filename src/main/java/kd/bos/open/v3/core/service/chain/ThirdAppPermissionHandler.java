/*
 * Wraps another handler and passes the call on only when the calling third-party app has the
 * right to this API, as the platform's open API data service decides.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class ThirdAppPermissionHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public ThirdAppPermissionHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        OpenApiDataServiceFactory.getOpenApiDataService().checkThirdAppPermission(restApi.getResourcePk(),
                RequestContext.get().getApi3rdAppId());
        return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
    }
}
