/*
 * What an open API call answers: the status, the body and the response headers.
 */
package kd.bos.open.v3.common.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestApiResponse<T> {

    private final HttpStatusCode status;
    private final T body;
    private final Map<String, Object> headers;

    public RestApiResponse(HttpStatusCode status, T body) {
        this(status, body, null);
    }

    /**
     * A null map becomes a new, empty LinkedHashMap, so getHeaders never returns null and headers
     * added later keep their order. A map that is passed in is stored as given, not copied, so the
     * caller's later changes show in the response.
     */
    public RestApiResponse(HttpStatusCode status, T body, Map<String, Object> headers) {
        this.status = status;
        this.body = body;
        this.headers = headers == null ? new LinkedHashMap<>() : headers;
    }

    public static <T> RestApiResponse<T> ok(T body) {
        return new RestApiResponse<>(HttpStatusCode.OK, body);
    }

    public static <T> RestApiResponse<T> of(HttpStatusCode status, T body) {
        return new RestApiResponse<>(status, body);
    }

    public HttpStatusCode getStatus() {
        return status;
    }

    public T getBody() {
        return body;
    }

    /**
     * Returns the stored map itself, so callers add headers by changing it.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }
}
