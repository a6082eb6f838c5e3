/*
 * Stand-in for the host platform: parameter types of the platform's v2 APIs, each with the type
 * name that a v2 parameter record stores ("paramtype"); names are matched without regard to case.
 */
package kd.bos.openapi.common.constant;

public enum DataType {
    STRING("String"),
    INTEGER("Integer"),
    BYTE("Byte"),
    LONG("Long"),
    DECIMAL("BigDecimal"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    DATE_TIME("DateTime"),
    ARRAY_STRING("String[]"),
    ARRAY_INTEGER("Integer[]"),
    ARRAY_LONG("Long[]"),
    ARRAY_DATE("Date[]"),
    ENTRIES("Entries"),
    ANY("Any");

    private final String type;

    DataType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
