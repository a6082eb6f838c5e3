/*
 * Stand-in for the host platform: the open API platform's data service. System parameters are Java
 * system properties of the same name (the caller's default when absent). The repeated-submission
 * and third-party-app permission checks are host decisions; this plain stand-in lets every call
 * pass them.
 */
package kd.bos.openapi.common.spi;

import java.util.Map;

public class OpenApiDataService {

    public String getSysParameter(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /** Passes: no request is taken for a repeated submission. */
    public void checkDuplicateSubmission(long apiId, Map<String, Object> head) {
    }

    /** Passes: every third-party app may call every API. */
    public void checkThirdAppPermission(long apiId, String thirdAppId) {
    }
}
