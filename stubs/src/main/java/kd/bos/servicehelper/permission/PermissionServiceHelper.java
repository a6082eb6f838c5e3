/*
 * Stand-in for the host platform: permission checks. This plain stand-in allows everything: every
 * user has view permission on every entity of every app.
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return true;
    }
}
