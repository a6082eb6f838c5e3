/*
 * Supplies the localized error message templates used by the REST API entry checks, each fetched
 * through ResManager by its own resource key within one shared resource group. The templates carry
 * positional placeholders such as %1$s and %2$s, which the caller's exception fills with the
 * offending ids or field paths.
 */
package kd.bos.open.v3.core.model.util;

import kd.bos.dataentity.resource.ResManager;

public class CommonMLUtil {

    /**
     * Resource group sent with every key below, so all these messages resolve from the same
     * resource set.
     */
    private static final String BOS_OPEN_V3_CORE = "bos-open-v3-core";

    public static String getIdExistML() {
        return ResManager.loadKDString("id:%1$s 已存在", "CommonMLUtil_1",
                BOS_OPEN_V3_CORE);
    }

    public static String getIdExistML2() {
        // Path-aware form: %1$s receives a field path such as subentry.id and %2$s the conflicting
        // ids, as CreateEntryUtil.checkInputId supplies them.
        return ResManager.loadKDString("%1$s:%2$s 已存在", "CommonMLUtil_14",
                BOS_OPEN_V3_CORE);
    }

    /**
     * Used when some rows in a request carry an id and others do not; it takes no arguments.
     */
    public static String getIdNonUniformML() {
        return ResManager.loadKDString("请求体中id值不一致，请全传或全不传",
                "CommonMLUtil_2", BOS_OPEN_V3_CORE);
    }

    public static String getIdDuplicationML() {
        return ResManager.loadKDString("id:%1$s 在请求体中不唯一",
                "CommonMLUtil_3", BOS_OPEN_V3_CORE);
    }

    public static String getIdDuplicationML2() {
        return ResManager.loadKDString("%1$s:%2$s 在请求体中不唯一",
                "CommonMLUtil_13", BOS_OPEN_V3_CORE);
    }

    public static String getIdMustNotNullML() {
        return ResManager.loadKDString("id不能为空",
                "CommonMLUtil_4", BOS_OPEN_V3_CORE);
    }

    public static String getPathIdMustNotNullML() {
        return ResManager.loadKDString("路径id不能为空",
                "CommonMLUtil_5", BOS_OPEN_V3_CORE);
    }

    public static String getBodyNotEmptyML() {
        return ResManager.loadKDString("请求体不能为空",
                "CommonMLUtil_6", BOS_OPEN_V3_CORE);
    }

    public static String getPathIdIsNotExistML() {
        return ResManager.loadKDString("路径id: %1$s 对应的数据不存在",
                "CommonMLUtil_7", BOS_OPEN_V3_CORE);
    }

    public static String getIdIsNotExistML() {
        return ResManager.loadKDString("id: %1$s 对应的数据不存在",
                "CommonMLUtil_8", BOS_OPEN_V3_CORE);
    }

    public static String getEntryIdIsNotUniqueML() {
        return ResManager.loadKDString("分录id:%1$s 在请求体中不唯一",
                "CommonMLUtil_9", BOS_OPEN_V3_CORE);
    }

    public static String getEntryIdIsNotExistML() {
        return ResManager.loadKDString("分录id:%1$s 对应的数据不存在",
                "CommonMLUtil_10", BOS_OPEN_V3_CORE);
    }

    public static String getBizObjectNoOperationTypeML() {
        return ResManager.loadKDString("实体%1$s上没有操作类型为%2$s的操作",
                "CommonMLUtil_11", BOS_OPEN_V3_CORE);
    }

    public static String getStatusCanBeDeletedML() {
        return ResManager.loadKDString("单据id:%1$s不是暂存状态，无法删除",
                "CommonMLUtil_12", BOS_OPEN_V3_CORE);
    }

}
