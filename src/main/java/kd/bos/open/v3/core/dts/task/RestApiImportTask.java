/*
 * Supplies the file-based import with the RESTful API importer. Each size-limited file reader from
 * the inherited workImport is passed to RestApiImport.doImport along with this task and the shared
 * counters. The class also returns the localized start and error texts used in progress and
 * failure reports.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.RestApiImport;
import kd.bos.open.v3.core.dts.RestApiImportResponse;

public class RestApiImportTask extends AbstractImportTask<RestApiImportResponse> {

    private static final Log log = LogFactory.getLog(RestApiImportTask.class);

    @Override
    protected List<RestApiImportResponse> performImport(AbstractImportTask<RestApiImportResponse> task, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        // this is passed rather than task; when called from workImport, both refer to the same
        // instance.
        return RestApiImport.doImport(this,totalProcessed,currentTotalSize, reader, externInfo);
    }


    @Override
    protected String getStartMessage() {
        return ResManager.loadKDString("RESTful API开始导入...", "RestApiImportUtilTask_3", "bos-open-v3-core");
    }

    @Override
    protected String getErrMessage() {
        return ResManager.loadKDString("导入发生错误", "RestApiImportUtilTask_4", "bos-open-v3-core");
    }
}
