/*
 * Stand-in for the host platform: the v2 platform's save service for REST API rows, registered by
 * the start as the micro-service "RestApiSaveService". Each row (field values with "id") becomes a
 * record through the engine's own conversion (DynamicObjectUtil and its property setters): with
 * isInsert the row is a new record (an id already stored is refused with 409), otherwise the
 * stored record of the id (404 when there is none) is changed; entry rows are replaced, or with
 * "$isPartUpdateApi" only the rows sent are changed. With the parameter bos_save_appendentryrows
 * =true the entry rows sent are added to the stored record, whose own rows stay. The records are
 * saved through the "save" operation, with the operation parameters as option variables.
 * execute saves all rows in one run and returns its OperationResult. execute2 saves row by row and
 * returns an OpenApiV3SaveResult: per row billIndex, billStatus, id, number and errors (a refusal
 * or conversion failure of one row does not stop the others), and the counts.
 */
package kd.bos.openapi.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil.IdChecker;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveSummary;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RestApiSaveService {

    public OperationResult execute(String appId, String entityNumber, List<Map<String, Object>> rows,
                                   Map<String, String> opParameters, boolean isInsert) {
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = toObject(entityNumber, rows.get(i), opParameters, isInsert);
        }
        return OperationServiceHelper.executeOperate("save", entityNumber, objects, option(opParameters));
    }

    public OpenApiV3SaveResult execute2(String appId, String entityNumber, List<Map<String, Object>> rows,
                                        Map<String, String> opParameters, boolean isInsert) {
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        int failCount = 0;
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            List<String> errors = new ArrayList<>();
            try {
                OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber,
                        new DynamicObject[]{toObject(entityNumber, row, opParameters, isInsert)}, option(opParameters));
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    errors.add(info.getMessage());
                }
                if (!result.isSuccess() && errors.isEmpty()) {
                    errors.add(result.getMessage());
                }
            } catch (RuntimeException e) {
                errors.add(e.getMessage());
            }
            if (!errors.isEmpty()) {
                failCount++;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("billIndex", i);
            item.put("billStatus", errors.isEmpty());
            item.put("id", row.get("id"));
            item.put("number", row.get("number"));
            item.put("errors", errors);
            data.add(item);
        }
        return new OpenApiV3SaveResult(new OpenApiV3SaveSummary(rows.size(), failCount), data);
    }

    private static DynamicObject toObject(String entityNumber, Map<String, Object> row, Map<String, String> opParameters,
                                          boolean isInsert) {
        if ("true".equals(opParameters.get("bos_save_appendentryrows"))) {
            // The stored record with the rows sent as its entry rows; the append save keeps the stored rows.
            Map<String, Object> append = new HashMap<>(row);
            append.remove("$isPartUpdateApi");
            return DynamicObjectUtil.map2ObjectCheckId(entityNumber, append, IdChecker.IdIsNotExistThrowException);
        }
        return DynamicObjectUtil.map2ObjectCheckId(entityNumber, row,
                isInsert ? IdChecker.IdExistThrowException : IdChecker.IdIsNotExistThrowException);
    }

    private static OperateOption option(Map<String, String> opParameters) {
        OperateOption option = OperateOption.create();
        opParameters.forEach(option::setVariableValue);
        return option;
    }
}
