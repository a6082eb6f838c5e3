/*
 * Stand-in for the host platform: decides which objects a data transfer takes along. The export
 * skips every main or referenced object for which isValid is false.
 */
package kd.bos.isc.service.dts;

import kd.bos.dataentity.entity.DynamicObject;

public interface DynamicObjectFilter {

    boolean isValid(DynamicObject obj);
}
