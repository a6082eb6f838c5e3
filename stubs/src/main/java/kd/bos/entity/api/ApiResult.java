/* Stand-in for the host platform: the result of a web API call: success flag, error code, message and data. */
package kd.bos.entity.api;

import java.util.Map;

public class ApiResult {

    private boolean success;

    private String errorCode;

    private String message;

    private Object data;

    /** Reads the keys success, errorCode, message and data; a null map gives an empty failed result. */
    public static ApiResult fromMap(Map<String, Object> map) {
        ApiResult r = new ApiResult();
        if (map != null) {
            Object success = map.get("success");
            r.success = Boolean.TRUE.equals(success) || "true".equals(String.valueOf(success));
            r.errorCode = map.get("errorCode") == null ? null : map.get("errorCode").toString();
            r.message = map.get("message") == null ? null : map.get("message").toString();
            r.data = map.get("data");
        }
        return r;
    }
}
