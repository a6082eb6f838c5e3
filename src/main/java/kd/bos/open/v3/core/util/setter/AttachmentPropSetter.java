/*
 * Writes attachment fields by turning the incoming ids into attachment bindings and then
 * delegating storage and output to a MulBasedataPropSetter built from the same AttachmentProp.
 * Requests for nested attachment properties are rejected when selectors are built.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;
import kd.bos.open.v3.core.util.Attachment;
import kd.bos.open.v3.core.util.AttachmentField;
import kd.bos.open.v3.core.util.CommonUtil;

public class AttachmentPropSetter implements Setter {

    /**
     * Every read and write is delegated to this setter, which treats attachments as a
     * multi-reference field.
     */
    private MulBasedataPropSetter setter;

    public AttachmentPropSetter(AttachmentProp attachmentProp) {
        this.setter = new MulBasedataPropSetter(attachmentProp);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // An empty value clears the field without raising an error.
        if (CommonUtil.isEmpty(value)) {
            // 清空附件，不抛异常
            object.set(property, null);
        } else if (value instanceof List) {
            // Attachments are bound to the object before the primary keys are stored through the
            // delegate.
            List<Object> pks = getAttachmentPks(object, property, (List) value);
            setter.setObjValue(object, property, pks);
        } else if (value instanceof Map) {
            Object id = ((Map) value).get("id");
            // A map with no "id" leaves the field unchanged; no error is raised.
            if (id != null) {
                setter.setObjValue(object, property, getAttachmentPks(object, property, Collections.singletonList(id)));
            }
        } else {
            // Only lists, maps and empty values are accepted, so a plain number or string fails
            // here.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("附件参数%1$s格式不正确，不支持%2$s类型赋值。", "AttachmentPropSetter_0", "bos-open-v3-core"), property, value.getClass()));
        }
    }

    private List<Object> getAttachmentPks(DynamicObject object, String property, List<?> value) {
        List<Object> pks = new ArrayList<>(value.size());
        for (Object v : value) {
            Object pk = v;
            if (v instanceof Map) {
                // A map element without "id" adds a null key, and the list keeps one entry per
                // input element.
                pk = ((Map) v).get("id");
            }
            pks.add(pk);
        }
        // The binding is keyed by the owning object's type name and the property name.
        Attachment attach = new AttachmentField(object.getDynamicObjectType().getName(), property);
        // 绑定附件信息
        attach.bind(object, pks);

        return pks;
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        setter.setMapValue(map, requires, property, obj);
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // A nested selector map is refused, so only flat selection of attachment fields is
        // allowed.
        if (value instanceof Map) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持苍穹附件字段%s引用属性取值，请将相关字段移除。如需同步附件，请配置集成方案字段映射实现。", "AttachmentPropSetter_2", "bos-open-v3-core"), property));
        }
        dbRequires.put(property, value);
    }
}
