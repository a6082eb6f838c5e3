/*
 * Stand-in for the host platform: kinds of database failure. wrap gives an unchecked exception
 * that names the failure and keeps the cause.
 */
package kd.bos.isc.util.err;

public enum DatabaseError {

    TRANS_COMMIT_FAILURE("transaction commit failed");

    private final String description;

    DatabaseError(String description) {
        this.description = description;
    }

    public RuntimeException wrap(Throwable cause) {
        return new RuntimeException(description + ": " + cause.getMessage(), cause);
    }
}
