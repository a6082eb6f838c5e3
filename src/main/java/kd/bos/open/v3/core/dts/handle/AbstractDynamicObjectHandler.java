/*
 * Moves platform entity records to and from JSON for data transfer, and merges incoming REST API
 * definitions into stored records so that extended entries survive the save. On import,
 * jsonToObject drops creator, modifier and timestamp values and rejects extended APIs in a
 * standard environment before it builds the object. beforeSave either returns the source unchanged
 * or builds a target, either new or loaded by primary key. It then copies properties into that
 * target recursively, and merges the filter, sort, query, request body and response body entries
 * by key instead of replacing them. save sets the creator on new records and runs the save
 * operation with the cache plugin switched off.
 */
package kd.bos.open.v3.core.dts.handle;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.RestApiDtsSymbol;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.core.util.KTypeReference;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDynamicObjectHandler implements RestDynamicObjectHandler, RestApiCommonConst {

    /**
     * Entity number used to create and load targets in beforeSave, to read metadata in
     * removeCreateAndModify, and to run the save operation.
     */
    private final String entityNumber;

    private static final Log log = LogFactory.getLog(AbstractDynamicObjectHandler.class);

    /**
     * The two suffixes are matched against property names with contains(). The prefix constants
     * only serve as selector tokens compared with equals() in mergeQuery, mergeEntry and
     * getEntryMap.
     */
    private static final String _extended = "_extended";
    private static final String _isv = "isv";
    private static final String prefixQuery = "req_query";
    private static final String prefixFilter = "filter";
    private static final String prefixSort = "sort";
    private static final String prefixReq = "req_body";
    private static final String prefixResp = "resp_body";

    /**
     * Entry property names whose rows are merged into the target instead of cleared and recopied.
     * mergeEntry2 switches on the entry type name, not the property name, so a name listed here
     * only merges if its type name matches one of the cases there.
     */
    private static final Set<String> needMergeEntry = Collections.unmodifiableSet(new HashSet<String>(){{
        add("open_rest_filter_entry");
        add("open_rest_sort_entry");
        add("open_rest_req_querys");
        add("open_rest_req_body");
        add("open_rest_resp_body");
    }});

    /**
     * Populated once in the static block and handed out only through the read-only view from
     * excludedFields.
     */
    private static final Set<String> ignoreFields = new HashSet<>(16);

    static {
        ignoreFields.add("multilanguagetext");
        ignoreFields.add("creater");
        ignoreFields.add("creater_id");
        ignoreFields.add("creator");
        ignoreFields.add("creator_id");
        ignoreFields.add("modifier");
        ignoreFields.add("modifier_id");
    }

    public AbstractDynamicObjectHandler(String entityNumber) {
        this.entityNumber = entityNumber;
    }


    @Override
    public String forEntity() {
        return entityNumber;
    }

    public String objectToJson(DynamicObject object) {
        Map<String, Object> data = DynamicObjectUtil.object2Map(object);
        return JacksonHelper.writeValueAsString2(data);
    }

    /**
     * Creator and modify data is stripped before the extended-API check and before map2Object, so
     * imported values for those fields never reach the built object.
     */
    public DynamicObject jsonToObject(String json) {
        Map<String, Object> data = JacksonHelper.readValue2(json, new KTypeReference<Map<String, Object>>() {});
        removeCreateAndModify(data);
        isCanImportKingdee(data);
        return DynamicObjectUtil.map2Object(forEntity(), data);
    }


    /**
     * @Description 判断：如果是Kingdee环境，不允许导入已扩展的API
     * @param data 导入的数据
     */
    private static void isCanImportKingdee(Map<String, Object> data){
        // Throws only when is_extended is true and the environment is a standard development one.
        // Any other import passes through unchanged.
        if (null != data && data.containsKey("is_extended") && (Boolean)data.get("is_extended") && RestApiUtil.isStandardDevEnv()) {
            String loadKDString = ResManager.loadKDString("当前环境开发商标识为Kingdee，不允许导入已扩展的API。此API编码为：%1$s。"
                    , "AbstractDynamicObjectHandler1", "bos-open-v3-core");
            throw new KDException(String.format(loadKDString, data.get("number")));
        }
    }


    /**
     * @Description 数据保存之前的扩展，用于处理 Open API 扩展字段的数据迁移。
     * @param source 来源对象
     * @param isNew 是否新增
     * @param externInfo 扩展数据
     * @param restApiDtsSymbol RestApi 数据迁移符号
     * @return kd.bos.dataentity.entity.DynamicObject 目标对象
     */
    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, RestApiDtsSymbol restApiDtsSymbol) {
        // Any of these three early exits returns the source as is, so the merge below runs only
        // for operation APIs that are neither references nor cloud imports without extensions
        // allowed.
        if (restApiDtsSymbol.getFromCloud() && !RestApiUtil.allowOpenApiExtensions()) {
            return source;
        }
        if (restApiDtsSymbol.isRef()) {
            return source;
        }
        if (!RestApiUtil.isKingdeeOperationApi(source)) {
            return source;
        }

        DynamicObject target;
        // A new record gets an empty object of this entity; otherwise the stored record with the
        // source's primary key is loaded so its existing rows can be merged.
        if (isNew) {
            target = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        } else {
            target = BusinessDataServiceHelper.loadSingle(source.getPkValue(), entityNumber);
        }
        // 不存在已扩展的Open API时返回源数据
        if (!RestApiUtil.isExistExtendedApi(source, target)) {
            return source;
        }
        // Properties come from the target's type, so only fields that type declares are copied.
        // The header counts as level 1.
        DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
        copyProperty(source, target, properties, 1, isNew);
        return target;
    }

    /**
     * @Description 复制属性操作
     * @param source 源对象
     * @param target 目标对象
     * @param properties 在目标对象中扫描到的所有属性
     * @param level 扫描的层数，避免在树型列表中的递归循环
     * @param isNew 是否为新增
     * @return void
     */
    private void copyProperty(DynamicObject source, DynamicObject target, DataEntityPropertyCollection properties, int level, boolean isNew){
        // Level 1 is the header and level 2 an entry row. Calls at deeper levels return at once,
        // so properties nested below entry rows are not copied.
        if (level > 2) {
            return;
        }
        for (IDataEntityProperty property : properties) {
            // Skips multilanguagetext and primary-key properties that are reference ids.
            if (notIncludeProperty(property)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection srcEntryList = source.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection tarEntryList = target.getDynamicObjectCollection(property.getName());
                // Merged entries keep the target's existing rows. Every other entry is replaced
                // wholesale from the source.
                if (needMergeEntry.contains(property.getName())) {
                    mergeEntry2(srcEntryList, tarEntryList);
                    continue;
                }
                // The clear runs before the empty check, so an empty or null source entry leaves
                // the target entry empty.
                tarEntryList.clear();
                if (CollectionUtil.isEmpty(srcEntryList)) {
                    continue;
                }
                DataEntityPropertyCollection entryProperties = null;
                boolean isFirst = true;
                for (DynamicObject srcEntry : srcEntryList) {
                    // addNew creates a row of the target entry's own type. Its property list is
                    // read from the first row and reused for the rest.
                    DynamicObject tarEntry = tarEntryList.addNew();
                    if (isFirst) {
                        // 按照单据设计的原理，该层的数据都可以使用同一个结构
                        isFirst = false;
                        entryProperties = tarEntry.getDataEntityType().getProperties();
                    }
                    copyProperty(srcEntry, tarEntry, entryProperties, level + 1, isNew);
                }
            } else {
                // Creator and create date get special handling only on the header; entry rows copy
                // these like any other property.
                if (level == 1) {
                    // A new record gets the current user object and the current time. An existing
                    // record keeps its stored id, creator and create date because those properties
                    // are skipped.
                    if (isNew) {
                        // 新建数据时，创建人取当前用户，创建时间取当前时间
                        if (property instanceof CreaterProp) {
                            target.set(property.getName(), getContextUser());
                            continue;
                        } else if (property instanceof CreateDateProp) {
                            target.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
                            continue;
                        }
                    } else {
                        // 如果不是新建数据，不允许复制该属性
                        if ("id".equals(property.getName()) ||
                                property instanceof CreaterProp || property instanceof CreateDateProp) {
                            continue;
                        }
                    }
                }
                // All remaining properties go through the overridable single-property hook, which
                // by default copies the raw value.
                copyProperty(source, target, property.getName());
            }
        }
    }

    /**
    * @Description 合并筛选、请求参数、排序字段、请求报文、响应报文
    * @param srcEntryList 源对象
    * @param tarEntryList 目标对象
    * @return void
    */
    private void mergeEntry2(DynamicObjectCollection srcEntryList, DynamicObjectCollection tarEntryList){
        // Dispatches on the target entry's type name; an unknown name falls to the default case
        // and leaves the target untouched.
        if (tarEntryList == null) {
            return;
        }
        DynamicObjectType tarEntryDynamicType = tarEntryList.getDynamicObjectType();
        switch (tarEntryDynamicType.getName()) {
            case "open_rest_filter_entry":
                mergeQuery(srcEntryList, tarEntryList, prefixFilter);
                break;
            case "open_rest_sort_entry":
                mergeQuery(srcEntryList, tarEntryList, prefixSort);
                break;
            case "open_rest_req_querys":
                mergeQuery(srcEntryList, tarEntryList,prefixQuery);
                break;
            case "open_rest_req_body":
                mergeEntry(srcEntryList, tarEntryList, prefixReq);
                break;
            case "open_rest_resp_body":
                mergeEntry(srcEntryList, tarEntryList,prefixResp);
                break;
            default:
                break;
        }
    }


    /**
     * Override point for subclasses that need to transform a value while it is copied.
     */
    protected void copyProperty(DynamicObject src, DynamicObject tar, String prop) {
        tar.set(prop, src.get(prop));
    }

    /**
     * 判断是否不包含该属性
     *
     * @param property 当前属性
     * @return 不包含时为 true
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        // && binds tighter than ||, so this is true for multilanguagetext or for a PKFieldProp
        // whose isRefId is true.
        return "multilanguagetext".equals(property.getName()) ||
                property instanceof PKFieldProp && ((PKFieldProp) property).isRefId();
    }

    /**
     * @Description 获取当前用户信息
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject getContextUser(){
        // Loads the full bos_user object for the current user id, which copyProperty stores on
        // creator properties. setCreator stores only the raw id.
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
    * @Description 处理筛选参数、请求参数、排序字段
    * @param sourceEntry 源对象
    * @param targetEntry 目标对象
    * @param prefix 处理的内容前缀
    * @return void
    */
    private void mergeQuery(DynamicObjectCollection sourceEntry, DynamicObjectCollection targetEntry, String prefix){
        // Does nothing for a null or empty source or a null target. An empty target simply
        // receives every source row.
        if (sourceEntry == null || sourceEntry.isEmpty() || targetEntry == null) {
            return;
        }
        if (targetEntry.isEmpty()) {
            targetEntry.addAll(sourceEntry);
            return;
        }
        // 取值
        Map<String, DynamicObject> sourceMap = getEntryMap(sourceEntry, prefix);
        Map<String, DynamicObject> targetMap = getEntryMap(targetEntry, prefix);
        sourceMap.forEach((key, value) -> {
            // 取第一个扩展字段
            IDataEntityProperty entityProperty = value.getDataEntityType().getProperties().stream().filter(property -> property.getName().contains(_extended)).findFirst().orElse(null);
            if (null == entityProperty) {
                return;
            }
            String propertyExtendedName = entityProperty.getName();
            // 存在即修改
            if (targetMap.containsKey(key)) {
                updateEntryByQuery(key, value, targetMap, propertyExtendedName);
            } else {
                // 不存在即添加
                addEntryByQuery(targetEntry, value, propertyExtendedName);
            }
        });
    }

    /**
     * @Description 筛选参数、请求参数：不存在即添加
     * @param targetEntry 目标集合
     * @param value 要添加的子项
     * @param propertyExtendedName 扩展字段的名字
     */
    private void addEntryByQuery(DynamicObjectCollection targetEntry, DynamicObject value, String propertyExtendedName){
        // Set once an isv value of kingdee has been written, so that any _extended property met
        // later keeps the false written with it.
        boolean isUpdateExtended = false;
        DynamicObject targetEntryDynamicObject = targetEntry.addNew();
        for (IDataEntityProperty property : targetEntry.getDynamicObjectType().getProperties()) {
            if (shouldSkipProperty(property)) {
                continue;
            }
            // An _extended property listed before the isv property is copied first and then
            // overwritten with false.
            if (property.getName().contains(_extended) && isUpdateExtended) {
                continue;
            }
            if (property.getName().contains(_isv)) {
                // Only a kingdee isv value is written; any other isv value leaves the new row's
                // default in place.
                if ("kingdee".equalsIgnoreCase(value.getString(property))) {
                    isUpdateExtended = true;
                    targetEntryDynamicObject.set(property, "kingdee");
                    targetEntryDynamicObject.set(propertyExtendedName, false);
                }
            } else {
                targetEntryDynamicObject.set(property, value.get(property));
            }
        }
    }

    /**
     * @Description 筛选参数、请求参数：存在，进行修改
     */
    private static void updateEntryByQuery(String key, DynamicObject value, Map<String, DynamicObject> targetMap, String propertyExtendedName) {
        // Walks the source row's properties without the seq and multilanguagetext skip used when
        // adding. A kingdee isv value forces the chosen extended property to false.
        for (IDataEntityProperty property : value.getDataEntityType().getProperties()) {
            if (property.getName().contains(_isv) && "kingdee".equalsIgnoreCase(value.getString(property))) {
                targetMap.get(key).set(property, "kingdee");
                targetMap.get(key).set(propertyExtendedName, false);
            } else {
                targetMap.get(key).set(property, value.get(property));
            }
        }
    }

    /**
    * @Description 响应报文、请求报文的处理
    * @param sourceEntry 源对象
    * @param targetEntry 目标对象
    * @param prefix 处理的内容前缀
    * @return void
    */
    private void mergeEntry(DynamicObjectCollection sourceEntry, DynamicObjectCollection targetEntry, String prefix){
        // Same empty handling as mergeQuery: nothing for a null or empty source or a null target,
        // and a full append into an empty target.
        if (sourceEntry == null || sourceEntry.isEmpty() || targetEntry == null) {
            return;
        }
        if (targetEntry.isEmpty()) {
            targetEntry.addAll(sourceEntry);
            return;
        }
        String fullNameProperty = "";
        String extendedPreix = "";
        // 不同的数据使用不用的全名和扩展字段前缀
        if (prefix.equals(prefixReq)) {
            fullNameProperty = "req_body_full_name";
            extendedPreix = "req_body_extended";
        } else {
            fullNameProperty = "resp_body_full_name";
            extendedPreix = "resp_body_extended";
        }
        // 取值
        Map<String, DynamicObject> targetMap = getCollectionFullNameMap(targetEntry, fullNameProperty);
        Map<String, DynamicObject> sourceMap = getCollectionFullNameMap(sourceEntry, fullNameProperty);
        List<IDataEntityProperty> properties = targetEntry.getDynamicObjectType().getProperties();
        if (properties == null || properties.isEmpty()) {
            return;
        }
        String finalFullNameProperty = fullNameProperty;
        String finalExtendedPreix = extendedPreix;
        sourceMap.forEach((key, sourceValue) -> {
            // A full name containing # is left untouched even when it matches. A name absent from
            // the target is appended and linked to its parent.
            if (targetMap.containsKey(key)) {
                // 是子数据项的不处理
                if (key.contains("#")) {
                    return;
                }
                // 存在，进行修改
                updateExistingEntry(targetMap.get(key), sourceValue, properties, finalExtendedPreix);
            } else {
                // 不存在，添加
                addNewEntry(targetEntry, sourceValue, properties, finalFullNameProperty);
            }
        });
    }

    /**
     * Builds the key column from the prefix. An unrecognised prefix gives every row a null key, so
     * they collapse into one map entry.
     */
    private static  Map<String, DynamicObject> getEntryMap(DynamicObjectCollection sourceEntry, String prefix){
        Map<String, DynamicObject> sourceMap = new HashMap<>();
        // 取值
        for (DynamicObject dynamicObject : sourceEntry) {
            String key = null;
            // 不同的类型筛选map中key的属性不同
            if (prefix.equals(prefixFilter)) {
                key = dynamicObject.getString("filter_column");
            } else if (prefix.equals(prefixQuery)) {
                key = dynamicObject.getString("req_query_name");
            } else if (prefix.equals(prefixSort)) {
                key = dynamicObject.getString("sort_field");
            }
            sourceMap.put(key, dynamicObject);
        }
        return sourceMap;
    }


    /**
    * @Description 响应/请求报文的修改操作
    * @param targetObj 目标对象
    * @param sourceObj 源对象
    * @param properties 当前对象的所有属性
    * @param finalExtendedPreix 当前对象扩展属性的前缀
    * @return void
    */
    private void updateExistingEntry(DynamicObject targetObj, DynamicObject sourceObj, List<IDataEntityProperty> properties, String finalExtendedPreix){
        // Set once a kingdee isv value has forced the extended property to false; any later
        // _extended property is then skipped so the false stays.
        boolean isUpdateExtended = false;
        for (IDataEntityProperty property : properties) {
            if (shouldSkipProperty(property)) {
                continue;
            }
            if (property.getName().contains(_extended) && isUpdateExtended) {
                continue;
            }
            // A non-kingdee isv value falls through and is copied from the source like any other
            // property.
            if (property.getName().contains(_isv)) {
                String souIsv = sourceObj.getString(property.getName());
                if ("kingdee".equalsIgnoreCase(souIsv)) {
                    targetObj.set(finalExtendedPreix, false);
                    targetObj.set(property, souIsv);
                    isUpdateExtended = true;
                    continue;
                }
            }
            targetObj.set(property, sourceObj.get(property));
        }
    }

    /**
    * @Description 新增子数据
    * @param targetEntry 目标集合
    * @param sourceEntry 源对象
    * @param properties 当前对象的所有属性
    * @param finalFullNameProperty 当前对象的全名属性
    * @return void
    */
    private void addNewEntry(DynamicObjectCollection targetEntry, DynamicObject sourceEntry, List<IDataEntityProperty> properties, String finalFullNameProperty){
        // Finds the target row whose full name is the parent path. For example, a full name of
        // data.items.name looks for the row named data.items; a name without a dot gives null and
        // finds no parent.
        String parentPath = getParentPath(sourceEntry.getString(finalFullNameProperty));
        DynamicObject tarObj = targetEntry.stream().filter(c -> parentPath != null && parentPath.equals(c.getString(finalFullNameProperty))).findFirst().orElse(null);
        DynamicObject newEntry = targetEntry.addNew();
        // A parent row with an id above zero makes the new row's pid that id. Without such a
        // parent, id and pid are copied from the source row.
        long id = null != tarObj ? tarObj.getLong("id") : 0;
        boolean isUpdate = false;
        for (IDataEntityProperty property : properties) {
            if (shouldSkipProperty(property)) {
                continue;
            }
            // Whichever of id and pid comes first, pid ends up as the parent's id. A pid met
            // before id is overwritten when id is reached, and one met after is skipped. The id
            // itself is not copied in that case.
            if (property.getName().equals("pid") && isUpdate) {
                continue;
            }
            if (property.getName().equals("id") && id > 0) {
                newEntry.set("pid", id);
                isUpdate = true;
            } else {
                newEntry.set(property, sourceEntry.get(property));
            }
        }
    }


    /**
    * @Description 获取字符串的父名字
    * @param path 全名字符串
    * @return java.lang.String
    */
    public static String getParentPath(String path) {
        // Examples: a.b.c gives a.b, .a gives an empty string, a gives null, and null or an empty
        // string gives null.
        if (path == null || path.isEmpty()) {
            return null;
        }
        // 查找最后一个.的位置
        int lastDotIndex = path.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return path.substring(0, lastDotIndex);
        } else if (lastDotIndex == 0) {
            // 当前字符串是根，没有父名字
            return "";
        }
        // 当前字符串没有父名字
        return null;
    }

    /**
    * @Description 判断当前属性是否需要跳过
    * @param property 当前属性
    * @return boolean
    */
    private boolean shouldSkipProperty(IDataEntityProperty property){
        // Shared by the query add path and both body paths: seq and multilanguagetext are never
        // copied there.
        return "seq".equals(property.getName()) || "multilanguagetext".equals(property.getName());
    }


    /**
    * @Description 获取每个项目map集合，key为fullName属性的值
    * @param targetEntry 目标集合
    * @param fullNameProperty fullName字段名
    * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
    */
    private static Map<String, DynamicObject> getCollectionFullNameMap(DynamicObjectCollection targetEntry, String fullNameProperty) {
        // Keys are full names; when full names repeat, the last row wins.
        Map<String, DynamicObject> targetMap = new HashMap<>();
        for (DynamicObject targetObj : targetEntry) {
            String fullNameValue = targetObj.getString(fullNameProperty);
            if (StringUtil.isEmpty(fullNameValue)) {
                // 全名为空的数据不处理
                continue;
            }
            targetMap.put(fullNameValue, targetObj);
        }
        return targetMap;
    }

    /**
     * Only new records get a creator; updates keep whatever the object already holds.
     */
    public void save(DynamicObject obj, boolean isNew, Map<String, Object> externInfo) {
        if (isNew) {
            //设置创建者
            setCreator(obj);
        }
        OperateOption option = OperateOption.create();
        // 导入数据时标记跳过缓存插件的执行
        option.setVariableValue("ignore_cache_plugin", "true");
        OperationHelper.saveOperate(entityNumber, new DynamicObject[]{obj}, option);
    }

    /**
     * No-op hook called with a saved batch; subclasses may override it.
     */
    @Override
    public void afterSave(List<DynamicObject> batch) {

    }

    /**
     * No-op hook run on each record before export; RestApiDynamicObjectHandler overrides it.
     */
    public void beforeExport(DynamicObject obj) {

    }

    /**
     * Returns a read-only view over the shared static set, so callers cannot change it.
     */
    public Set<String> excludedFields() {
        return Collections.unmodifiableSet(ignoreFields);
    }

    private void setCreator(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof CreaterProp) {
                // Stores the current user id directly on every creator property of the object's
                // type.
                object.set(property.getName(), RequestContext.get().getCurrUserId());
                continue;
            }
        }
    }

    /**
     * 清除创建和修改相关数据
     *
     * @param data 导入的数据
     */
    private void removeCreateAndModify(Map<String, Object> data) {
        // Reads this entity's metadata so that field names are taken from the actual creator,
        // modifier and date properties, not fixed strings.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(forEntity());
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof CreaterProp || property instanceof ModifierProp) {
                // 忽略创建人、修改人数据
                data.remove(property.getName());
                // The cast treats creator and modifier properties as user properties, so the
                // reference-id key is removed along with the property key.
                String refIdPropName = ((UserProp) property).getRefIdPropName();
                data.remove(refIdPropName);
            }
            if (property instanceof CreateDateProp || property instanceof ModifyDateProp) {
                // 忽略创建时间、修改时间数据
                data.remove(property.getName());
            }
        }
    }

}
