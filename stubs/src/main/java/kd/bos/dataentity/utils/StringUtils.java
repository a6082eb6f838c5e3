/*
 * Stand-in for the host platform: the text checks the code uses.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True for null, empty and whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * The text after the first occurrence of the separator: null for null, "" when the separator
     * is absent or null.
     */
    public static String substringAfter(String s, String separator) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        if (separator == null) {
            return "";
        }
        int at = s.indexOf(separator);
        return at < 0 ? "" : s.substring(at + separator.length());
    }
}
