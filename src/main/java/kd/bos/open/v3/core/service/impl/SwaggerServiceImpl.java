/*
 * Builds the OpenAPI description map for a set of APIs. getInfo checks the user's view permission
 * and its arguments, then resolves the group type. It then either uses the caller's ids or queries
 * open_rest_api for the APIs in the group or business cloud, and it hides built-in APIs unless a
 * system parameter allows them.
 */
package kd.bos.open.v3.core.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.service.SwaggerService;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class SwaggerServiceImpl implements SwaggerService {

    public static final String DEFAULT_GROUP_NAME = "_DefaultGroup_";

    @Override
    public Map<String, Object> getInfo(Object groupId, List<Long> ids, String type) {
        // Permission is checked before the arguments, so a user without view rights gets the
        // permission error even when the input is also bad.
        boolean hasViewPer =
                PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), "open", "open_rest_swagger_ui");
        if (!hasViewPer) {
            throw new InvalidRequestException(ResManager.loadKDString("无此接口的权限",
                "SwaggerServiceImpl_4",
                "bos-open-v3-core"));
        }
        if (groupId == null) {
            throw new InvalidRequestException(ResManager.loadKDString("groupId 不能为空",
                "SwaggerServiceImpl_1",
                "bos-open-v3-core"));
        }
        if (StringUtils.isEmpty(type)) {
            throw new InvalidRequestException(ResManager.loadKDString("type 不能为空",
                "SwaggerServiceImpl_2",
                "bos-open-v3-core"));
        }
        OpenAPIBuilder.GroupType groupType = OpenAPIBuilder.GroupType.getByName(type);
        List<Long> apiIds = getIds(groupId, ids, groupType);
        // When no id list resulted, the ternary passes null straight to addPathItems.
        OpenAPIBuilder builder = OpenAPIBuilder.build(groupType)
                .servers()
                .components()
                .addPathItems(apiIds == null ? null : apiIds.toArray(new Long[0]));
        return builder.toMap();
    }

    private static List<Long> getIds(Object groupId, List<Long> ids, OpenAPIBuilder.GroupType groupType) {
        // Caller-supplied ids win and skip both the switch below and the built-in API filter.
        if (!CollectionUtils.isEmpty(ids)) {
            return ids;
        }
        QFilter qFilter;
        switch (groupType) {
            case group:
                // group compares a long converted with D.l, while bizcloud passes groupId as
                // given.
                qFilter = new QFilter("group.id", "=", D.l(groupId));
                break;
            case bizcloud:
                qFilter = new QFilter("app.bizcloud.id", "=", groupId);
                break;
            default:
                throw new InvalidRequestException(ResManager.loadKDString("type 必须是 group 或 bizcloud",
                    "SwaggerServiceImpl_3",
                    "bos-open-v3-core"));
        }
        // The returned filter is ignored because a non-null filter is changed in place.
        appendExcludeSysApiFilter(qFilter);
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("open_rest_api", qFilter.toArray(), null, -1);
        // An empty result leaves ids as it came in.
        if (!CollectionUtils.isEmpty(list)) {
            ids = new ArrayList<>(list.size());
            for (Object o : list) {
                ids.add(D.l(o));
            }
        }
        return ids;
    }

    /**
     * 内置接口是否可以被查看
     * @return true 可查看
     */
    private static boolean isVisibleSysApi() {
        // Only the exact string "true" allows viewing; a missing parameter falls back to "false".
        return "true".equals(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_view_sysapi", "false"));
    }

    /**
     * A null filter gets a new one; otherwise the condition is added to the given filter and the
     * same object is returned.
     */
    public static QFilter appendExcludeSysApiFilter(QFilter filter) {
        if (!isVisibleSysApi()) {
            if (filter == null) {
                filter = new QFilter("is_sys_api", "!=", "1");
            } else {
                filter.and("is_sys_api", "!=", "1");
            }
        }
        return filter;
    }

}
