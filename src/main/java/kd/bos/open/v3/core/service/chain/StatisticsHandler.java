/*
 * Wraps another handler, times the call and counts it in the call statistics; when the API's log
 * level asks for it, the call log is started before the call and completed and saved after it.
 */
package kd.bos.open.v3.core.service.chain;

import java.util.Map;

import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.ApiLog;
import kd.bos.open.v3.core.service.statistics.StatisticsUtil;
import kd.bos.open.v3.core.util.RestApiLogUtil;

public class StatisticsHandler implements ApiInvocationHandler {
    private ApiInvocationHandler apiInvocationHandler;

    public StatisticsHandler(ApiInvocationHandler apiInvocationHandler) {
        this.apiInvocationHandler = apiInvocationHandler;
    }

    @Override
    public RestApiResponse<Object> execute(AbstractRestApi restApi, String relativePath, Map<String, Object> path,
                                           Map<String, Object> query, Object body, Map<String, Object> head) {
        long startTime = System.currentTimeMillis();
        String logLevel = restApi.getLogLevel();
        ApiLog apiLog = RestApiLogUtil.needRecordLog(logLevel)
                ? RestApiLogUtil.startRecordLog(restApi, relativePath, path, query, body, head, logLevel, startTime)
                : null;
        RestApiResponse<Object> response = apiInvocationHandler.execute(restApi, relativePath, path, query, body, head);
        long endTime = System.currentTimeMillis();
        StatisticsUtil.record(restApi, response, startTime, endTime);
        RestApiLogUtil.endRecordLog(apiLog, response, endTime);
        return response;
    }
}
