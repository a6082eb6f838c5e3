/*
 * Builds the single shared RestApiDataTranferService once, at class load. It combines a filter
 * that drops user, entity-object and app references with a handler list that holds only the
 * open_rest_api handler. RestApiImport and RestApiExport reach the service through INSTANCE.
 */
package kd.bos.open.v3.core.dts;

import java.util.Collections;
import java.util.List;

import kd.bos.isc.service.dts.DynamicObjectHandler;
import kd.bos.open.v3.core.dts.handle.RestApiDynamicObjectHandler;

public class RestApiDtsUtil {

    public static RestApiDataTranferService INSTANCE;

    static {
        RestApiDynamicObjectFilter filter = new RestApiDynamicObjectFilter();
        List<DynamicObjectHandler> handlers = getHandlers();
        RestApiDataTranferServiceConfig config = new RestApiDataTranferServiceConfig(filter, handlers);
        INSTANCE = new RestApiDataTranferService(config);
    }

    private static List<DynamicObjectHandler> getHandlers() {
        // Handlers for other entities are created lazily by the config's getHandler.
        return Collections.singletonList(new RestApiDynamicObjectHandler("open_rest_api"));
    }
}
