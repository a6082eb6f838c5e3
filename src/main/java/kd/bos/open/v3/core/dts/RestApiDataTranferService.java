/*
 * Extends the shared data transfer service with three REST API import entry points. Each one
 * builds a new RestApiImportService over the same config and hands its arguments to the matching
 * doImport overload. The three cover a reader tracked by a RestApiImportTask, a list of JSON
 * strings, and a list of OpenApiDtsModel items tracked by an OpenDtsImportTask. The two
 * AtomicInteger counters are passed through untouched.
 */
package kd.bos.open.v3.core.dts;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.isc.service.dts.DataTranferService;
import kd.bos.open.v3.core.dts.task.OpenDtsImportTask;
import kd.bos.open.v3.core.dts.task.RestApiImportTask;

public class RestApiDataTranferService extends DataTranferService {

    /**
     * This is the same object given to the superclass, kept here with its concrete type so that
     * each import service is built from it.
     */
    private RestApiDataTranferServiceConfig cfg;

    /**
     * RestApiDtsUtil builds the shared instance through this protected constructor.
     */
    protected RestApiDataTranferService(RestApiDataTranferServiceConfig cfg) {
        super(cfg);
        this.cfg = cfg;
    }

    List<RestApiImportResponse> doImportRestApi(RestApiImportTask restApiImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        return new RestApiImportService(cfg).doImport(restApiImportTask, totalProcessed, currentTotalSize, reader, externInfo);
    }

    List<RestApiImportResponse> doImportRestApiByResourceCloud(List<String> jsonList, Map<String, Object> externInfo) throws IOException {
        return new RestApiImportService(cfg).doImport(jsonList, externInfo);
    }

    List<RestApiImportResponse> doImportRestApi(List<OpenApiDtsModel> dts, OpenDtsImportTask customImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Map<String, Object> externInfo) throws IOException {
        return new RestApiImportService(cfg).doImport(dts, customImportTask, totalProcessed, currentTotalSize, externInfo);
    }
}
