/*
 * Stand-in for the host platform: transactions per thread over the one H2 database. requiresNew
 * opens a transaction on its own connection; required joins the current one or opens one.
 * getConnection hands out the current transaction's connection (whose close, commit and rollback
 * are left to the transaction) or, outside a transaction, a new auto-commit connection.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.JdbcSupport;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return begin(CURRENT.get());
    }

    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        if (current == null) {
            return begin(null);
        }
        TXHandle joined = new TXHandle(current.getConnection(), false, current);
        CURRENT.set(joined);
        return joined;
    }

    private static TXHandle begin(TXHandle outer) {
        Connection cn = JdbcSupport.openConnection();
        try {
            cn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle handle = new TXHandle(cn, true, outer);
        CURRENT.set(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        if (CURRENT.get() == handle) {
            if (handle.getOuter() == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(handle.getOuter());
            }
        }
    }

    /**
     * The route key and the read-only flag do not matter here: every route is the same database.
     */
    public static Connection getConnection(String routeKey, boolean readOnly) {
        TXHandle current = CURRENT.get();
        if (current == null) {
            return JdbcSupport.openConnection();
        }
        return shared(current.getConnection());
    }

    private static Connection shared(Connection target) {
        return (Connection) Proxy.newProxyInstance(TX.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "close":
                        case "commit":
                        case "rollback":
                        case "setAutoCommit":
                            return null;
                        case "isClosed":
                            return target.isClosed();
                        default:
                            try {
                                return method.invoke(target, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }
}
