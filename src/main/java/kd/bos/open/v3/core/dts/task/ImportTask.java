/*
 * Turns a list of import responses into the text summaries that the import tasks put into their
 * job results. Each method works only when the list is non-empty and its first element is a
 * RestApiImportResponse; it then treats the whole list as RestApiImportResponse, and otherwise it
 * returns null. buildResult counts outcomes, buildJobResultDesc lists failed and ignored items
 * with their messages, and buildErrorDesc lists failures with their error details.
 */
package kd.bos.open.v3.core.dts.task;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.open.v3.core.dts.RestApiImportResponse;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;

public interface ImportTask<T extends ImportResponse> {

    /**
     * 构建结果字符串
     */
    @SuppressWarnings("unchecked")
    default String buildResult(List<T> responsesT) {
        // Only the first element's type is checked; an empty list or a list of another response
        // type gives null.
        if (CollectionUtils.isEmpty(responsesT) ||
            !CollectionUtils.isEmpty(responsesT) && !(responsesT.get(0) instanceof RestApiImportResponse)) {
            return null;
        }
        List<RestApiImportResponse> result = (List<RestApiImportResponse>) (List<?>) responsesT;

        StringBuilder desc = new StringBuilder();
        desc.append(
                        ResManager.loadKDString("成功API：%1$s个，失败API：%2$s个，忽略API：%3$s个 ", "JobExecutorFormPlugin_4", "bos-open-v3-core"));

        int failCnt = 0;
        int ignoreCnt = 0;
        // Counts only non-reference responses. For example, main SUCCESS, reference SUCCESS, main
        // FAILED and main IGNORED give 1 success, 1 failure and 1 ignored.
        int successCnt = (int) result.stream()
                .filter(it -> !it.isRef() && it.getStatus() == ImportStatus.SUCCESS ||
                        !it.getEntityName().equals("openapi_custom_sort") && !it.isRef() &&
                                it.getStatus() == ImportStatus.SUCCESS)
                .count();

        failCnt = (int) result.stream()
                .filter(it -> !it.isRef() && it.getStatus() == ImportStatus.FAILED).count();

        ignoreCnt = (int) result.stream()
                .filter(it -> !it.isRef() && it.getStatus() == ImportStatus.IGNORED).count();
        // The localized template holds positional placeholders %1$s to %3$s, filled in success,
        // failure, ignored order.
        return String.format(desc.toString(), successCnt, failCnt, ignoreCnt);

    }

    /**
     * 构建任务结果字符串
     */
    default String buildJobResultDesc(List<T> responsesT, int maxSize) {
        if (CollectionUtils.isEmpty(responsesT) ||
            !CollectionUtils.isEmpty(responsesT) && !(responsesT.get(0) instanceof RestApiImportResponse)) {
            return null;
        }
        List<RestApiImportResponse> result = (List<RestApiImportResponse>) (List<?>) responsesT;

        StringBuilder desc = new StringBuilder();
        for (RestApiImportResponse it : result) {
            String appendStr = "";
            // Failures are listed for both main and reference resources, and reference ones carry
            // a prefix; an empty message is replaced by a localized unknown-error text.
            if (it.getStatus() == ImportStatus.FAILED) {
                String refLabel = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7",
                        "bos-open-v3-core");
                String name = it.isRef() ? refLabel + "[" + it.getEntityTitle() + "]" + it.getNumber() :
                        "[" + it.getEntityTitle() + "]" + it.getNumber();

                String message = StringUtil.isEmpty(it.getMessage()) ?
                        ResManager.loadKDString("未知错误。", "JobExecutorFormPlugin_8", "bos-open-v3-core") :
                        it.getMessage();
                appendStr = name + "：" + message + "\n";
            }
            // Ignored items are listed only for main resources; any status other than FAILED or
            // IGNORED appends an empty string.
            if (!it.isRef() && it.getStatus() == ImportStatus.IGNORED) {
                String ignore = ResManager.loadKDString("已忽略", "JobExecutorFormPlugin_6", "bos-open-v3-core");
                appendStr = it.getEntityTitle() + "_" + it.getNumber() + "：" + ignore + "\n";
            }
            desc.append(appendStr);
            // The check runs after appending, so the text can exceed maxSize by up to one entry
            // before the loop stops.
            if (desc.length() > maxSize) {
                break;
            }
        }
        return desc.toString();
    }


    /**
     * 构建错误信息字符串
     */
    default String buildErrorDesc(List<T> responsesT, int maxSize) {
        if (CollectionUtils.isEmpty(responsesT) ||
            !CollectionUtils.isEmpty(responsesT) && !(responsesT.get(0) instanceof RestApiImportResponse)) {
            return null;
        }
        List<RestApiImportResponse> result = (List<RestApiImportResponse>) (List<?>) responsesT;

        StringBuilder desc = new StringBuilder();
        for (RestApiImportResponse it : result) {
            if (it.getStatus() != ImportStatus.FAILED) {
                continue;
            }
            String refLabel = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7",
                    "bos-open-v3-core");
            String name = it.isRef() ? refLabel + "[" + it.getEntityTitle() + "]" + it.getNumber() :
                    "[" + it.getEntityTitle() + "]" + it.getNumber();
            // Unlike buildJobResultDesc, this uses the error returned by getErr rather than the
            // message.
            String appendStr = name + "：" + DataUtil.toString(it.getErr()) + "\n";
            desc.append(appendStr);
            if (desc.length() > maxSize) {
                break;
            }
        }
        return desc.toString();
    }
    

}
