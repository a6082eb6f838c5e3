/*
 * Field setter that stores each value after passing it through D.l and keeps null as null; reading
 * is inherited from FieldPropSetter.
 */
package kd.bos.open.v3.core.util.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.isc.util.dt.D;

public class LongPropSetter extends FieldPropSetter {

    public LongPropSetter(FieldProp fieldProp) {
        super(fieldProp);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value == null ? null : D.l(value));
    }
}
