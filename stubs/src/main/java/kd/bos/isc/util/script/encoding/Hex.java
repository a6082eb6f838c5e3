/*
 * Stand-in for the host platform: isNumber tells whether text is one or more decimal digits and
 * nothing else.
 */
package kd.bos.isc.util.script.encoding;

public class Hex {

    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
