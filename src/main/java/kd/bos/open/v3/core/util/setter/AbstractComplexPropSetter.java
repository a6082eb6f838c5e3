/*
 * Resolves reference-type field values that arrive as key/value maps into loaded DynamicObjects,
 * and turns referenced objects back into maps when results are read. setMapRefs drives the write
 * path: it tries the "id" key, then the remaining keys, then "$default". Each attempt goes through
 * queryByCondition, which uses getFilters and the subclass's getDynamicObjectType. On the read
 * side, setMapValue chooses between a primary key, a full map and a selector-filtered map.
 * setRequiresMap builds the query selector tree against the metadata of the shared entity field.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.BusinessDataServiceHelperProxy;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.orm.query.QFilter;

/**
 * 暂用于基础资料属性和单资料属性设置的抽象类
 *
 */
public abstract class AbstractComplexPropSetter implements Setter {

    /**
     * 此属性记录的动态属性的相关基础资料的实体标识
     */
    protected String entity;

    /**
     * The entity identifier given here is the one used for metadata lookups in getFilters, for
     * setRequiresMap and for every lookup that setMapRefs starts.
     */
    public AbstractComplexPropSetter(String entity) {
        this.entity = entity;
    }

    /**
     * Supplies the type that loads use, so the fields and the record set that come back depend on
     * the subclass.
     */
    protected abstract DynamicObjectType getDynamicObjectType(String entity);

    /**
     * 判断Map中的所有值是否都为未填写
     */
    protected boolean isEmptyMap(Map<String, Object> valueMap) {
        // An empty map has no values, so it counts as unfilled and returns true; a value stops the
        // check only when it is neither null nor the empty string.
        for (Object value : valueMap.values()) {
            if (value != null && !"".equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过Map中key-values的集合，作为过滤条件，在db中查找单条数据
     * 理想情况下，这个集合中的键和值对能找到准确唯一的结果，但当值对于程序来说不是重复值时，总是会找出第一条数据
     * @param map
     * @param entity
     * @param data
     * @param fullData
     */
    protected DynamicObject queryByCondition(Map<String, Object> map, String entity, Map<String, Object> data, Map<String, Object> fullData) {
        // 根据条件在当前作用路径下发起db查询
        List<QFilter> filters = getFilters(map, entity);
        // A null result means the condition map was null or empty, so no database call is made and
        // the caller moves on to its next lookup strategy.
        if (filters == null) {
            return null;
        }

        DynamicObjectType objectType = getDynamicObjectType(entity);
        return BusinessDataServiceHelperProxy.loadSingleByFilter(objectType, filters.toArray(new QFilter[0]));
    }

    /**
     * 以Map中key-values的集合，作为过滤条件
     * key-value映射成 QFilter 对象
     * @param map
     * @param entity
     * @return
     */
    protected List<QFilter> getFilters(Map<String, Object> map, String entity) {
        // Returns null when no conditions are given, and an empty list when no key matched a
        // property.
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }

        List<QFilter> filters = new ArrayList<>(map.size());
        // 获取目标实体对象的元数据
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // 批量遍历 map 的key-value，来构建 QFilter 对象
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Key为属性名
            String field = entry.getKey();
            // Value为属性值
            Object value = entry.getValue();
            // 作为查询条件的Key必须是目标实体的属性，Value值转换为该属性的类型
            if (entityType.getProperty(field) != null) {
                // Converts the incoming value to the property's declared type, so that, for
                // example, a JSON string id is compared against a numeric column with a value of
                // the same type.
                Object newValue = OpenApiRetrieveData.cast(entityType, field, value);
                // Every condition is an equality test, and keys that are not properties of the
                // entity are dropped silently instead of raising an error.
                filters.add(new QFilter(field, "=", newValue));
            }
        }
        return filters;
    }

    protected void setMapRefs(DynamicObject object, String property, Map<String,Object> valueMap) {
        setMapRefs(object, property, valueMap, null, null);
    }

    /**
     * 以Map中key-values的集合，作为过滤条件，在db中查找单条数据，进行单据体属性引用过程
     *
     * @param object       目标对象
     * @param property     目标属性名
     * @param valueMap     值对，作为查询引用
     * @param data         当前作用域
     * @param fullData     完整请求串的内容，用于读取基础资料的魔法命令
     */
    protected void setMapRefs(DynamicObject object, String property, Map<String, Object> valueMap, Map<String, Object> data, Map<String, Object> fullData) {
        // A map whose values are all null or "" clears the reference rather than failing the
        // lookup.
        if (isEmptyMap(valueMap)) {
            object.set(property, null);
            return;
        }

        // Works on a copy, so removing "id" and "$default" leaves the caller's map intact, and the
        // final error message still shows everything that was sent.
        Map<String, Object> entries = new HashMap<>(valueMap);
        // 基础资料默认加一个隐藏属性,填这个值是要求优先使用ID查询数据
        Object id = entries.remove("id");

        // 魔法命令优先级最低
        Object defaultKey = entries.remove("$default");

        DynamicObject resultObj = null;

        // 参数内有ID，直接用ID查询
        Map<String, Object> idMap = new HashMap<>();
        // Without an id, idMap stays empty and the next query returns null at once, so control
        // falls through to the field-based lookup.
        if (id != null) {
            idMap.put("id", id);
        }
        resultObj = queryByCondition(idMap, entity, data, fullData);
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }

        // ID方式找不到数据后直接用其余值进行查询
        resultObj = queryByCondition(entries, entity, data, fullData);
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }

        // 在查询为空时，进行魔法领取默认值
        if (defaultKey != null) {
            // The "$default" value is always treated as a primary key, and it is tried only after
            // both earlier lookups have returned nothing.
            idMap.put("id", defaultKey);
            resultObj = queryByCondition(idMap, entity, data, fullData);
        }
        if (resultObj != null) {
            object.set(property, resultObj);
            return;
        }

        // 魔法命令解析完以后如果还是找不到值可以提示错误
        throw new RestApiException(String.format(ResManager.loadKDString("根据条件%1$s无法在目标系统找到%2$s的ID。", "AbstractComplexPropSetter_0", "bos-open-v3-core"), valueMap, property), HttpStatusCode.INTERNAL_SERVER_ERROR);
    }

    @Override
    public abstract void setObjValue(DynamicObject object, String property, Object value);

    /**
     * 基础资料、单据引用的取值
     * 1:1结构的取值行为完成一致，可以统一
     *
     * @param map
     * @param requires
     * @param property
     * @param obj
     */
    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // Output rules: a null reference maps to null; a referenced object becomes a map or its
        // primary key; a Long 0 becomes null; a String is converted through D.s.
        Object val = obj.get(property);
        // 为空值时，不进入再判断的内容
        if (val == null) {
            map.put(property, null);
            // 基础资料、单据引用只能为动态对象
        } else if (val instanceof DynamicObject) {
            DynamicObject simpleObj = (DynamicObject) val;
            // 优先使用返回参数
            if (requires != null && !requires.isEmpty()) {
                // 对于此引用属性，如果需要级联请求，那么读取它的类型为Map
                if (requires.get(property)instanceof Map) {
                    Map<String, Object> childSelectors = (Map<String, Object>) requires.get(property);
                    map.put(property, DynamicObjectUtil.object2Map(simpleObj, childSelectors));
                    // 属性未要求级联，直接用它主键作为返回
                } else {
                    // When selectors exist but this property carries no sub-selector, only the
                    // primary key is returned, not the whole object.
                    map.put(property, simpleObj.getPkValue());
                }
                // 未指定返回参数，转换整个对象
            } else {
                // When no selectors are given at all, the whole referenced object is converted.
                map.put(property, DynamicObjectUtil.object2Map(simpleObj));
            }

            // 非基础资料、单据引用取值为0代表为空，不进行其它判断
        } else if (val instanceof Long) {
            // A Long 0 stands for "no reference" and comes out as null.
            map.put(property, Long.valueOf(0L).equals(val) ? null : val);
            // 文本字段做兼容性保护，能取值必须取为String
        } else if (val instanceof String) {
            map.put(property, D.s(val));
        }
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        // A property that is absent from requires adds nothing to dbRequires.
        Object value = requires.get(property);

        // 应用结构的动态属性及子属性的分支判断
        IDataEntityType type = EntityMetadataCache.getDataEntityType(this.entity);
        if (value != null) {
            // Sub-selectors are merged into the tree and checked against this setter's entity
            // metadata, not against the owning object's metadata.
            if (value instanceof Map) {
                // 对于基础资料类型的动态属性，涉及多层目录的访问
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map) value);
            } else {
                // 无下级选择器，直接放入
                dbRequires.put(property, value);
            }
        }
    }

}
