/*
 * Assigns and reads material fields for the open API, switching on whether the referenced base
 * data type keeps a master-data reference (hasOpPolicy). When that flag is off, every call falls
 * through to the base data setter. When it is on, an incoming value must be a map whose master-id
 * entry holds lookup conditions; queryByCondition turns these into filters on the master record
 * and adds an optional use-organization range filter. On output, setRequiresMap makes sure the
 * master record's number and name are loaded, and setMapValue with resetNumberAndName copies them
 * into the result. The flag and the master-id property name are fixed at construction and shared
 * by all methods.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.service.internal.BaseDataOrgUseRangAdapter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MaterielProp;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.BusinessDataServiceHelperProxy;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 物料类型赋值
 */
public class MaterielPropSetter extends BasedataPropSetter {

    //物料主数据属性名称
    private final String masteridPropName;
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    //单据是否开物料操作规则
    private final boolean hasOpPolicy;
    //使用组织属性
    private final String useOrgProp;

    public MaterielPropSetter(MaterielProp baseData, boolean hasOpPolicy) {
        // With the policy on, lookups go against the material's own complex type rather than the
        // base entity id, because conditions are applied through its master-id reference.
        super(baseData, hasOpPolicy ? baseData.getComplexType().getName() : baseData.getBaseEntityId());
        this.masteridPropName = ((BasedataEntityType) baseData.getComplexType()).getMasteridPropName();
        this.hasOpPolicy = hasOpPolicy;
        this.useOrgProp = baseData.getOrgProp();
    }

    /**
     * 设置物料类型的简单属性
     *
     * @param object           单据体对象
     * @param property         简单属性名称
     * @param value            待赋值内容
     * @param data             初始传参
     * @param fullData         合并后传参
     */
    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data,
                            Map<String, Object> fullData) {
        // Without the policy the value is handled as ordinary base data, and the data maps are not
        // used.
        if (!hasOpPolicy) {
            super.setObjValue(object, property, value);
            return;
        }
        if (value == null) {
            object.set(property, null);
            return;
        }
        // With the policy, the only accepted shape is a map keyed by the master-id property, e.g.
        // {masterid: {"number": "A1"}}, whose inner map is then passed to setMapRefs.
        if (!(value instanceof Map)) {
            throw new RestApiException(String.format(ResManager.loadKDString("物料属性%1$s赋值类型不合法，实际类型：%2$s", "MaterielPropSetter_0", "bos-open-v3-core"), property, value.getClass().getSimpleName()), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
        Map<String, Object> keys = (Map<String, Object>) value;
        if (keys.containsKey(masteridPropName)) {
            Object masteridObj = keys.get(masteridPropName);
            //预设值为null
            if (masteridObj == null) {
                object.set(property, null);
                return;
            }
            if (!(masteridObj instanceof Map)) {
                throw new RestApiException(String.format(ResManager.loadKDString("物料属性%1$s赋值类型不合法，实际类型：%2$s", "MaterielPropSetter_0", "bos-open-v3-core"), property + "." + masteridPropName, masteridObj.getClass().getSimpleName()), HttpStatusCode.INTERNAL_SERVER_ERROR);

            }
            Map<String, Object> map = (Map<String, Object>) masteridObj;
            //选择器处理
            setMapRefs(object, property, map, data, fullData);
        } else {
            throw new RestApiException(String.format(ResManager.loadKDString("物料属性%1$s未传值", "MaterielPropSetter_3", "bos-open-v3-core"), property + "." + masteridPropName), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 物料根据map值取数（增加上使用组织的限制）
     *
     * @param map         字段值
     * @param entity      实体类型
     * @param data        初始传参
     * @param fullData    合并后传参
     * @return 主数据
     */
    @Override
    protected DynamicObject queryByCondition(Map<String, Object> map, String entity, Map<String, Object> data,
                                             Map<String, Object> fullData) {
        // Passing null data maps here means no use-organization filter is applied when the policy
        // is off.
        if (!hasOpPolicy) {
            return super.queryByCondition(map, entity, null, null);
        }
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(map.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // 只按实体中存在的属性在主数据上过滤
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Keys are checked against the entity itself but applied through the master-id
            // reference. For example, {"number": "A1", "x": 1}, where x is not a property, yields
            // the single filter masterid.number = A1 and silently drops x.
            DynamicProperty property = entityType.getProperty(field);
            if (property != null) {
                Object newValue = OpenApiRetrieveData.cast(entityType, field, value);
                filters.add(new QFilter(masteridPropName + "." + field, "=", newValue));
            }
        }
        // Without a material condition the use-organization filter alone would pick any material.
        if (filters.isEmpty()) {
            return null;
        }
        //加上使用组织的过滤
        addUseOrgFilter(entity, fullData, data, filters);
        DynamicObjectType objectType = getDynamicObjectType(entity);
        return BusinessDataServiceHelperProxy.loadSingleByFilter(objectType, filters.toArray(new QFilter[0]));
    }

    /**
     * Looks up the use organization in fullData first and in data only when fullData lacks the
     * key. When the organization resolves to a non-zero id, this appends that entity's org
     * use-range filter.
     */
    private void addUseOrgFilter(String entity, Map<String, Object> fullData, Map<String, Object> data, List<QFilter> filters) {
        if (this.useOrgProp == null) {
            return;
        }
        Object orgData = null;
        if (fullData != null && fullData.containsKey(useOrgProp)) {
            orgData = fullData.get(useOrgProp);
        } else if (data != null && data.containsKey(useOrgProp)) {
            orgData = data.get(useOrgProp);
        }
        if (orgData == null) {
            return;
        }
        if (!(orgData instanceof Map)) {
            throw new RestApiException(String.format(ResManager.loadKDString("组织属性%1$s赋值类型不合法，实际类型：%2$s", "MaterielPropSetter_1", "bos-open-v3-core"), useOrgProp, orgData.getClass().getSimpleName()), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
        Map<String, Object> orgMap = new HashMap<>((Map<String, Object>) orgData);
        // Removing "id" from this copy leaves only condition fields in orgMap for getFilters; the
        // caller's data keeps its id.
        long id = D.l(orgMap.remove("id"));
        if (id != 0) {
            // An explicit id must exist in bos_org, otherwise the request fails instead of being
            // ignored.
            if (!QueryServiceHelper.exists("bos_org", id)) {
                throw new RestApiException(String.format(ResManager.loadKDString("组织属性%1$s找不到id值为 %2$s 的数据", "MaterielPropSetter_2", "bos-open-v3-core"), useOrgProp, id), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
        } else {
            //没有传id且组织map为空，则直接跳出
            if (CollectionUtils.isEmpty(orgMap)) {
                return;
            }
            // If the conditions name no property of bos_org or match no organization, id stays 0
            // and no org filter is added, so the material lookup runs unrestricted.
            DynamicObject org = BusinessDataServiceHelperProxy.loadSingleByFilter(
                    EntityMetadataCache.getDataEntityType("bos_org"), getFilters(orgMap, "bos_org").toArray(new QFilter[0]));
            if (org != null) {
                id = org.getLong("id");
            }
        }
        //如果组织id不为0
        if (id != 0) {
            QFilter filter = BaseDataOrgUseRangAdapter.getBaseDataFilter(entity, id);
            // A null range filter is skipped rather than added to the filter list.
            if (filter != null) {
                filters.add(filter);
            }
        }
    }

    /**
     * 判断物料是否按主数据属性取值赋值
     * @param prop 物料控件
     */
    public static boolean hasOpPolicy(MaterielProp prop) {
        BasedataEntityType bdType = (BasedataEntityType) prop.getComplexType();
        // All three checks must hold: master-id type equal to 2, a non-blank master-id property
        // name, and that property present in the type's properties.
        return bdType.getMasteridType() == 2 && StringUtils.isNotBlank(bdType.getMasteridPropName()) && bdType.getProperties().containsKey(bdType.getMasteridPropName());
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        // With the policy on and a loaded material, nothing is written for this property when
        // there are no selectors at all.
        if (hasOpPolicy && val instanceof DynamicObject) {
            if (requires == null || requires.isEmpty()) {
                return;
            }
            DynamicObject simpleObj = (DynamicObject) val;
            // A map selector yields the selected fields with number and name replaced from the
            // master record. Any other selector yields only the material's primary key.
            if (requires.get(property) instanceof Map) {
                Map<String, Object> childSelectors = (Map) requires.get(property);
                Map<String, Object> result = DynamicObjectUtil.object2Map(simpleObj, childSelectors);
                resetNumberAndName(childSelectors, simpleObj, result);
                map.put(property, result);
            } else {
                //选择器类型,赋值主数据id
                map.put(property, simpleObj.getPkValue());
            }
        } else {
            super.setMapValue(map, requires, property, obj);
        }
    }

    /**
     * 物料的number和name取自主数据，故这里要重新对number和name进行取值
     *
     * @param childSelectors 子选择器
     * @param simpleObj      物料对象
     * @param result         结果
     */
    private void resetNumberAndName(Map<String, Object> childSelectors, DynamicObject simpleObj, Map<String, Object> result) {
        // Without a master record, the values already produced by object2Map are left as they are.
        DynamicObject dynamicObject = simpleObj.getDynamicObject(masteridPropName);
        if (dynamicObject == null){
            return;
        }
        if (childSelectors.containsKey(NUMBER)){
            result.put(NUMBER,dynamicObject.getString(NUMBER));
        }
        Object name = childSelectors.get(NAME);
        ILocaleString iLocaleString = dynamicObject.getLocaleString(NAME);
        // A map name selector returns exactly the languages it lists, e.g. {"zh_CN":1,"en_US":1}
        // gives both entries from the master's locale string. Any other non-null selector returns
        // only the current language, and an absent selector leaves name untouched.
        if (name instanceof Map) {
            Map<String, Object> temp = (Map<String, Object>) name;
            Map<String, Object> langMap = new HashMap<>(temp.size());
            for (Map.Entry<String, Object> entry : temp.entrySet()) {
                langMap.put(entry.getKey(), iLocaleString.get(entry.getKey()));
            }
            result.put(NAME,langMap);
        } else if (name != null) {
            String lang = Lang.get().name();
            Map<String, Object> langMap = new HashMap<>(1);
            langMap.put(lang,iLocaleString.get(lang));
            result.put(NAME,langMap);
        }
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        // The base requirements are set first, and the master-id fields are then added under the
        // same property's selector map.
        super.setRequiresMap(property, dbRequires, requires);
        Object value = dbRequires.get(property);
        if (hasOpPolicy && value instanceof Map) {
            Map<String, Object> dbRequiresTemp = (Map<String, Object>) value;
            Object o = dbRequiresTemp.get(masteridPropName);
            if (o instanceof Map) {
                Map<String, Object> childMap = (Map<String, Object>) o;
                //number固定设置为1，name未指定时设置为1
                childMap.put(NUMBER, 1);
                childMap.putIfAbsent(NAME,1);
            } else {
                //设置number name为1
                Map<String, Object> childMap = new HashMap<>(2);
                childMap.put(NUMBER, 1);
                childMap.put(NAME,1);
                dbRequiresTemp.put(masteridPropName,childMap);
            }
        }
    }
}
