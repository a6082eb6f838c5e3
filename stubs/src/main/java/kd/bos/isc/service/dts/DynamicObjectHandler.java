/*
 * Stand-in for the host platform: the per-entity part of a data transfer. forEntity names the
 * entity handled; the export calls beforeExport on each object before objectToJson turns it into
 * the data part of its line, and does not follow references held in excludedFields; after an
 * import, afterSave receives the saved objects of that entity.
 */
package kd.bos.isc.service.dts;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface DynamicObjectHandler {

    String forEntity();

    void beforeExport(DynamicObject obj);

    String objectToJson(DynamicObject object);

    Set<String> excludedFields();

    void afterSave(List<DynamicObject> batch);
}
