/*
 * Stand-in for the host platform: saving records. save writes them straight to the database (see
 * BusinessDataWriter: new ids, audit fields, entries) without the operation's rules or plug-ins;
 * saveOperate runs the "save" operation (see OperationServiceHelper).
 */
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    /** Saves the records and returns them (now with their ids). */
    public static Object[] save(DynamicObject[] dataEntities) {
        BusinessDataWriter.save(dataEntities, false);
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
