/*
 * An error of an open API call that carries the HTTP status it answers with and, when the
 * business gives one, the error code that the error body shows as error_code.
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatusCode httpStatusCode;
    private final String businessErrorCode;

    public RestApiException(String message, HttpStatusCode httpStatusCode) {
        this(message, httpStatusCode, null);
    }

    public RestApiException(String message, HttpStatusCode httpStatusCode, String businessErrorCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
        this.businessErrorCode = businessErrorCode;
    }

    public RestApiException(String message, Throwable cause, HttpStatusCode httpStatusCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
        this.businessErrorCode = null;
    }

    public RestApiException(Throwable cause, HttpStatusCode httpStatusCode) {
        super(cause);
        this.httpStatusCode = httpStatusCode;
        this.businessErrorCode = null;
    }

    /**
     * @param messagePattern a String.format pattern, filled with the args when there are any
     */
    public RestApiException(HttpStatusCode httpStatusCode, String businessErrorCode, String messagePattern, Object... args) {
        this(format(messagePattern, args), httpStatusCode, businessErrorCode);
    }

    protected static String format(String pattern, Object... args) {
        return args == null || args.length == 0 || pattern == null ? pattern : String.format(pattern, args);
    }

    public HttpStatusCode getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getBusinessErrorCode() {
        return businessErrorCode;
    }
}
