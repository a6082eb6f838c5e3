/*
 * Stand-in for the host platform: service types of the platform's v2 APIs. A v2 API record
 * (openapi_apilist) stores the type as its position (ordinal) in the field "apiservicetype":
 * 2 is a Java custom service and 3 a script service (the numbers RestApiParser reads), 0 an
 * operation service on a business object, 1 a custom servlet.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    OPERATION,
    CUSTSERVLET,
    CUSTOM,
    SCRIPT
}
