/*
 * Routes a REST call, given by method, path, query, body and headers, to an API and returns its
 * response; it also saves an API from a v2 custom API.
 */
package kd.bos.open.v3.core.service;

import java.util.Map;

import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.RestApiResponse;

public interface RestApiService {
    /**
     * Shorthand that passes isWebRequest as false, so the call is always treated as a non-web
     * request.
     */
    default RestApiResponse<Object> dispatch(HttpMethod httpMethod, String pathInfo, Map<String, Object> query,
                                             Object body, Map<String, Object> head) {
        return dispatch(httpMethod, pathInfo, query, body, head, false);
    }

    RestApiResponse<Object> dispatch(HttpMethod httpMethod, String pathInfo, Map<String, Object> query, Object body,
                                     Map<String, Object> head, boolean isWebRequest);

    long saveByV2CustomApi(long v2ApiId, String v2ApiType);
}
