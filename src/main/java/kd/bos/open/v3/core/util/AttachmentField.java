/*
 * Keeps an attachment field on a bill in step with a requested list of attachment ids. bind first
 * maps each existing entry's fbasedataid_id to the uid of its linked record. It then makes sure
 * every requested id has a bd_attachment record, copying one from isc_attachment_temp or
 * bos_attachment when none exists, and crosses that id off the map. Whatever is still in the map
 * afterwards is removed from the field through AttachmentFieldServiceHelper.
 */
package kd.bos.open.v3.core.util;

import static kd.bos.open.v3.core.util.Consts.BOS_OPEN_V3_CORE;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentField implements Attachment {

    /**
     * Third source, checked only when an id is in neither bd_attachment nor isc_attachment_temp.
     */
    private static final String ENTITY_BOS_ATTACHMENT = "bos_attachment";
    /**
     * Form name passed to removeAttachments; field is the property name of the attachment
     * collection on the bill.
     */
    private String entity;
    private String field;

    public AttachmentField(String entity, String field) {
        this.entity = entity;
        this.field = field;
    }

    @Override
    public String getName() {
        return FIELD;
    }

    @Override
    public void bind(DynamicObject bill, List<Object> attachIdList) {
        DynamicObjectCollection original = bill.getDynamicObjectCollection(field);
        // Keys are fbasedataid_id strings and values the linked uids. Entries whose fbasedataid is
        // null are skipped, so bind never removes them.
        Map<String, Object> collection = new HashMap<>(original.size());
        original.forEach(o -> {
            DynamicObject bd = o.getDynamicObject("fbasedataid");
            if (bd != null) {
                collection.put(o.getString("fbasedataid_id"), bd.get("uid"));
            }
        });
        for (Object pk : attachIdList) {
            // Ids that CommonUtil.isEmpty flags, such as null or a Number whose D.l value is 0,
            // abort the whole bind with a server error; later ids are not processed.
            if (CommonUtil.isEmpty(pk)) {
                throw new RestApiException(ResManager.loadKDString("目标单附件ID为null", "AttachmentField_0", BOS_OPEN_V3_CORE), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            // Only ids missing from bd_attachment need a record, and isc_attachment_temp wins when
            // both sources hold the id.
            if (!QueryServiceHelper.exists("bd_attachment", pk)) {
                if (QueryServiceHelper.exists("isc_attachment_temp", pk)) {
                    DynamicObject temp = BusinessDataServiceHelper.loadSingle(pk, "isc_attachment_temp");
                    // The record is saved under the same id as pk, so a later exists check on
                    // bd_attachment finds it.
                    saveAttachmentDetail(
                            D.l(pk),
                            temp.getString("name"),
                            temp.getString("type"),
                            temp.getInt("bytes"),
                            temp.getString("url"),
                            temp.getString("desc"),
                            D.t(temp.get("usr_def_create_time")),
                            D.s(temp.get("usr_def_creator")));

                } else if (QueryServiceHelper.exists(ENTITY_BOS_ATTACHMENT, pk)) {
                    DynamicObject bos = BusinessDataServiceHelper.loadSingle(pk, ENTITY_BOS_ATTACHMENT);
                    saveAttachmentDetail(
                            D.l(pk),
                            bos.getString("fattachmentname"),
                            bos.getString("fextname"),
                            bos.getInt("fattachmentsize"),
                            bos.getString("ffileid"),
                            bos.getString("fdescription"),
                            D.t(bos.get("fcreatetime")),
                            getCreatorId(bos));
                } else {
                    // An id found in none of the three entities fails with
                    // IllegalArgumentException rather than RestApiException.
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("未识别的附件ID:%s", "AttachmentField_1", BOS_OPEN_V3_CORE), pk));
                }
            }
            // The D.s form of pk must match the string keys read with getString. For example,
            // requested ids [5] against existing entries 5 and 7 leave only 7 in the map.
            collection.remove(D.s(pk));
        }
        // One map is reused and its "uid" entry is overwritten on each pass, so every
        // removeAttachments call carries exactly one uid; the collection type's alias names the
        // field.
        Map<String, Object> remain = new HashMap<>(collection.size());
        for (Object value : collection.values()) {
            remain.put("uid", D.s(value));
            AttachmentFieldServiceHelper.removeAttachments(entity, original.getDynamicObjectType().getAlias(), remain);
        }
    }

    /**
     * Returns the id of the fcreatemen record, or null, in which case saveAttachmentDetail falls
     * back to the current user.
     */
    private String getCreatorId(DynamicObject bos) {
        DynamicObject fcreatemen = bos.getDynamicObject("fcreatemen");
        if (fcreatemen != null) {
            return D.s(fcreatemen.get("id"));
        }
        return null;
    }

    /**
     * Builds and saves a new bd_attachment with the caller's id, status "B" and tempfile "1", plus
     * a random UUID as number. A null time becomes the current moment and a null userId becomes
     * the request user.
     */
    private void saveAttachmentDetail(
            long attachId,
            String name,
            String type,
            long size,
            String recId,
            String desc,
            Timestamp time,
            String userId) {

        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("id", attachId);
        attachment.set("name", name);
        attachment.set("status", "B");
        attachment.set("size", size);
        attachment.set("url", recId);
        attachment.set("type", type);
        // Shaped as "rc-upload-" + current millis + "-" + a value from 0 to 99 drawn from the
        // interface's shared SecureRandom.
        String uid = "rc-upload-" + System.currentTimeMillis() + "-" + random.nextInt(100);
        attachment.set("uid", uid);
        attachment.set("creator", userId != null ? userId : RequestContext.get().getUserId());
        attachment.set("createtime", time != null ? time : D.t(new Date()));
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("description", desc);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
    }

}
