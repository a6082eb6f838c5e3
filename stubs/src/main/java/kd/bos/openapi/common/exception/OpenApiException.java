/*
 * Stand-in for the host platform: an error of the open API platform with its error code (an HTTP
 * status number or a name).
 */
package kd.bos.openapi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class OpenApiException extends KDException {

    private static final long serialVersionUID = 1L;

    public OpenApiException(String code, String message) {
        super(new ErrorCode(code), message);
    }

    public String getCode() {
        return getErrorCode().getCode();
    }
}
