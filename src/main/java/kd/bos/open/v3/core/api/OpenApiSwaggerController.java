/*
 * Serves a GET endpoint that returns a swagger document for the v2 APIs whose registered URL
 * format equals a given path. The path is trimmed and matched exactly against the urlformat field
 * of openapi_apilist. Every matching primary key goes to one OpenAPIBuilder in group mode with the
 * servers root set, and the builder's map becomes the success payload. A blank input and a path
 * with no match both return failure results with localized messages rather than throwing.
 */
package kd.bos.open.v3.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@ApiController(value = "open", desc = "开放平台API")
@ApiMapping("/openapi/swagger")
public class OpenApiSwaggerController implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiGetMapping(value = "getV2ApiSwaggerDoc", desc = "获取v2 API的swagger文档")
    public CustomApiResult<Map<String, Object>> getV2ApiSwaggerDoc(
            @ApiParam(value = "v2 API路径URL", required = true, example = "\"/v2/kdtest/open/openapi_unittest/query\"")
            String url
    ) {
        // Null, empty and whitespace-only input all stop here with PARAM_MISSING, so the trim
        // below never sees null.
        if (url == null || url.trim().isEmpty()) {
            return CustomApiResult.fail(
                    "PARAM_MISSING",
                    ResManager.loadKDString("url不能为空", "OpenApiSwaggerController_0",
                            "bos-open-v3-core")
            );
        }
        // Matching is an equality test on the trimmed value, so " /v2/a/b " finds a stored
        // "/v2/a/b", but a prefix such as "/v2/a" does not.
        QFilter qFilter = new QFilter("urlformat", "=", url.trim());
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(
                "openapi_apilist",
                qFilter.toArray(),
                null,
                -1);
        if (!pks.isEmpty()) {
            List<Long> idList = new ArrayList<>(pks.size());
            for (Object pk : pks) {
                idList.add(D.l(pk));
            }
            // All matches feed one builder, so several rows that share a URL format give a single
            // document holding all of their path items.
            OpenAPIBuilder builder = OpenAPIBuilder
                    .build(OpenAPIBuilder.GroupType.group).serversRoot().addV2PathItems(idList.toArray(new Long[]{}));
            return CustomApiResult.success(builder.toMap());
        } else {
            return CustomApiResult.fail(
                    "NOT_FOUND",
                    ResManager.loadKDString("未找到与该url匹配的v2 API", "OpenApiSwaggerController_1",
                            "bos-open-v3-core")
            );
        }
    }
}
