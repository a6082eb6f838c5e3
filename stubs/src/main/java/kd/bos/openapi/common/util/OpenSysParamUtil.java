/*
 * Stand-in for the host platform: the open API platform's system parameters. Whether a tenant may
 * extend standard APIs comes from the system property "openapi.enableExtensions" (true/false,
 * false when absent), the same for every tenant.
 */
package kd.bos.openapi.common.util;

public class OpenSysParamUtil {

    public static boolean supportOpenApiEnableExtensions(String tenantId) {
        return Boolean.parseBoolean(System.getProperty("openapi.enableExtensions", "false"));
    }
}
