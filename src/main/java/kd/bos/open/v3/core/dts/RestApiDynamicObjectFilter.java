/*
 * Decides which dynamic objects take part in a transfer by the name of their entity type. Objects
 * of bos_user, bos_entityobject and bos_devportal_bizapp are rejected, and all others are
 * accepted.
 */
package kd.bos.open.v3.core.dts;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.dts.DynamicObjectFilter;

public class RestApiDynamicObjectFilter implements DynamicObjectFilter {

    private final Set<String> ignoredRefs = new HashSet<>(3);

    public RestApiDynamicObjectFilter() {
        ignoredRefs.add("bos_user");
        ignoredRefs.add("bos_entityobject");
        ignoredRefs.add("bos_devportal_bizapp");
    }

    @Override
    public boolean isValid(final DynamicObject obj) {
        String metaName = obj.getDataEntityType().getName();
        return !ignoredRefs.contains(metaName);
    }
}
