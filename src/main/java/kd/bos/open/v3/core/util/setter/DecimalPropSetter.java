/*
 * Writes decimal fields by converting input through D.n, and inherits its read behaviour from
 * FieldPropSetter.
 */
package kd.bos.open.v3.core.util.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.isc.util.dt.D;

/**
 * Decimal类型属性设置器
 *
 */
public class DecimalPropSetter extends FieldPropSetter {

    public DecimalPropSetter(FieldProp fieldProp) {
        super(fieldProp);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Null is stored directly; any other value is converted to a number before it is set.
        object.set(property, value == null ? null : D.n(value));
    }
}
