/*
 * Stand-in for the host platform: the text check the code uses.
 */
package kd.bos.util;

public class StringUtils {

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
