/*
 * Checks the license for a REST API's app and its bound business object. The business object id
 * comes from the "bizobject" entry of the API configuration, and the check runs for the current
 * request user only when both ids are non-null.
 */
package kd.bos.open.v3.core.model.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

public class OperationApiUtil {

    public static void checkBillLicense(AbstractRestApi restApi) {
        final String appId = D.s(restApi.getAppRealId());
        String bizObjId = null;
        DynamicObject cfg = restApi.getCfg();

        DynamicObject obj = (DynamicObject) cfg.get("bizobject");
        if (obj != null) {
            bizObjId = D.s(obj.getPkValue());
        }

        if (appId != null && bizObjId != null) {
            OpenApiDataServiceFactory.getOpenApiBillService().checkLicenseByAppAndBizObj2(appId, bizObjId,
                RequestContext.get().getCurrUserId());
        }
    }
}
