/*
 * Stand-in for the host platform: operations of the platform's v2 operation APIs, each with its
 * operation key as stored in the API record's "operation" field.
 */
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
    QUERY("query"),
    SAVE("save");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
