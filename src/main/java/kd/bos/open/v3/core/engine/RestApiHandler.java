/*
 * Contract for running a matched API call from its URI, path variables, query parameters, parsed
 * body and headers, plus the form-id and bill license checks.
 */
package kd.bos.open.v3.core.engine;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;

public interface RestApiHandler {

    RestApiResponse<Object> handle(String requestUri, Map<String, Object> pathVariables, Map<String, Object> queryParams, Object body, Map<String, Object> headers);

    /**
     * 获取该会话的表单ID，用于执行单据的license检查
     */
    long getResourcePk();

    /**
     * 单据的license检查
     */
    void checkBillLicense();
}
