/*
 * Chooses the Setter that writes an incoming value into a given metadata property, by testing the
 * property's runtime type against a fixed chain of property classes. The first matching instanceof
 * check wins, so a property that is an instance of several tested classes gets the setter of the
 * earliest branch. The generic FieldProp branch comes after the numeric, date, boolean and combo
 * branches, and anything that matches no branch gets a GeneralValuePropSetter.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;

public class PropSetterFactory {
    /**
     * Passes an empty options map, so an entry property built here is never in partial-update
     * mode.
     */
    public static Setter createSetter(IDataEntityProperty property) {
        return createSetter(property, new HashMap<>());
    }

    /**
     * The only option read from data is "$isPartUpdateApi", and only for entry properties.
     */
    public static Setter createSetter(IDataEntityProperty p, Map<String, Object> data) {
        if (p instanceof ItemClassProp) {
            return new ItemClassPropSetter((ItemClassProp) p);
        } else if (p instanceof MaterielProp) {
            MaterielProp prop = (MaterielProp) p;
            // The operation-policy flag is worked out once from the property and fixed in the
            // setter when it is built.
            return new MaterielPropSetter((MaterielProp) p, MaterielPropSetter.hasOpPolicy(prop));
        } else if (p instanceof FlexProp) {
            return new FlexPropSetter((FlexProp) p);
        } else if (p instanceof BasedataProp) {
            return new BasedataPropSetter((BasedataProp) p);
        } else if (p instanceof EntryProp) {
            // The flag defaults to false when the key is absent; a value stored under that key
            // must be a Boolean or the cast fails.
            Boolean isPartUpdateApi = (Boolean) data.getOrDefault("$isPartUpdateApi", false);
            return new EntryPropSetter((EntryProp) p, isPartUpdateApi);
        } else if (p instanceof AttachmentProp) {
            return new AttachmentPropSetter((AttachmentProp) p);
        } else if (p instanceof MulBasedataProp) {
            return new MulBasedataPropSetter((MulBasedataProp) p);
        } else if (p instanceof MuliLangTextProp) {
            return new MultiLangTextPropSetter((MuliLangTextProp) p);
        } else if (p instanceof DateTimeProp) {
            return new DateTimePropSetter((DateTimeProp) p);
        } else if (p instanceof DynamicLocaleProperty) {
            return new DynamicLocalePropertySetter(p);
        } else if (p instanceof BooleanProp) {
            return new BooleanPropSetter();
        } else if (p instanceof ComboProp) {
            return new ComboPropSetter((ComboProp) p);
        } else if (p instanceof BigIntProp || p instanceof LongProp) {
            return new LongPropSetter((FieldProp) p);
        } else if (p instanceof IntegerProp) {
            return new IntegerPropSetter((IntegerProp) p);
        } else if (p instanceof DecimalProp) {
            return new DecimalPropSetter((FieldProp) p);
        } else if (p instanceof FieldProp) {
            return new FieldPropSetter((FieldProp) p);
        } else if (p instanceof RefBillProp) {
            return new RefBillPropSetter((RefBillProp)p);
        } else {
            return new GeneralValuePropSetter(p);
        }
    }
}
