/*
 * Stand-in for the host platform: a setting of a tenant. All tenants share the Java system
 * properties here, so the value is the system property of that key, or null when it is unset.
 */
package kd.bos.login.utils;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
