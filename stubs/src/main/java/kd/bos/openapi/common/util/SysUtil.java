/*
 * Stand-in for the host platform: whether this is a production environment, from the system
 * property "env.prod" (true/false, false when absent).
 */
package kd.bos.openapi.common.util;

public class SysUtil {

    public static boolean isProdEnv() {
        return Boolean.parseBoolean(System.getProperty("env.prod", "false"));
    }
}
