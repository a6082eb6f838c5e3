/*
 * Extends the data-transfer handler contract with a pre-save hook that also receives the transfer
 * symbol and returns the object to save.
 */
package kd.bos.open.v3.core.dts.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.dts.DynamicObjectHandler;
import kd.bos.open.v3.core.dts.RestApiDtsSymbol;

public interface RestDynamicObjectHandler extends DynamicObjectHandler {

    /**
     * The returned object may differ from source and may throw any exception.
     */
    DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, RestApiDtsSymbol restApiDtsSymbol) throws Exception;
}
