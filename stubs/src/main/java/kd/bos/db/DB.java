/*
 * Stand-in for the host platform: runs the given SQL as it is on the one H2 database (see
 * JdbcSupport), inside the current TX transaction when there is one. Parameters may be plain values
 * or SqlParameter. createTables builds the schema at start (see DBSchema).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.splittingread.RW;
import kd.bos.db.tx.TX;

public class DB {

    private static final RW RW_INSTANCE = new RW();

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection cn = TX.getConnection(route.getRouteKey(), false);
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        } finally {
            close(cn);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection cn = TX.getConnection(route.getRouteKey(), false);
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                JdbcSupport.bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        } finally {
            close(cn);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    private static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection cn = TX.getConnection(route.getRouteKey(), true);
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            close(cn);
        }
    }

    /** The rows are read at once; the algo key only names the query. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> new DataSet(JdbcSupport.readAll(rs)));
    }

    /** Read/write splitting: every read goes to the one database, so the context only marks the scope. */
    public static RW rw() {
        return RW_INSTANCE;
    }

    /** Creates the tables of every entity metadata file and of the project's SQL file. */
    public static void createTables() {
        DBSchema.createAll();
    }

    private static void close(Connection cn) {
        try {
            cn.close();
        } catch (SQLException ignore) {
            // nothing left to release
        }
    }
}
