/*
 * Stand-in for the host platform: the outcome of importing one transferred record.
 */
package kd.bos.isc.service.dts.bean;

public enum ImportStatus {
    SUCCESS,
    FAILED,
    IGNORED
}
