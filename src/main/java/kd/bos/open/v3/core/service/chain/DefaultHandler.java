/*
 * Ends every handler chain by passing the call straight to the matched API's own handle method,
 * with path variables, query, body and headers unchanged.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;

public class DefaultHandler implements ApiInvocationHandler {
    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        // Nothing is caught here, so any exception goes back to the wrapping handlers.
        return restApi.handle(relativePath, path, query, body, head);
    }
}
