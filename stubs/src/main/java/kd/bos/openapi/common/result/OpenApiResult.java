/*
 * Stand-in for the host platform: the result of a call to a v2 API: success with data, or failure
 * with an error code and message.
 */
package kd.bos.openapi.common.result;

public class OpenApiResult {

    private final boolean status;
    private final String errorCode;
    private final String message;
    private final Object data;

    private OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static OpenApiResult success(Object data) {
        return new OpenApiResult(true, null, null, data);
    }

    public static OpenApiResult fail(String errorCode, String message) {
        return new OpenApiResult(false, errorCode, message, null);
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
