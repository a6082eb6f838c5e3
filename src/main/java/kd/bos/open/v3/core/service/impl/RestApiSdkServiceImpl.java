/*
 * Deletes entry rows from a stored business object. It loads the object, converts the requested
 * entry ids, removes the matching rows, then saves the whole object and reports the removed ids
 * with a timestamp.
 */
package kd.bos.open.v3.core.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.core.model.api.op.OpRestApiUtil;
import kd.bos.open.v3.core.service.RestApiSdkService;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.openapi.common.util.DataUtil;

public class RestApiSdkServiceImpl implements RestApiSdkService {
    @Override
    public Map<String, Object> deleteEntry(String entityNumber, Object pk, String entryKey, Object formatBody, Map<String, String> option) {
        DynamicObject dynamicObject = OpRestApiUtil.getDynamicObject(entityNumber, pk);
        Map<String, Object> bodyMap = OpRestApiUtil.getBodyMap(formatBody);
        // The ids must be Longs before the existence check reads them from the body map.
        tranferLongIds(entryKey, bodyMap);
        HashSet<Long> existIdList = OpRestApiUtil.checkEntryExistAndRemove(entryKey, bodyMap, dynamicObject);
        // The removal is persisted through the save operation, with strict checking and with
        // options built from the string map.
        OperationHelper.executeOperateWithStrictCheck("save", entityNumber, OpApiUtil.getOperateOption(option), dynamicObject);
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", existIdList);
        result.put("delete_time", new Date());
        return result;
    }

    private static void tranferLongIds(String entryKey, Map<String, Object> bodyMap) {
        // For entryKey "entryentity" the key is "entryentity_id"; a list such as ["1", 2] is
        // replaced by Longs from DataUtil.l, while a missing key or a non-list value is left as
        // is.
        String key = entryKey + "_" + "id";
        Object entryIdList = bodyMap.get(key);
        if (entryIdList instanceof List) {
            List list = (List) entryIdList;
            List<Long> longList = new ArrayList<>(list.size());
            for (Object object : list) {
                longList.add(DataUtil.l(object));
            }
            bodyMap.put(key, longList);
        }
    }
}
