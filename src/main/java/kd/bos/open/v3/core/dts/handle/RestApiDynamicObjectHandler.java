/*
 * Handler for REST API definitions that disables every exported record and refuses to save over a
 * stored record that is still enabled.
 */
package kd.bos.open.v3.core.dts.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RestApiDynamicObjectHandler extends DefaultDynamicObjectHandler {

    public RestApiDynamicObjectHandler(String entityNumber) {
        super(entityNumber);
    }

    @Override
    public void beforeExport(DynamicObject obj) {
        super.beforeExport(obj);

        // 导出的数据一律禁用
        obj.set("enable", "0");
    }

    @Override
    public void save(DynamicObject obj, boolean isNew, Map<String, Object> externInfo) {

        // Only updates are checked; a new record has no stored row to compare.
        if (!isNew) {
            // Matches the stored row with this primary key whose enable value is 1, so the check
            // reads stored state, not the incoming object.
            QFilter filter = new QFilter("id", "in", obj.getPkValue())
                    .and("enable", "=", "1");

            String entityName = obj.getDataEntityType().getName();
            if (QueryServiceHelper.exists(entityName, filter.toArray())) {
                String pattern = ResManager.loadKDString("%1$s 已启用，请先禁用", "RestApiDynamicObjectHandler_0",
                        "bos-open-v3-core");
                // Throwing here stops the save completely, and the message is filled with the
                // record's number.
                throw new RestApiException(HttpStatusCode.INTERNAL_SERVER_ERROR, null, pattern, obj.getString("number"));
            }
        }

        // The base save sets the creator on new records and runs the save operation.
        super.save(obj, isNew, externInfo);
    }
}
