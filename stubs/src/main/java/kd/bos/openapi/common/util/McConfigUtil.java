/*
 * Stand-in for the host platform: tenant settings of the configuration centre, read from the Java
 * system property of the same name (the caller's default when absent); one tenant's settings
 * serve every tenant.
 */
package kd.bos.openapi.common.util;

public class McConfigUtil {

    public static String getPropertyByCurrTenant(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
