/*
 * Runs a scheduled parse of uploaded DTS files and reports a one-line summary. execute reads
 * files, id and externInfo from the job parameters and hands them, with this task, to
 * RestApiPraseImp2. It then turns the returned OpenApiPraseResult into text under the key
 * buildPraseResult. The class keeps its own lastProgress and refreshProgress, using the same
 * never-backwards progress rule as AbstractImportTask, and resets progress when the run ends.
 */
package kd.bos.open.v3.core.dts.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.prase.OpenApiPraseResult;
import kd.bos.open.v3.core.dts.prase.RestApiPraseImp2;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

public class RestApiPraseTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RestApiPraseTask.class);
    
    // 进度控制
    private final AtomicInteger lastProgress = new AtomicInteger(0);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("Restful API开始解析...", "RestApiPraseTask1", "bos-open-v3-core"),null);
        HashMap<String, Object> result = new HashMap<>();
        try {
            List<Map<String, Object>> files = (List<Map<String, Object>>) params.get("files");
            // id must arrive as a String; a missing or non-numeric value throws, and the catch
            // below reports it.
            Long id = Long.parseLong((String) params.get("id"));
            Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
            OpenApiPraseResult prased = prase(files, id, externInfo);
            result.put("buildPraseResult", buildPraseResult(prased));
            feedbackCustomdata(result);
        } catch (Exception e) {
            log.info("执行异步解析Task失败:", e);
            // On failure the same keys as the import tasks are used, with responses set to null.
            result.put("responses", null);
            result.put("buildResult", ResManager.loadKDString("解析dts发生错误", "RestApiPraseTask2", "bos-open-v3-core"));
            result.put("buildFaild", "true");
            result.put("buildJobResultDesc", DataUtil.toString(e));
            feedbackCustomdata(result);
        } finally {
            resetProgress();
        }
    }


    /**
     * Returns only one message, chosen by precedence: illegal APIs first, then omitted files, then
     * the parse totals. For example, a result with 2 illegal APIs and some omitted files reports
     * only the illegal APIs.
     */
    private String buildPraseResult(OpenApiPraseResult parseResult) {
        if(parseResult.getIllegalApi()>0){
            return String.format(ResManager.loadKDString("存在非法API：%1$s 个，非法API原因是：%2$s","RestApiPraseTask6", "bos-open-v3-core"), parseResult.getIllegalApi(), parseResult.getIllegalApiReasons());
        }
        if(!CollectionUtil.isEmpty(parseResult.getOmittedFileNames())){
            return String.format(ResManager.loadKDString("忽略文件：%1$s个。忽略原因：文件类型为非主资源文件类型。忽略文件是：%2$s", "RestApiPraseTask12", "bos-open-v3-core"), parseResult.getOmittedFiles(), String.valueOf(parseResult.getOmittedFileNames()));
        }

        return String.format(ResManager.loadKDString("共解析API：%1$s个，主资源：%2$s个，引用资源：%3$s个。", "RestApiPraseTask4", "bos-open-v3-core"), parseResult.getTotalApi(), parseResult.getMainSeq(), parseResult.getRefSeq());
    }

    private OpenApiPraseResult prase(List<Map<String, Object>> files, Long id, Map<String, Object> externInfo) {
        RestApiPraseImp2 apiPraseImp = new RestApiPraseImp2(id);
        // Passing this gives the parser access to the task's public refreshProgress and listenStop
        // methods.
        return apiPraseImp.prase(this, files, id, externInfo);
    }


    private void resetProgress() {
        lastProgress.set(0);
    }

    /**
     * Same calculation as AbstractImportTask.refreshProgress. For example, with totalOuter 3,
     * totalInner 0, outerIndex 1 and innerIndex 1, outerStep and innerStep are both 33.3, so
     * progress is 33.
     */
    public void refreshProgress(int outerIndex, int totalOuter, int innerIndex, int totalInner) {
        double outerStep = totalOuter > 0 ? 100.0 / totalOuter : 100;
        double outerBaseProgress = (outerIndex - 1) * outerStep;

        double innerStep = totalInner > 0 ? outerStep / totalInner : outerStep;
        int progress = (int) Math.min(outerBaseProgress + innerIndex * innerStep, 100);

        // 确保进度永远不会倒退
        progress = Math.max(progress, lastProgress.get());
        lastProgress.set(progress);

        String formatDesc = String.format(ResManager.loadKDString("正在处理 %1$s/%2$s 资源， %3$s/%4$s 任务。","RestApiPraseTask3", "bos-open-v3-core"), outerIndex, totalOuter, innerIndex, totalInner);
        feedbackProgress(progress, formatDesc,null);
    }

    public void listenStop() {
        if (isStop()) {
            // stop() runs only when isStop() reports a stop request; both methods come from
            // AbstractTask.
            stop();
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
}
