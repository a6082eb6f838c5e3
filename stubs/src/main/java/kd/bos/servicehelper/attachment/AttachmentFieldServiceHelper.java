/*
 * Stand-in for the host platform: attachment field services. removeAttachments removes the
 * attachment given by its "uid" from an attachment field: its bd_attachment record is deleted
 * (form and field key are not needed for that).
 */
package kd.bos.servicehelper.attachment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AttachmentFieldServiceHelper {

    public static void removeAttachments(String formId, String fieldKey, Map<String, Object> attachment) {
        Object uid = attachment == null ? null : attachment.get("uid");
        if (uid == null) {
            return;
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bd_attachment",
                new QFilter("uid", "=", String.valueOf(uid)).toArray(), null, -1);
        if (pks.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bd_attachment", pks.toArray(),
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
    }
}
