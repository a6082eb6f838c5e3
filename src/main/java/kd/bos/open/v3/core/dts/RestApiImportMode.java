/*
 * Chooses how an import treats items that already exist: overwrite them or leave them as they are.
 */
package kd.bos.open.v3.core.dts;

public enum RestApiImportMode {
    /**
     * 强制覆盖
     */
    OVERWRITE,
    /**
     * 已存在时忽略
     */
    IGNORED;

    public static final String IMPORT_MODE = "IMPORT_MODE";

}
