/*
 * Stand-in for the host platform: the JDBC plumbing shared by DB, TX, DbUtil and the data layer.
 * Opens connections to the one H2 database named by the system property "db.url" (default an
 * in-memory database in H2's regular mode, which runs the project's raw SQL as written: "SELECT top n"
 * and a trailing ";" are accepted), binds parameters and reads rows with lower-case column labels.
 */
package kd.bos.db;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class JdbcSupport {

    private static final String DEFAULT_URL = "jdbc:h2:mem:openv3;DB_CLOSE_DELAY=-1";

    private JdbcSupport() {
    }

    private static String getUrl() {
        return System.getProperty("db.url", DEFAULT_URL);
    }

    public static Connection openConnection() {
        try {
            return DriverManager.getConnection(getUrl(), System.getProperty("db.user", "sa"),
                    System.getProperty("db.password", ""));
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open database " + getUrl() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Binds values in order. A value may be a SqlParameter (its type and value are used); a type
     * from the types list, when given, is used for the others.
     */
    public static void bind(PreparedStatement ps, List<?> values, List<Integer> types) throws SQLException {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            Integer type = types != null && i < types.size() ? types.get(i) : null;
            if (value instanceof SqlParameter) {
                type = ((SqlParameter) value).getDbType();
                value = ((SqlParameter) value).getValue();
            }
            bindOne(ps, i + 1, value, type);
        }
    }

    public static void bind(PreparedStatement ps, Object[] values) throws SQLException {
        bind(ps, values == null ? null : java.util.Arrays.asList(values), null);
    }

    private static void bindOne(PreparedStatement ps, int index, Object value, Integer type) throws SQLException {
        value = toJdbcValue(value);
        if (value == null) {
            ps.setNull(index, type == null ? Types.NULL : type);
        } else if (type == null) {
            ps.setObject(index, value);
        } else {
            ps.setObject(index, value, type);
        }
    }

    private static Object toJdbcValue(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** Reads all rows, each a map of lower-case column label to value. */
    public static List<Map<String, Object>> readAll(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] labels = labels(rs);
        while (rs.next()) {
            rows.add(readRow(rs, labels));
        }
        return rows;
    }

    private static String[] labels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] labels = new String[md.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        return labels;
    }

    private static Map<String, Object> readRow(ResultSet rs, String[] labels) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>(labels.length * 2);
        for (int i = 0; i < labels.length; i++) {
            row.put(labels[i], toJavaValue(rs.getObject(i + 1)));
        }
        return row;
    }

    public static Object toJavaValue(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            StringBuilder sb = new StringBuilder();
            try (Reader reader = clob.getCharacterStream()) {
                char[] buf = new char[4096];
                for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                    sb.append(buf, 0, n);
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            return sb.toString();
        }
        return value;
    }

    public static RuntimeException wrap(SQLException e, String sql) {
        return new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
    }
}
