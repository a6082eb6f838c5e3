/*
 * Wraps another handler and passes the call on only when the platform does not take it for a
 * repeated submission of an earlier request.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class PreventDuplicationHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public PreventDuplicationHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        OpenApiDataServiceFactory.getOpenApiDataService().checkDuplicateSubmission(restApi.getResourcePk(), head);
        return apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
    }
}
