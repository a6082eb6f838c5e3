/*
 * Stand-in for the host platform: gives the Log for a class, named by the class's full name.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
