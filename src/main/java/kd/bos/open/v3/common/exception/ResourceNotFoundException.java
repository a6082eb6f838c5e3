/*
 * A request for something that is not there (404).
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

/**
 * Every constructor answers 404 (NOT_FOUND) and leaves the business error code null, whatever
 * message or cause is given.
 */
public class ResourceNotFoundException extends RestApiException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message, HttpStatusCode.NOT_FOUND);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause, HttpStatusCode.NOT_FOUND);
    }

    public ResourceNotFoundException(Throwable cause) {
        super(cause, HttpStatusCode.NOT_FOUND);
    }

    /**
     * With args, for example ("%s not found", "order"), the message is "order not found"; without
     * args the pattern is kept unformatted.
     */
    public ResourceNotFoundException(String pattern, Object... args) {
        super(format(pattern, args), HttpStatusCode.NOT_FOUND);
    }
}
