/*
 * Turns request operation parameters into an OperateOption and enforces request rules read from
 * those same parameters. The row check runs only when property-change firing on add is requested.
 * It then counts the entry rows in the body and compares them with a per-tenant limit, failing the
 * request when the count is over.
 */
package kd.bos.open.v3.core.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.McConfigUtil;

public class OpApiUtil {

    public static OperateOption getOperateOption(Map<String, String> opParameterMap) {
        OperateOption operateOption = OperateOption.create();
        for (Map.Entry<String, String> entry : opParameterMap.entrySet()) {
            // Every parameter is copied as-is; no key is filtered and no value is parsed here.
            operateOption.setVariableValue(entry.getKey(), entry.getValue());
        }
        return operateOption;
    }

    @Deprecated
    public static Map<String, String> getMapOperateOption(Map<String, String> opParameterMap) {
        return getOperateOption(opParameterMap).getVariables();
    }

    /**
     * 统计body中分录行数量，参数未打开，不检查。若分录总行数超过配置值，报错。
     * @param body 开放API流转的业务数据
     * @param operateOptionMap 操作选项
     * @param entityNumber 接口对应的动态对象number
     * @param isAppendEntryRows 接口是否为分录行追加
     */
    public static void checkEntryRowsForPropChanged(List<Map<String, Object>> body,
                                                    Map<String, String> operateOptionMap,
                                                    String entityNumber,
                                                    boolean isAppendEntryRows) {
        // An absent option counts as "false"; any other value, including "true" or "False", turns
        // the check on.
        String firePropChangedOnAdd = operateOptionMap.getOrDefault("firePropChangedOnAdd", "false");
        if ("false".equals(firePropChangedOnAdd)) {
            return;
        }
        if ( isAppendEntryRows){
            // For appends, each body element counts as one entry row.
            checkRows(body.size());
            return;
        }
        // 统计分录下的所有分录
        int curRows = 0;
        Map<String, EntityType> allEntities = getAllEntities(entityNumber);
        for (Map<String, Object> map : body) {
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String entryKey = entry.getKey();
                // Only keys at the top level of each body map are looked up, and only List values
                // are counted; other values under an entity key are ignored.
                Object o = map.get(entryKey);
                if (o instanceof List) {
                    List<Map<String, Object>> entryRows = (List<Map<String, Object>>) o;
                    curRows = curRows + entryRows.size();
                }
            }
        }
        // For example, two body maps each holding 150 rows under one entry key give 300, which is
        // above the default limit of 200.
        checkRows(curRows);
    }

    private static void checkRows(int curRows) {
        // This is a tenant-level setting, with 200 used when it is absent. The comparison is
        // strict, so a count equal to the limit passes.
        String value = McConfigUtil.getPropertyByCurrTenant("OpenApi.EntryRowsForPropChanged", "200");
        int rowsFromMcCfg = DataUtil.i(value);
        if (curRows > rowsFromMcCfg) {
            throw new InvalidRequestException(
                    String.format(ResManager.loadKDString("触发值更新事件时，分录行数超限：当前%1$s行，上限%2$s行。请删减分录或联系管理员调整配置。", "OpApiUtil_0", "bos-open-v3-core"), curRows, rowsFromMcCfg));
        }
    }

    private static Map<String, EntityType> getAllEntities(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // The main entity's own key is dropped, so only child entities are searched for in the
        // body.
        allEntities.remove(entityNumber);
        return allEntities;
    }

    public static boolean getStrictValidation(Map<String, String> operateOptionMap) {
        // The default is strict; only the exact text "true" keeps it on, so "TRUE" turns it off.
        String strictValidation = operateOptionMap.getOrDefault("strictvalidation", "true");
        return "true".equals(strictValidation);
    }
}
