/*
 * Builds a log for a REST API call and saves it, and a caller uses these helpers in three steps.
 * needRecordLog checks the log level, startRecordLog creates an ApiLog from the request before the
 * call, and endRecordLog completes that log with the response and end time, then saves it as a
 * data entity.
 */
package kd.bos.open.v3.core.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.ApiLog;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RestApiLogUtil {

    /**
     * 是否需要记录日志
     * @param logLevel OpenRestApi日志记录级别
     */
    public static boolean needRecordLog(String logLevel){
        // Any level other than exactly "none", including null, counts as recording.
        return !"none".equals(logLevel);
    }

    /**
     * 初始化API Log数据对象
     * @return ApiLog
     */
    public static ApiLog startRecordLog(AbstractRestApi restApi,
                                        String relativePath,
                                        Map<String, Object> path,
                                        Map<String, Object> query,
                                        Object body,
                                        Map<String, Object> head,
                                        String logLevel,
                                        long startTime) {
        // The log is created with its level and start time, then filled with the request
        // parameters, HTTP method, API object and path parameters.
        ApiLog log = new ApiLog(logLevel, startTime);

        log.setRequestParam(relativePath, query, body, head);
        log.setMethod(restApi.getHttpMethod());
        log.setRestApi(restApi);
        log.setPathParams(path);

        return log;
    }

    /**
     * 接口调用完成后对Log对象进行总结，然后转换为数据实体保存
     */
    public static void endRecordLog(ApiLog apiLog,
                                    RestApiResponse<Object> response,
                                    long endTime){
        // Nothing is completed or saved when either the log or the response is null.
        if (apiLog != null && response != null) {
            apiLog.end(response, endTime);
            DynamicObject log = apiLog.toDynamicObject();
            // The single converted entity is saved as a one-element array.
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
