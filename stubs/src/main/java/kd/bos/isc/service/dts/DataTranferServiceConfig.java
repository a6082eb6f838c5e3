/*
 * Stand-in for the host platform: the filter and the per-entity handlers of a data transfer.
 * getHandler gives the handler registered for an entity (the last one when several report the
 * same entity), or null.
 */
package kd.bos.isc.service.dts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTranferServiceConfig {

    private final DynamicObjectFilter filter;

    private final Map<String, DynamicObjectHandler> handlers = new HashMap<>();

    public DataTranferServiceConfig(DynamicObjectFilter filter, List<DynamicObjectHandler> handlers) {
        this.filter = filter;
        if (handlers != null) {
            for (DynamicObjectHandler handler : handlers) {
                this.handlers.put(handler.forEntity(), handler);
            }
        }
    }

    public DynamicObjectFilter getFilter() {
        return filter;
    }

    public DynamicObjectHandler getHandler(String entity) {
        return handlers.get(entity);
    }
}
