/* Stand-in for the host platform: the last-modify time field of a record. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

public class ModifyDateProp extends DateTimeProp implements IModifyTimeProperty {

    public ModifyDateProp(String name) {
        super(name);
    }
}
