/*
 * Writes and reads multi-select base data fields, which an object holds as a collection of rows
 * whose "fbasedataid" property references a base data record. setObjValue turns any accepted input
 * into an array, and setRefs rebuilds the rows from it. Map elements are resolved one at a time by
 * id, by field conditions or by a "$default" id, while plain ids are loaded together and each one
 * is checked. setMapValue does the reverse, emitting either referenced ids or selector-filtered
 * maps, and setRequiresMap decides which columns must be loaded for that.
 */
package kd.bos.open.v3.core.util.setter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 多选基础资料赋值
 */
public class MulBasedataPropSetter implements Setter {
    /**
     * 多选实体属性
     */
    private MulBasedataProp mulBasedataProp;

    public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
        this.mulBasedataProp = mulBasedataProp;
    }

    /**
     * 设置多选类型的数据集
     * @param object 单据体对象
     * @param property 数据集名称
     * @param value 待赋值内容
     */
    @Override
    public void setObjValue(DynamicObject object, String property, Object value){
        if (value == null) {
            object.set(property, null);
        } else if (value instanceof DynamicObjectCollection) {
            object.set(property, value);
        } else if (value instanceof List){
            setRefs(object, property, ((List<?>)value).toArray());
        } else if (value instanceof Object[]){
            setRefs(object, property, (Object[])value);
        } else if (value instanceof String){
            // A string wrapped in brackets is parsed as a JSON array, so "[1,2]" becomes two ids,
            // while "5" becomes a single id.
            String str = D.s(value);
            if (str.startsWith("[") && str.endsWith("]")) {
                setRefs(object, property, JSON.parseArray(str).toArray());
            } else {
                setRefs(object, property, new Object[]{str});
            }
        } else {
            // Any other single value is treated as one id.
            setRefs(object, property, new Object[]{value});
        }
    }

    /**
     * 设置多选基础资料类型的数据集
     */
    private void setRefs(DynamicObject object, String property, Object[] values){
        //多选基础资料在代码中体现为DynamicObjectCollection
        DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
        // Existing rows are cleared first, so an assignment replaces the whole selection, and an
        // empty input leaves the field empty.
        rows.clear();
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        //获取基础资料属性及其引用类型
        BasedataProp bdProp = (BasedataProp)rows.getDynamicObjectType().getProperties().get("fbasedataid");
        BasedataEntityType refType = (BasedataEntityType)bdProp.getComplexType();
        Map<Object, DynamicObject> map;
        // The first element decides the path, and loadFromMap rejects any later element that is
        // not a map.
        if (values[0] instanceof Map) {
            map = loadFromMap(values, bdProp);
        } else {
            Object[] ids = formatIdArray(values, bdProp);
            //加载id数组中对应的多选基础资料类型数据
            map = BusinessDataServiceHelper.loadFromCache(ids, refType);
            //检查id是否存在
            checkExistedId(ids, refType, map);
        }
        // One row is added per map entry. In the map-element path that map is a HashMap keyed by
        // id, so duplicates give one row and order follows the map, not the input.
        for (DynamicObject bdObj : map.values()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            bdProp.setValue(row, bdObj);
            rows.add(row);
        }
    }

    /**
     * 从map中加载数据
     */
    private Map<Object, DynamicObject> loadFromMap(Object[] params, BasedataProp bdProp) {
        Map<Object, DynamicObject> map = new HashMap<>(params.length);
        for (Object filter : params) {
            if (!(filter instanceof Map)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("当前多选基础资料赋值'%s'不是Map格式，与第一个不一致，请修改。", "MulBasedataPropSetter_0", "bos-open-v3-core"), filter));
            }
            if (isEmptyMap((Map<String, Object>) filter)) {
                continue;
            }
            // The copy lets "id" and "$default" be removed without touching the caller's map, and
            // the remaining entries become the condition filters.
            Map<String, Object> temp = new HashMap<>((Map<String, Object>) filter);
            String entity = bdProp.getBaseEntityId();
            Object id = formatId(bdProp, temp.remove("id"));
            Object defaultValue = formatId(bdProp, temp.remove("$default"));
            QFilter[] filters = prepareFilters(temp);
            // Precedence is: an existing id, then conditions matching exactly one record, then an
            // existing "$default" id, otherwise an error. For example, {"number":"A","$default":7}
            // loads record 7 when no record has number A, but fails with a count of 2 when two
            // records match.
            if (id != null && QueryServiceHelper.exists(entity, id)) {
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
                map.put(id, object);
            } else if (!temp.isEmpty() && QueryServiceHelper.exists(entity, filters)) {
                Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
                int count = objects.size();
                if (count == 1) {
                    map.putAll(objects);
                } else {
                    throw new RestApiException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查到%3$s条记录。", "MulBasedataPropSetter_1", "bos-open-v3-core"), temp, entity, count), HttpStatusCode.INTERNAL_SERVER_ERROR);
                }
            } else if (defaultValue != null && QueryServiceHelper.exists(entity, defaultValue)) {
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(defaultValue, entity);
                map.put(defaultValue, object);
            } else {
                throw new RestApiException(String.format(ResManager.loadKDString("根据条件%1$s在实体%2$s中查询不到记录。", "MulBasedataPropSetter_2", "bos-open-v3-core"), temp, entity), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
        }
        return map;
    }

    /**
     * 判断map是否为空
     * @param valueMap map类型值
     */
    private boolean isEmptyMap(Map<String, Object> valueMap) {
        // A map counts as empty when it has no entries, or when every value is null or the empty
        // string; such elements are skipped rather than rejected.
        boolean isEmpty = true;
        for (Object value : valueMap.values()) {
            if (value != null && !"".equals(value)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 格式化id数组中的内容，统一id数组中的格式
     */
    private Object[] formatIdArray(Object[] values, BasedataProp bdProp) {
        // Every id is converted to one type, chosen by whether the reference id property is a
        // LongProp, so the loaded map's keys can be matched consistently.
        boolean isLong = bdProp.getRefIdProp() instanceof LongProp;
        Object[] ids = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = isLong ? D.l(values[i]) : D.s(values[i]);
        }
        return ids;
    }

    /**
     * 格式化给定的id值
     */
    private Object formatId(BasedataProp bdProp, Object id) {
        // A null id never takes the LongProp branch.
        if (id != null && bdProp.getRefIdProp() instanceof LongProp) {
            return D.l(id);
        } else {
            return D.s(id);
        }
    }

    /**
     * 准备过滤信息
     * @param map 待过滤的key-value键值对
     */
    private QFilter[] prepareFilters(Map<String, Object> map) {
        // One equality filter is built per remaining entry, with the key taken as a string.
        QFilter[] filters = new QFilter[map.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = D.s(entry.getKey());
            filters[i++] = new QFilter(key, "=", entry.getValue());
        }
        return filters;
    }

    /**
     * 检测id是否存在
     * @param values 存储多选基础资料类型数据id的数组
     * @param refType 多选基础资料类型
     * @param map 加载多选基础资料类型数据的map
     */
    private void checkExistedId(Object[] values, BasedataEntityType refType, Map<Object, DynamicObject> map) {
        // An empty result reports all requested ids at once; otherwise each id is checked
        // individually below.
        if (map.isEmpty()) {
            throw new RestApiException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录。", "MulBasedataPropSetter_3", "bos-open-v3-core"), refType.getName(), Arrays.toString(values)), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
        // 校验是否全部存在
        Set<Object> keys = map.keySet();
        int dbType = refType.getPrimaryKey().getDbType();
        for (Object id : values) {
            Object realId = id;
            // For BIGINT and INTEGER primary keys, each id is passed through D.l before the lookup
            // so it matches the loaded keys.
            if (dbType == java.sql.Types.BIGINT || dbType == java.sql.Types.INTEGER) {
                realId = D.l(id);
            }
            if (!keys.contains(realId)) {
                throw new RestApiException(String.format(ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录。", "MulBasedataPropSetter_4", "bos-open-v3-core"), refType.getName(), id), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * 根据MulBasedataProp属性key获取obj中对应的value，并填充到map中
     * @param map 初始map
     * @param requires 选择器map
     * @param property 多选基础资料propName
     * @param obj group中的实体对应的dynamicObject类型
     */
    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        String name = mulBasedataProp.getName();
        // The value is read by the prop's own name. Id lists are written under that name, while
        // selector maps are written under the property argument.
        Object val = obj.get(name);
        // Values that are not a collection write nothing to the map.
        if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) val;
            if (requires != null) {
                Object childSelectors = requires.get(property);
                if (childSelectors instanceof Map) {
                    setMultiRefProps(map, property, c, (Map<String, Object>) childSelectors);
                } else {
                    setMultiRefIds(map, name, c);
                }
            } else {
                setMultiRefIds(map, name, c);
            }
        }
    }

    /**
     * group中查到的多选基础资料数据，对照选择器map检索数据，并保存到map中
     */
    private void setMultiRefProps(Map<String, Object> map, String property, DynamicObjectCollection c, Map<String, Object> childSelectors) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (DynamicObject object : c) {
            // Each row's referenced record is converted according to the child selectors, giving
            // one map per selected record.
            DynamicObject baseObj = (DynamicObject)object.get("fbasedataid");
            objects.add(DynamicObjectUtil.object2Map(baseObj, childSelectors));
        }
        map.put(property, objects);
    }

    /**
     * 获取group中当前多选基础资料字段对应的数据，并保存到map中
     */
    private void setMultiRefIds(Map<String, Object> map, String name, DynamicObjectCollection c) {
        List<Object> refs = new ArrayList<>(c.size());
        for (DynamicObject d : c) {
            Object value = d.get("fbasedataid");
            // A row whose reference is not a loaded object contributes its raw value instead of a
            // primary key.
            if (value instanceof DynamicObject) {
                refs.add(((DynamicObject)value).getPkValue());
            } else {
                refs.add(value);
            }
        }
        map.put(name, refs);
    }

    /**
     * 如果requires中指定了该多选基础资料的选择器，则将其内容及属性数据加入到dbRequires数据库查询必选列表中
     * @param property 多选基础资料propName
     * @param dbRequires 必取字段map
     * @param requires 选择器map
     */
    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        // requires must be non-null here, because it is read without a check.
        Object value = requires.get(property);
        IDataEntityType type = EntityMetadataCache.getDataEntityType(mulBasedataProp.getComplexType().getName());
        if (value != null) {
            if (value instanceof Map) {
                // A map selector is expanded against the row type named by the prop's complex
                // type, while any other non-null selector is copied as is.
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
            }else{
                dbRequires.put(property, value);
            }
        }
    }
}
