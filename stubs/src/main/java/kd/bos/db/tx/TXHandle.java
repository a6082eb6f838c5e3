/* Stand-in for the host platform: one transaction scope of TX; closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final boolean owner;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection connection, boolean owner, TXHandle outer) {
        this.connection = connection;
        this.owner = owner;
        this.outer = outer;
    }

    Connection getConnection() {
        return connection;
    }

    TXHandle getOuter() {
        return outer;
    }

    public void markRollback() {
        this.rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignore) {
                // already ended
            }
        }
    }
}
