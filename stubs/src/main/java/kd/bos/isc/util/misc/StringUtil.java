/*
 * Stand-in for the host platform: text helpers. isEmpty counts null and blank text as empty; trim
 * cuts the text form of a value to a maximum length (null stays null); join puts the text forms of
 * the items between separators; getCascadeMessage joins the messages of an exception and its
 * causes; toString gives an exception's stack trace.
 */
package kd.bos.isc.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String trim(Object value, int maxLength) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    /**
     * The messages of the exception and each cause, in order, joined with " <- ". A cause whose
     * message repeats the one before it is left out; an exception without a message shows its class
     * name.
     */
    public static String getCascadeMessage(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = new HashSet<>();
        String last = null;
        for (Throwable e = t; e != null && seen.add(e); e = e.getCause()) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            if (msg.equals(last)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(msg);
            last = msg;
        }
        return sb.toString();
    }

    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
