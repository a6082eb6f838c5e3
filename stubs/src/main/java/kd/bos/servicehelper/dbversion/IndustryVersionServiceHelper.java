/*
 * Stand-in for the host platform: the installed platform version, from the system property
 * "platform.version" (dotted, such as 5.0.1.2). When it is unset the version is null, which the
 * callers treat as unknown. The product and ISV arguments select nothing here.
 */
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        return new IndustryVersionInfo(System.getProperty("platform.version"));
    }
}
