/*
 * Static facade over the three import paths of the shared RestApiDataTranferService. The paths
 * take a reader tracked by a RestApiImportTask, a list of JSON strings, or a list of
 * OpenApiDtsModel items tracked by an OpenDtsImportTask. Each method forwards its arguments
 * unchanged and returns the service's response list as it is.
 */
package kd.bos.open.v3.core.dts;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.open.v3.core.dts.task.OpenDtsImportTask;
import kd.bos.open.v3.core.dts.task.RestApiImportTask;

public class RestApiImport {

    public static List<RestApiImportResponse> doImport(RestApiImportTask restApiImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        return RestApiDtsUtil.INSTANCE.doImportRestApi(restApiImportTask, totalProcessed, currentTotalSize,reader, externInfo);
    }

    /**
     * The JSON-list path goes to the service's resource-cloud method and takes no task or progress
     * counters.
     */
    public static List<RestApiImportResponse>  doImport(List<String> jsonList, Map<String, Object> externInfo) throws IOException {
        return RestApiDtsUtil.INSTANCE.doImportRestApiByResourceCloud(jsonList, externInfo);
    }

    public static List<RestApiImportResponse> doImport(List<OpenApiDtsModel> dtsList, OpenDtsImportTask customImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Map<String, Object> externInfo) throws IOException {
        return RestApiDtsUtil.INSTANCE.doImportRestApi(dtsList, customImportTask, totalProcessed, currentTotalSize, externInfo);
    }
}
