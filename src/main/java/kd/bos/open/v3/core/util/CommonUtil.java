/*
 * Turns API filter requests into query operators and operands, and adds small string and emptiness
 * helpers. parseCompareType maps an API comparison name to a SQL-style operator, and
 * parseCompareValue reshapes the operand for the same name, so callers use the two together:
 * STARTS_WITH with abc becomes like with abc%.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;

public class CommonUtil {

    private static final String COMPARE_NOT_LIKE = "not like";
    private static final String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";
    private static final String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";
    private static final String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";
    private static final String COMPARE_ENDS_WITH = "ENDS_WITH";
    private static final String COMPARE_CONTAINS = "CONTAINS";
    private static final String COMPARE_STARTS_WITH = "STARTS_WITH";
    private static final String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";
    private static final String COMPARE_IS_NULL = "IS_NULL";

    private static final String TYPE_DOUBLE = "double";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_STRING = "string";

    /**
     * Matching is case-sensitive here, "<>" becomes "!=", and any unknown name passes through
     * unchanged; a null compare throws NullPointerException.
     */
    public static String parseCompareType(String compare) {
        switch (compare) {
            case COMPARE_IS_NULL:
                return "is null";
            case COMPARE_IS_NOT_NULL:
                return "is not null";
            case "<>": return "!=";
            case COMPARE_STARTS_WITH:
            case COMPARE_CONTAINS:
            case COMPARE_ENDS_WITH:
                return "like";
            case COMPARE_NOT_STARTS_WITH:
            case COMPARE_NOT_CONTAINS:
            case COMPARE_NOT_ENDS_WITH:
                return COMPARE_NOT_LIKE;
            default: return compare;
        }
    }

    /**
     * Upper-cases the name with Locale.ENGLISH first, so "contains" with x gives %x%; IN and NOT
     * IN operands go through parseArray, and the null checks take no operand.
     */
    public static Object parseCompareValue(String compare, Object value) {
        switch (compare.toUpperCase(Locale.ENGLISH)) {
            case COMPARE_STARTS_WITH:
            case COMPARE_NOT_STARTS_WITH:
                return value + "%";
            case COMPARE_CONTAINS:
            case COMPARE_NOT_CONTAINS:
                return "%" + value + "%";
            case COMPARE_ENDS_WITH:
            case COMPARE_NOT_ENDS_WITH:
                return "%" + value;
            case "IN":
            case "NOT IN":
                return parseArray(value);
            case "IS_NULL":
            case "IS_NOT_NULL":
                return null;
            default: return value;
        }
    }

    /**
     * A List is kept as is. Text shaped like "[a, b ,c]" is split on commas into trimmed strings
     * [a, b, c], so numbers come back as strings; anything else becomes a one-element list.
     */
    private static Object parseArray(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            return value;
        }
        String s = value.toString();
        if (s == null) {
            return null;
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            return arrayToList(s.substring(s.indexOf('[') + 1, s.lastIndexOf(']')).split(","), true);
        }
        return Collections.singletonList(value);
    }

    /**
     * Without trim, the result is a fixed-size view of the array. With trim, pieces that
     * StringUtil.isEmpty reports empty are dropped and the rest are trimmed.
     */
    public static List<String> arrayToList(String[] array, boolean trim) {
        if (!trim) {
            return Arrays.asList(array);
        }
        List<String> list = new ArrayList<>(array.length);
        for (String s : array) {
            if (!StringUtil.isEmpty(s)) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * Repeats str count times with separator in between, e.g. join(3, "?", ",") gives "?,?,?"; a
     * count of zero or less gives "".
     */
    public static String join(int count, String str, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
            if (i != (count - 1)) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String getEntityName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
    }

    /**
     * Empty means null, a String for which D.s gives null, or a Number whose D.l value is 0. Every
     * other type, including an empty collection, counts as non-empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return D.s(value) == null;
        }
        if (value instanceof Number) {
            return D.l(value) == 0;
        }
        return false;
    }

    /**
     * Accepts only ASCII letters, digits and underscore; non-ASCII letters return false.
     */
    public static boolean matches(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
    }

}
