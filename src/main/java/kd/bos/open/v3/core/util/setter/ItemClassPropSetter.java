/*
 * Handles a multi-class basedata field, where a sibling type property on the same record names the
 * referenced entity type. Writing reads that type name from the request data and delegates to a
 * BasedataPropSetter built for that type, so the three-argument setObjValue cannot be used.
 * Reading returns either the primary key or a map of selected fields, and when the field holds
 * only an id it loads the referenced record from cache.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.CommonUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多类别基础资料属性赋值(基本字段)
 */
public class ItemClassPropSetter implements Setter {

    //多类别基础资料属性
    private ItemClassProp baseData;

    //多类别基础资料关联属性名称
    private String typePropName;


    /**
     * Fails at construction when the property has no type property name, because every write and
     * read looks that name up.
     */
    public ItemClassPropSetter(ItemClassProp baseData) {
        this.baseData = baseData;
        this.typePropName = baseData.getTypePropName();
        Assert.notNull(typePropName, String.format(ResManager.loadKDString("多类别基础资料%s关联属性不能为空", "ItemClassPropSetter_0", "bos-open-v3-core"), baseData.getName()));
    }


    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
        // The type is taken from the request data, not from the object, so the type property must
        // be sent in the same request whenever a value is given; a null value with no type still
        // reaches the delegate.
        String classType = D.s(data.get(this.typePropName));

        if (classType == null && value != null) {
            throw new RestApiException(String.format(ResManager.loadKDString("多类别基础资料%s类型字段未赋值，请检查。", "ItemClassPropSetter_1", "bos-open-v3-core"), this.typePropName), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }

        // A new BasedataPropSetter is built on each call because classType can differ from row to
        // row.
        BasedataPropSetter setter = new BasedataPropSetter(this.baseData, classType);
        setter.setObjValue(object, property, value);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        throw new UnsupportedOperationException(ResManager.loadKDString("请调用setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data)方法。", "ItemClassPropSetter_2", "bos-open-v3-core"));
    }

    /**
     * 设置返回值
     */
    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // The type name is read from the stored object here, unlike on write, where it comes from
        // the request.
        Object value = obj.get(property);
        String classType = D.s(obj.get(this.typePropName));
        if (value == null) {
            map.put(property, null);
        } else {
            if (value instanceof DynamicObject) {
                // With no selection, or a selection that is not a map (for example 1), only the
                // primary key is returned; a map selection such as {"number":1} is expanded
                // through object2Map.
                if (CollectionUtils.isEmpty(requires) || (!(requires.get(property) instanceof Map))) {
                    map.put(property, ((DynamicObject) value).getPkValue());
                } else {
                    map.put(property, DynamicObjectUtil.object2Map((DynamicObject) value, (Map<String, Object>) requires.get(property)));
                }
            } else {
                // 基本字段，按id加载引用数据
                map.put(property, loadRefValue(classType, value, requires == null ? null : requires.get(property)));
            }
        }
    }

    /**
     * Returns null for an empty id, and the id itself when no map selection is given. With a map
     * selection but no type name, only {"id": id} can be built. Otherwise the selected fields are
     * loaded from cache, and a missing record is reported as a 500 error instead of being returned
     * as null.
     */
    private Object loadRefValue(String classType, Object id, Object requireFields) {
        if (CommonUtil.isEmpty(id)) {
            return null;
        }
        if (requireFields instanceof Map) {
            if (classType == null) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("id", id);
                return data;
            }
            String fields = SQLUtil.toPlainRequires(classType, null, (Map) requireFields);
            DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, classType, fields);
            if (ref == null) {
                throw new RestApiException(String.format(ResManager.loadKDString("根据id（%1$s）未能查询到实体对象（%2$s）的数据。", "ItemClassPropSetter_3", "bos-open-v3-core"), id, classType), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            return DynamicObjectUtil.object2Map(ref, (Map<String, Object>) requireFields);
        }
        return id;
    }

    /**
     * Any non-null selection is reduced to 1, so nested selections are not pushed into dbRequires;
     * setMapValue resolves them later through loadRefValue or object2Map.
     */
    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        if (value != null) {
            dbRequires.put(property, 1);
        }
    }
}
