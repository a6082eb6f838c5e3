/*
 * Stand-in for the host platform: the micro-service that runs a form operation on records given
 * as data ("data" for one record, "datas" for several) and answers with an API result map. Its
 * simple class name is the service name callers dispatch to.
 */
package kd.bos.mservice.webapi;

import java.util.Map;

public interface OperationWebApi {

    Map<String, Object> executeOperation(String formId, String opNumber, Map<String, Object> data);
}
