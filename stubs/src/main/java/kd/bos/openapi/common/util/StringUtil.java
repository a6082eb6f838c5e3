/*
 * Stand-in for the host platform: text helpers. isEmpty counts null and "" as empty; trim cuts
 * text to a maximum length (null stays null).
 */
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String trim(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }
}
