/*
 * A request that the API refuses as wrong (400).
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

/**
 * Every constructor answers 400 (BAD_REQUEST) and leaves the business error code null, so the
 * error body carries no error_code for this exception.
 */
public class InvalidRequestException extends RestApiException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(message, HttpStatusCode.BAD_REQUEST);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause, HttpStatusCode.BAD_REQUEST);
    }

    public InvalidRequestException(Throwable cause) {
        super(cause, HttpStatusCode.BAD_REQUEST);
    }

    /**
     * The args are filled into the pattern with String.format only when there are some; with no
     * args or a null pattern, the pattern becomes the message as it is.
     */
    public InvalidRequestException(String pattern, Object... args) {
        super(format(pattern, args), HttpStatusCode.BAD_REQUEST);
    }
}
