/* Stand-in for the host platform: the data of an open form (its record being edited). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    /** The record; includeEntry also loads its entries. */
    DynamicObject getDataEntity(boolean includeEntry);

    void setValue(String name, Object value);
}
