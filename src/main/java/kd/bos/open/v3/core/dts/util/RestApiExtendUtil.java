/*
 * Static helpers that decide how imported REST API and service-integration records are treated.
 * Each check compares a field of the imported DynamicObject ("is_extended", "isv" or "type") with
 * the current ISV identity from ISVServiceHelper or with the entity-action operation type.
 */
package kd.bos.open.v3.core.dts.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * 描述：处理扩展标识优化
 */
public class RestApiExtendUtil implements RestApiCommonConst {

    public static String getIsvId(){
        return ISVServiceHelper.getISVInfo().getId();
    }

    public static boolean isKingdeeISV(){
        return ISVServiceHelper.isKingdeeISV();
    }

    @Deprecated
    public static boolean enableExtControl(){
        return RestApiUtil.allowOpenApiExtensions();
    }

    /**
     * 控制是否允许导入已扩展的API、服务集成（金蝶ISV不允许导入已扩展的数据）
     * @param source 导入的数据实体
     * @return true-允许导入 false-不允许导入
     */
    public static boolean canImportKinngdee(DynamicObject source){
        // A missing is_extended value counts as not extended, so an import is refused only when a
        // Kingdee ISV imports a record whose flag equals Boolean.TRUE.
        Object isExtended = source.get("is_extended");
        if (isKingdeeISV() && (isExtended != null && isExtended.equals(Boolean.TRUE))){
            return false;
        }
        return true;
    }

    /**
     * ISV自己导出的API不进行单据API的归并
     * @param source 导入的数据实体
     * @return true-不进行归并 false-进行归并
     */
    public static boolean notNeedMergeEntry(DynamicObject source){
        Object isvByAPI = source.get("isv");
        // The raw field value is compared with the ISV id string, so a value that is not an equal
        // string never matches and the merge still happens.
        if (!isKingdeeISV() && (isvByAPI != null && isvByAPI.equals(getIsvId()))){
            return true;
        }
        return false;
    }

    /**
     * 控制是否允许ISV导入其他供应商的API、服务集成
     * @param source 导入的数据实体
     * @return true-允许导入 false-不允许导入
     */
    public static boolean canImportNoKinngdee(DynamicObject source){
        Object isvByAPI = source.get("isv");
        // A null isv or a Kingdee ISV both give false; for any other ISV with isv present, the
        // result is the opposite of notNeedMergeEntry.
        if (!isKingdeeISV() && (isvByAPI != null && !isvByAPI.equals(getIsvId()))){
            return true;
        }
        return false;
    }

    public static boolean isOperationApi(DynamicObject source){
        Object type =  source.get("type");
        if (null != type){
            if (type.equals(OperationType.ENTITY_ACTION.getType())){
                return true;
            }
        }
        return false;
    }

}
