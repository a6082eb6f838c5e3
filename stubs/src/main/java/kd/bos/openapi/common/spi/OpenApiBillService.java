/*
 * Stand-in for the host platform: the licence check for business objects. There is no licence
 * here, so checkLicenseByAppAndBizObj2 always refuses by throwing an OpenApiException (code 403)
 * with a licence message; nothing lets a call pass it.
 */
package kd.bos.openapi.common.spi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

public class OpenApiBillService {

    public void checkLicenseByAppAndBizObj2(String appId, String bizObjId, long userId) {
        throw new OpenApiException("403", ResManager.loadKDString(
                "没有应用“%1$s”业务对象“%2$s”的许可，不能调用。", "OpenApiBillService_0", ResSystemType.BASE.getType(),
                appId, bizObjId));
    }
}
