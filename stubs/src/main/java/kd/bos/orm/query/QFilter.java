/*
 * Stand-in for the host platform: a query condition on entity properties. A condition is
 * "property operator value" (operators =, !=, <>, >, >=, <, <=, like, not like, in, not in,
 * is null, is not null; property paths such as "app.number" or "entry.qty"), joined with and/or
 * (left to right, each call groups what was there before), or a condition text with "?"
 * placeholders made by QFilter.of. The ORM stand-in evaluates it in Java over loaded records:
 * test() is given a resolver from property path to value. Values compare as numbers when both
 * sides read as numbers, as times when one side is a date, otherwise as text; a reference compares
 * by its id and a multi-language text by its current text. A condition on null is false, as in SQL.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Node node;

    public QFilter(String property, String cp, Object value) {
        this.node = new Leaf(property, normalizeCp(cp), value);
    }

    private QFilter(Node node) {
        this.node = node;
    }

    /** A filter from a condition text whose "?" placeholders take the params in order. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(new Parser(expression, params == null ? new Object[0] : params).parse());
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            node = new Junction(true, node, filter.node);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            node = new Junction(false, node, filter.node);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property of a single condition; null for a joined or parsed filter. */
    public String getProperty() {
        return node instanceof Leaf ? ((Leaf) node).property : null;
    }

    /** The operator of a single condition; null for a joined or parsed filter. */
    public String getCP() {
        return node instanceof Leaf ? ((Leaf) node).cp : null;
    }

    /** The value of a single condition; null for a joined or parsed filter. */
    public Object getValue() {
        return node instanceof Leaf ? ((Leaf) node).value : null;
    }

    /** Every property path the filter reads. */
    public Set<String> getPropertyPaths() {
        Set<String> paths = new LinkedHashSet<>();
        node.collect(paths);
        return paths;
    }

    /** Evaluates the filter; the resolver gives the value of a property path of the record at hand. */
    public boolean test(Function<String, Object> resolver) {
        return node.test(resolver);
    }

    @Override
    public String toString() {
        return node.toString();
    }

    // ------------------------------------------------------------------ tree

    private abstract static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        abstract boolean test(Function<String, Object> resolver);

        abstract void collect(Set<String> paths);
    }

    private static final class Junction extends Node {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final Node left;
        private final Node right;

        Junction(boolean and, Node left, Node right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        boolean test(Function<String, Object> resolver) {
            return and ? left.test(resolver) && right.test(resolver) : left.test(resolver) || right.test(resolver);
        }

        @Override
        void collect(Set<String> paths) {
            left.collect(paths);
            right.collect(paths);
        }

        @Override
        public String toString() {
            return "(" + left + (and ? " AND " : " OR ") + right + ")";
        }
    }

    private static final class Not extends Node {
        private static final long serialVersionUID = 1L;
        private final Node inner;

        Not(Node inner) {
            this.inner = inner;
        }

        @Override
        boolean test(Function<String, Object> resolver) {
            // This negates the Java result, so a condition that was false only because its value
            // is null becomes true under NOT. In SQL, NOT of a comparison with NULL is still
            // unknown and the row is dropped.
            return !inner.test(resolver);
        }

        @Override
        void collect(Set<String> paths) {
            inner.collect(paths);
        }

        @Override
        public String toString() {
            return "NOT (" + inner + ")";
        }
    }

    private static final class Leaf extends Node {
        private static final long serialVersionUID = 1L;
        private final String property;
        private final String cp;
        private final Object value;

        Leaf(String property, String cp, Object value) {
            this.property = property == null ? null : property.trim();
            this.cp = cp;
            this.value = value;
        }

        @Override
        void collect(Set<String> paths) {
            paths.add(property);
        }

        @Override
        boolean test(Function<String, Object> resolver) {
            Object left = plain(resolver.apply(property));
            switch (cp) {
                case "is null":
                    return isNull(left);
                case "is not null":
                    return !isNull(left);
                case "in":
                    return left != null && inList(left, value);
                case "not in":
                    return left != null && !inList(left, value);
                case "like":
                    return left != null && value != null && like(left, value);
                case "not like":
                    return left != null && value != null && !like(left, value);
                default:
                    break;
            }
            Object right = plain(value);
            if (left == null || right == null) {
                return false;
            }
            int c = compare(left, right);
            switch (cp) {
                case "=":
                    return c == 0;
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                default:
                    throw new IllegalArgumentException("unsupported filter operator: " + cp);
            }
        }

        @Override
        public String toString() {
            if ("is null".equals(cp) || "is not null".equals(cp)) {
                return property + " " + cp;
            }
            if ("in".equals(cp) || "not in".equals(cp)) {
                StringBuilder sb = new StringBuilder();
                for (Object v : values(value)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(literal(v));
                }
                return property + " " + cp + " (" + sb + ")";
            }
            return property + " " + cp + " " + literal(value);
        }
    }

    // ------------------------------------------------------------------ values

    private static String normalizeCp(String cp) {
        if (cp == null) {
            throw new IllegalArgumentException("filter operator is null");
        }
        String c = cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        switch (c) {
            case "<>":
                return "!=";
            case "==":
                return "=";
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return c;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    private static boolean inList(Object left, Object list) {
        for (Object v : values(list)) {
            Object right = plain(v);
            if (right != null && compare(left, right) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object pattern) {
        String p = plain(pattern).toString();
        StringBuilder regex = new StringBuilder();
        for (char ch : p.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(left)).matches();
    }

    private static String text(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v.toString();
    }

    static int compare(Object left, Object right) {
        Date dl = toDate(left, right);
        Date dr = toDate(right, left);
        if (dl != null && dr != null) {
            return Long.compare(dl.getTime(), dr.getTime());
        }
        BigDecimal nl = toNumber(left);
        BigDecimal nr = toNumber(right);
        if (nl != null && nr != null) {
            return nl.compareTo(nr);
        }
        return text(left).compareTo(text(right));
    }

    private static Date toDate(Object v, Object other) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        boolean otherIsDate = other instanceof Date || other instanceof LocalDateTime || other instanceof LocalDate;
        if (otherIsDate && v instanceof CharSequence) {
            String s = v.toString().trim().replace('T', ' ');
            try {
                return s.length() == 10 ? Timestamp.valueOf(s + " 00:00:00") : Timestamp.valueOf(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (otherIsDate && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof CharSequence) {
            String s = v.toString().trim();
            if ("true".equalsIgnoreCase(s)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return BigDecimal.ZERO;
            }
            if (!s.isEmpty() && s.matches("[-+]?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ------------------------------------------------------------------ QFilter.of

    /** Parses "a = ? AND (b.c in (?, ?) OR d is null)" with literals, NOT and brackets. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (Character.isWhitespace(ch)) {
                    i++;
                } else if (ch == '(' || ch == ')' || ch == ',' || ch == '?') {
                    tokens.add(String.valueOf(ch));
                    i++;
                } else if (ch == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < s.length()) {
                        char c = s.charAt(i);
                        if (c == '\'') {
                            if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(c);
                        i++;
                    }
                    tokens.add(sb.toString());
                } else if (ch == '=' || ch == '!' || ch == '<' || ch == '>') {
                    int j = i + 1;
                    if (j < s.length() && (s.charAt(j) == '=' || (ch == '<' && s.charAt(j) == '>'))) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=,!<>?'".indexOf(s.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        Node parse() {
            Node n = or();
            if (pos < tokens.size()) {
                throw error("unexpected '" + tokens.get(pos) + "'");
            }
            return n;
        }

        private Node or() {
            Node n = and();
            while (accept("or")) {
                n = new Junction(false, n, and());
            }
            return n;
        }

        private Node and() {
            Node n = factor();
            while (accept("and")) {
                n = new Junction(true, n, factor());
            }
            return n;
        }

        private Node factor() {
            if (accept("not")) {
                return new Not(factor());
            }
            if (accept("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            return predicate();
        }

        private Node predicate() {
            String property = next();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return new Leaf(property, not ? "is not null" : "is null", null);
            }
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                List<Object> list = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        Object v = operand();
                        if (v instanceof Collection) {
                            list.addAll((Collection<?>) v);
                        } else {
                            list.add(v);
                        }
                    } while (accept(","));
                    expect(")");
                }
                return new Leaf(property, not ? "not in" : "in", list);
            }
            if (accept("like")) {
                return new Leaf(property, not ? "not like" : "like", operand());
            }
            if (not) {
                throw error("expected IN or LIKE after NOT");
            }
            String cp = next();
            return new Leaf(property, normalizeCp(cp), operand());
        }

        private Object operand() {
            String t = next();
            if ("?".equals(t)) {
                if (param >= params.length) {
                    throw error("too few parameters");
                }
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            try {
                return new BigDecimal(t);
            } catch (NumberFormatException e) {
                return t;
            }
        }

        private boolean accept(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw error("expected '" + word + "'");
            }
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw error("unexpected end");
            }
            return tokens.get(pos++);
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad filter expression (" + what + "): " + String.join(" ", tokens));
        }
    }
}
