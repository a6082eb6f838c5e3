/*
 * One link in a chain of wrappers around an API call; each implementation either handles the call
 * itself or passes it to the handler it wraps.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;

public interface ApiInvocationHandler {
    RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                    Map<String, Object> query, Object body, Map<String, Object> head);
}
