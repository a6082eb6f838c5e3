/*
 * Resolves the DynamicObjectHandler for an entity name. It starts from the handlers passed at
 * construction and creates missing ones on demand. An open_rest_api entity gets a
 * RestApiDynamicObjectHandler and every other entity gets a DefaultDynamicObjectHandler. Each
 * created handler is cached, so later calls for the same entity reuse it.
 */
package kd.bos.open.v3.core.dts;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.isc.service.dts.DataTranferServiceConfig;
import kd.bos.isc.service.dts.DynamicObjectFilter;
import kd.bos.isc.service.dts.DynamicObjectHandler;
import kd.bos.open.v3.core.dts.handle.DefaultDynamicObjectHandler;
import kd.bos.open.v3.core.dts.handle.RestApiDynamicObjectHandler;

public class RestApiDataTranferServiceConfig extends DataTranferServiceConfig {

    /**
     * Keyed by each handler's forEntity() value; filled in the constructor and grown by
     * getHandler.
     */
    private final Map<String, DynamicObjectHandler> handlers = new ConcurrentHashMap<>(8);

    protected RestApiDataTranferServiceConfig(DynamicObjectFilter filter, List<DynamicObjectHandler> handlers) {
        super(filter, handlers);
        // If two handlers report the same entity, the later one in the list replaces the earlier
        // one.
        for (DynamicObjectHandler h : handlers) {
            this.handlers.put(h.forEntity(), h);
        }
    }

    @Override
    public DynamicObjectHandler getHandler(String entity) {
        DynamicObjectHandler handler = handlers.get(entity);
        if (handler == null) {
            if (entity.equals("open_rest_api")) {
                handler = new RestApiDynamicObjectHandler(entity);
            } else {
                handler = new DefaultDynamicObjectHandler(entity);
            }
            handlers.putIfAbsent(entity, handler);
            handler = handlers.get(entity);
        }
        return handler;
    }
}
