/*
 * Imports DTS content already stored in the database for one resource record, instead of reading
 * uploaded files. execute replaces the inherited file loop: it loads rows from the reference table
 * and the main table for the id in the job parameters, and turns each row into an OpenApiDtsModel.
 * It then passes the whole list, together with this task, to RestApiImport.doImport. The responses
 * are summarised with the ImportTask default methods under the same result keys as the file-based
 * task, and progress is reset when the run ends.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.OpenApiDtsModel;
import kd.bos.open.v3.core.dts.RestApiImport;
import kd.bos.open.v3.core.dts.RestApiImportMode;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;

public class OpenDtsImportTask<T extends ImportResponse> extends AbstractImportTask<T> {

    private static final Log log = LogFactory.getLog(OpenDtsImportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, getStartMessage(),null);
        List<T> importResponses = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        try {
            // The id parameter is cast to String and then bound as a BIGINT parameter in
            // getDtsModelByDb.
            Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
            String openFileResourceId = (String) params.get("id");
            List<OpenApiDtsModel> dtsList = new ArrayList<>();
            List<OpenApiDtsModel> tOpenDtsImpMrs = getDtsModelByDb(openFileResourceId, "t_open_dts_imp_mrs");
            List<OpenApiDtsModel> tOpenDtsImpRrs = getDtsModelByDb(openFileResourceId, "t_open_dts_imp_rrs");
            // Reference rows are added before main rows, so reference resources reach doImport
            // first.
            dtsList.addAll(tOpenDtsImpRrs);
            dtsList.addAll(tOpenDtsImpMrs);
            // The staged rows of the job are one resource: outer step 1 of 1, the rows its inner steps.
            AtomicInteger currentTotalSize = new AtomicInteger(1);
            // Starts at 1 and, like currentTotalSize, is shared with doImport for the whole list
            // rather than per file.
            AtomicInteger totalProcessed = new AtomicInteger(0);
            totalProcessed.incrementAndGet();
            // With no rows the method returns before feedbackCustomdata, so only the empty
            // responses entry is placed in a map that is not sent; the finally block still resets
            // progress.
            if (CollectionUtil.isEmpty(dtsList)) {
                result.put("responses", JacksonUtil.writeValueAsString(importResponses));
                return;
            }
            // The unchecked cast treats the responses from doImport as T.
            importResponses = (List<T>) (List<?>) RestApiImport.doImport(dtsList,this, totalProcessed, currentTotalSize, externInfo);
            // 构建结果描述
            result.put("responses", JacksonUtil.writeValueAsString(importResponses));
            result.put("buildResult", buildResult(importResponses));
            result.put("buildJobResultDesc", buildJobResultDesc(importResponses, 5242880));
            result.put("buildErrorDesc", buildErrorDesc(importResponses, 5242880));
            feedbackCustomdata(result);

        } catch (Exception e) {
            log.error("AbstractImportTask导入任务执行失败", e);
            // On failure, buildFaild flags the failed run and buildJobResultDesc carries the
            // exception text.
            result.put("buildResult", getErrMessage());
            result.put("buildFaild", "true");
            result.put("buildJobResultDesc", DataUtil.toString(e));
            feedbackCustomdata(result);
        } finally {
            resetProgress();
        }
    }

    /**
     * Reads the rows of table whose FID equals the resource id, in FSEQ order, over a basedata
     * connection that is always closed afterwards. A row is skipped when FCONTENT is null or
     * FOPERATION is empty. "UPDATE" maps to OVERWRITE and any other operation maps to IGNORED.
     * Rows from t_open_dts_imp_mrs are main resources; rows from any other table are marked as
     * references.
     */
    private static List<OpenApiDtsModel> getDtsModelByDb(String openFileResourceId, String table) {
       List<OpenApiDtsModel> dtsList = new ArrayList<>();
            // table is joined into the SQL text; only the id is bound as a parameter.
            String sql = "SELECT FENTRYID,FCONTENT,FOPERATION FROM " + table + " WHERE FID = ? ORDER BY FSEQ ASC";
            Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
            try {
                List<DataRow> data = DbUtil.executeList(cn, sql, Collections.singletonList(openFileResourceId), Collections.singletonList(Types.BIGINT));
                if (CollectionUtil.isEmpty(data)) {
                    return dtsList;
                }
                data.forEach(dataRow -> {
                    OpenApiDtsModel dtsModel = new OpenApiDtsModel();
                    if (null == dataRow.get("fcontent")) {
                        // A return inside forEach skips only this row.
                        return;
                    }
                    String dts = (String) dataRow.get("fcontent");
                    dtsModel.setDts(dts);
                    String foperation = (String) dataRow.get("foperation");
                    if (StringUtil.isEmpty(foperation)) {
                        return;
                    }
                    String fentryid = String.valueOf((Long) dataRow.get("fentryid"));
                    dtsModel.setEntryId(fentryid);
                    RestApiImportMode apiImportMode = foperation.equals("UPDATE") ? RestApiImportMode.OVERWRITE : RestApiImportMode.IGNORED;
                    dtsModel.setModel(apiImportMode);
                    dtsModel.setRef(!table.equals("t_open_dts_imp_mrs"));
                    dtsList.add(dtsModel);
                });
            } finally {
                DbUtil.close(cn);
            }
            return dtsList;
    }

    @Override
    protected List<T> performImport(AbstractImportTask<T> task, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        return null;
    }

    @Override
    protected String getStartMessage() {
        return ResManager.loadKDString("API开始导入...", "RestApiImportUtilTask_7", "bos-open-v3-core");
    }

    @Override
    protected String getErrMessage() {
        return ResManager.loadKDString("导入发生错误", "RestApiImportUtilTask_4", "bos-open-v3-core");
    }
}
