/*
 * Stand-in for the host platform: runs SQL as it is on a given JDBC connection, binding values with
 * their java.sql.Types codes, and closes connections and readers. Rows come back as DataRow.
 */
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.db.JdbcSupport;
import kd.bos.isc.util.io.ListAsReader;
import kd.bos.isc.util.io.ObjectReader;

public class DbUtil {

    public static Object executeScalar(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params, types);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? JdbcSupport.toJavaValue(rs.getObject(1)) : null;
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params, types);
            try (ResultSet rs = ps.executeQuery()) {
                List<DataRow> rows = new ArrayList<>();
                for (Map<String, Object> row : JdbcSupport.readAll(rs)) {
                    rows.add(new DataRow(row));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }

    /** The rows are read at once; the reader hands them out one by one. */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> params, List<Integer> types) {
        return new ListAsReader<>(executeList(cn, sql, params, types));
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }

    public static int[] executeBatch(Connection cn, String sql, List<List<Object>> paramsList, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (List<Object> params : paramsList) {
                JdbcSupport.bind(ps, params, types);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }

    public static void close(Connection cn) {
        close(cn, true);
    }

    /** Ends a connection's own transaction (commit, or rollback when commit is false) and closes it. */
    public static void close(Connection cn, boolean commit) {
        if (cn == null) {
            return;
        }
        try {
            if (!cn.isClosed() && !cn.getAutoCommit()) {
                if (commit) {
                    cn.commit();
                } else {
                    cn.rollback();
                }
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, "commit");
        } finally {
            try {
                cn.close();
            } catch (SQLException ignore) {
                // already closed
            }
        }
    }

    public static void close(ObjectReader<?> reader) {
        if (reader != null) {
            reader.close();
        }
    }

    /** Estimated size in bytes of a value made of maps, collections, arrays, strings and scalars. */
    public static long getObjectSize(Object value) {
        if (value == null) {
            return 4;
        }
        if (value instanceof CharSequence) {
            return 40 + 2L * ((CharSequence) value).length();
        }
        if (value instanceof Map) {
            long size = 48;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                size += 32 + getObjectSize(e.getKey()) + getObjectSize(e.getValue());
            }
            return size;
        }
        if (value instanceof Collection) {
            long size = 40;
            for (Object item : (Collection<?>) value) {
                size += 8 + getObjectSize(item);
            }
            return size;
        }
        if (value instanceof Object[]) {
            long size = 16;
            for (Object item : (Object[]) value) {
                size += 8 + getObjectSize(item);
            }
            return size;
        }
        if (value instanceof byte[]) {
            return 16 + ((byte[]) value).length;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character
                || value instanceof java.util.Date || value instanceof java.time.temporal.Temporal) {
            return 24;
        }
        return 40 + 2L * String.valueOf(value).length();
    }
}
