/*
 * Sets single base-data references. The incoming value is dispatched by its runtime type to the
 * map lookup inherited from the parent class, to a comma-separated id string, to a collection, or
 * to one numeric id. Every id-based path loads records one at a time through loadSingle, whose
 * type comes from getDynamicObjectType. That type depends on a tenant setting and on whether the
 * field is a classified item field. recursiveSetValue is shared with the parent class for merging
 * nested selectors.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.util.BusinessDataServiceHelperProxy;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.session.SystemPropertyUtils;

/**
 * 用于基础资料属性的设置
 *
 */
public class BasedataPropSetter extends AbstractComplexPropSetter {

    private BasedataProp baseData;

    /**
     * The referenced entity defaults to the field's base entity id; the second constructor lets a
     * caller supply a different entity.
     */
    public BasedataPropSetter(BasedataProp baseData) {
        super(baseData.getBaseEntityId());
        this.baseData = baseData;
    }

    public BasedataPropSetter(BasedataProp baseData, String entity) {
        super(entity);
        this.baseData = baseData;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof Map) {
            Map<String, Object> keys = (Map) value;
            setMapRefs(object, property, keys);
        } else if (value instanceof Collection) {
            setMultiRefs(object, property, ((Collection) value));
        } else if (value instanceof String) {
            setStringRef(object, property, (String) value);
        } else if (value instanceof Number) {
            // Numbers are converted to long through D.l, so an Integer 0 also reaches the zero
            // check below as a Long.
            setSingleRef(object, property, D.l(value));
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("基础资料属性%1$s赋值类型不合法，实际类型：%2$s", "BasedataPropSetter_0", "bos-open-v3-core"), property, value.getClass().getSimpleName()));
        }
    }

    private void setSingleRef(DynamicObject object, String property, Object id) {
        if (D.s(id) == null) {
            object.set(property, null);
        } else if (id instanceof Number && Long.valueOf(0L).equals(id)) {
            object.set(property, null);
        } else {
            DynamicObject obj = loadSingle(id, this.entity);
            object.set(property, obj);
        }
    }

    private void setStringRef(DynamicObject object, String property, String id) {
        // The comma must come after position 0, so "1,2" loads two records while ",5" is passed on
        // as a single id string.
        if (id.indexOf(',') > 0) {
            setMultiRefs(object, property, entity, id);
        } else {
            setSingleRef(object, property, id);
        }
    }

    /**
     * Empty ids are skipped, so the stored list can be shorter than the input, and an empty input
     * clears the field to an empty list.
     */
    private void setMultiRefs(DynamicObject object, String property, Collection<?> value) {
        List<Object> refs = new ArrayList<>();
        for (Object id : value) {
            // 空主键直接跳过
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id, this.entity);
                refs.add(obj);
            }
        }
        object.set(property, refs);
    }

    private void setMultiRefs(DynamicObject object, String property, String entity, String s) {
        List<Object> refs = new ArrayList<>();
        // Works like the collection form, but loads against the entity passed in, and blank pieces
        // such as the middle of "1,,2" are dropped.
        for (String id : s.split(",")) {
            if (D.s(id) != null) {
                DynamicObject obj = loadSingle(id, entity);
                refs.add(obj);
            }
        }
        object.set(property, refs);
    }

    private DynamicObject loadSingle(Object id, String entity) {
        // The type is resolved again on every load, so a batch of ids also re-reads the tenant
        // setting each time.
        DynamicObjectType type = getDynamicObjectType(entity);
        return BusinessDataServiceHelperProxy.loadSingle(id, type);
    }

    /**
     * 返回基础资料字段的DynamicObjectType
     *
     * <p>如果为分类型基础资料则返回分类字段中对应的动态类型，否则返回基础资料字段的动态类型</p>
     *
     * @param entity 基础资料实体标识
     * @return
     */
    @Override
    protected DynamicObjectType getDynamicObjectType(String entity) {
        // 租户配置了查询全部时，不再进行过滤
        String queryAll = SystemPropertyUtils.getProptyByTenant("openv3.basedata.queryall", RequestContext.get().getTenantId());
        // When the tenant setting is exactly "true", the full entity metadata is used instead of
        // the field's narrower dynamic type.
        if ("true".equals(queryAll)) {
            // 不做过滤
            return EntityMetadataCache.getDataEntityType(entity);
        }

        // 分类字段：从字段属性动态类型中获取，没有找到动态类型则直接读取基础资料元数据
        if (baseData instanceof ItemClassProp) {
            // For a classified field, the sibling type property found by name holds one dynamic
            // type per entity, and the entity id is the key for choosing it.
            String typePropName = ((ItemClassProp) baseData).getTypePropName();
            // 在数据包中找到动态基础资料类型的原始属性
            ItemClassTypeProp typeProp = (ItemClassTypeProp) baseData.getParent().getProperties().get(typePropName);
            DynamicObjectType type = typeProp.getItemTypes().get(entity);
            // If the type property has no entry for this entity, the full entity metadata is used
            // instead.
            return type != null ? type : EntityMetadataCache.getDataEntityType(entity);
        } else {
            // Any other base-data field loads with its own complex property type.
            return baseData.getDynamicComplexPropertyType();
        }
    }

    /**
     * 将引用属性的下级选择器递归合并到dbRequires的树形结构中
     *
     * @param property
     * @param dbRequires
     * @param type
     * @param value
     */
    public static void recursiveSetValue(String property, Map<String, Object> dbRequires, IDataEntityType type, Map value) {
        Map<String, Object> subRequires = null;

        // An existing subtree for the property is reused, so repeated selectors for the same
        // reference merge into one node instead of replacing each other.
        if (!dbRequires.containsKey(property)) {
            subRequires = new HashMap<>();
            dbRequires.put(property, subRequires);
        } else {
            subRequires = (Map<String, Object>) dbRequires.get(property);
        }

        // 递归进行filterRequires操作
        SQLUtil.filterRequires(type, subRequires, value);
    }
}
