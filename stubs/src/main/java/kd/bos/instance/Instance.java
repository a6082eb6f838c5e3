/*
 * Stand-in for the host platform: the id of this running instance, from the system property
 * "instance.id", else the JVM's name (process id @ host).
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    public static String getInstanceId() {
        String id = System.getProperty("instance.id");
        return id != null && !id.isEmpty() ? id : ManagementFactory.getRuntimeMXBean().getName();
    }
}
