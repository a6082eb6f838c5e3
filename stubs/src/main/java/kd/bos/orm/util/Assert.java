/* Stand-in for the host platform: argument checks that throw IllegalArgumentException with the given message. */
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
