/*
 * Ends the request with 403 FORBIDDEN, naming the entity, when the given user has no view
 * permission for that entity in the given app.
 */
package kd.bos.open.v3.core.model.api.op;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ViewPermUtil {

	public static void check(long userId, String appId, String entityNum) {
		boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId, appId, entityNum);
		if (!hasViewPermission) {
			throw new RestApiException(String.format(
					ResManager.loadKDString("当前用户没有实体%s的查询权限。",
							"viewPermUtil_0",
							"bos-open-v3-core"),
					entityNum), HttpStatusCode.FORBIDDEN);
		}
	}

}
