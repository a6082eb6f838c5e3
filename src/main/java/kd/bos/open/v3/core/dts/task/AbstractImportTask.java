/*
 * Runs a scheduled import over files held in the temporary file cache and reports the outcome
 * through the scheduler's feedback calls. execute reads total, fileUrls, fileNames and externInfo
 * from the job parameters. workImport then opens each cached file in order, and importDts wraps it
 * in a size-limited reader before handing it to the subclass's performImport. The responses of all
 * files are gathered into one list, which the ImportTask default methods turn into summary texts.
 * lastProgress is shared by refreshProgress and resetProgress, so reported progress never goes
 * back within a run.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractImportTask<T extends ImportResponse> extends AbstractTask implements ImportTask<T> {

    private static final Log log = LogFactory.getLog(AbstractImportTask.class);

    // 进度控制（原子变量）
    protected final AtomicInteger lastProgress = new AtomicInteger(0);

    // ================= 模板方法（子类必须实现） =================

    /**
     * 执行导入的核心实现
     */
    protected abstract List<T> performImport(AbstractImportTask<T> task, AtomicInteger totalProcessed,
                                             AtomicInteger currentTotalSize, Reader reader,
                                             Map<String, Object> externInfo) throws IOException;

    /**
     * 获取开始提示消息
     */
    protected abstract String getStartMessage();

    /**
     * 获取错误提示消息
     */
    protected abstract String getErrMessage();


    // ================= 定时任务执行方法 =================

    /**
     * 定时任务入口
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, getStartMessage(),null);
        List<T> importResponses = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        try {
            // String.valueOf turns a missing total into the text "null", so parseInt throws
            // NumberFormatException, which the catch below reports as a failed job.
            int total = Integer.parseInt(String.valueOf(params.get("total")));
            List<String> fileUrls = (List<String>) params.get("fileUrls");
            List<String> fileNames = (List<String>) params.get("fileNames");
            Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");

            // A failure in any file ends the whole run here; responses already gathered from
            // earlier files are dropped and only the error is reported.
            importResponses = workImport(total, fileUrls, fileNames, externInfo);

            // 构建结果描述
            result.put("responses", JacksonUtil.writeValueAsString(importResponses));
            result.put("buildResult", buildResult(importResponses));
            // 5242880 (5 * 1024 * 1024) caps the length in characters of each description text.
            result.put("buildJobResultDesc", buildJobResultDesc(importResponses, 5242880));
            result.put("buildErrorDesc", buildErrorDesc(importResponses, 5242880));
            feedbackCustomdata(result);

        } catch (Exception e) {
            log.error("AbstractImportTask导入任务执行失败", e);
            result.put("buildResult", getErrMessage());
            result.put("buildFaild", "true");
            result.put("buildJobResultDesc", DataUtil.toString(e));
            feedbackCustomdata(result);
        } finally {
            // Runs after success and failure alike, so a reused task instance starts its next run
            // at 0%.
            resetProgress();
        }
    }

    // ================= 核心流程 =================

    /**
     * 工作导入核心方法
     */
    private List<T> workImport(int total, List<String> fileUrls, List<String> fileNames,
                               Map<String, Object> externInfo) throws Exception {
        List<T> result = new ArrayList<>();
        // Seeded with the file count and passed to every performImport call, so all files share
        // one counter instance.
        AtomicInteger currentTotalSize = new AtomicInteger(total);

        // fileNames and fileUrls are read at the same position, so both lists must hold at least
        // total entries; with total 0 the loop is skipped and an empty list is returned.
        for (int i = 0; i < total; i++) {
            String fileName = fileNames.get(i);
            // Checked once before each file is opened.
            listenStop();

            String url = fileUrls.get(i);
            // A fresh counter for each file, which reads the file's 1-based position when
            // performImport receives it.
            AtomicInteger totalProcessed = new AtomicInteger(i);
            totalProcessed.incrementAndGet();
            try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                List<T> importResponses = importDts(this, totalProcessed, currentTotalSize, inputStream, externInfo);
                result.addAll(importResponses);
            } catch (Exception ex) {
                log.error("AbstractImportTask导入过程失败：" + fileName, ex);
                // Rethrown with the file name in front so the job result shows which file failed;
                // the remaining files are not imported.
                throw new Exception(fileName + " " + DataUtil.s(ex.getMessage()));
            }
        }
        return result;
    }

    private List<T> importDts(AbstractImportTask<T> task, AtomicInteger totalProcessed,
                              AtomicInteger currentTotalSize, InputStream inputStream,
                              Map<String, Object> externInfo) throws IOException {
        // The cached stream is wrapped with a limit of 20 * 1024 * 1024 bytes before it is
        // decoded.
        SizeLimitedInputStream limitedInputStream = new SizeLimitedInputStream(inputStream, 20 * 1024 * 1024L);
        // The JSON file is decoded as UTF-8; the reader is closed as soon as performImport returns.
        try (Reader reader = new InputStreamReader(limitedInputStream, StandardCharsets.UTF_8)) {
            return performImport(task, totalProcessed, currentTotalSize, reader, externInfo);
        }
    }

    // ================= 进度与状态控制 =================

    /**
     * 进度重置
     */
    protected void resetProgress() {
        lastProgress.set(0);
    }


    /**
     * Maps a position in a two-level loop to 0-100: each outer item gets 100/totalOuter percent,
     * and each inner item gets an equal share of that. For outerIndex 2, totalOuter 4, innerIndex
     * 3, totalInner 5: outerStep 25, base 25, innerStep 5, progress 40. outerIndex is expected to
     * be 1-based, since the base is (outerIndex - 1) * outerStep. A total of 0 or less treats its
     * level as one whole step.
     */
    public void refreshProgress(int outerIndex, int totalOuter, int innerIndex, int totalInner) {
        double outerStep = totalOuter > 0 ? 100.0 / totalOuter : 100;
        double outerBaseProgress = (outerIndex - 1) * outerStep;
        double innerStep = totalInner > 0 ? outerStep / totalInner : outerStep;
        int progress = (int) Math.min(outerBaseProgress + innerIndex * innerStep, 100);

        // 确保进度不倒退
        progress = Math.max(progress, lastProgress.get());
        lastProgress.set(progress);

        String formatDesc = String.format(ResManager.loadKDString("正在处理 %1$s/%2$s 资源， %3$s/%4$s 任务。", "RestApiImportUtilTask_6", "bos-open-v3-core"), outerIndex, totalOuter, innerIndex, totalInner);
        feedbackProgress(progress, formatDesc,null);
    }

    /**
     * 监听中止信号
     */
    public void listenStop() {
        // stop() runs only when isStop() reports a stop request; both methods come from
        // AbstractTask.
        if (isStop()) {
            stop();
        }
    }

}
