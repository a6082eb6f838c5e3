/*
 * Stand-in for the host platform: constants shared by the open API platform's classes.
 */
package kd.bos.openapi.common.constant;

public interface ApiConstant {
}
