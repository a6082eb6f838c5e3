/*
 * Writes single-choice and multi-choice enum fields, and returns stored values without any change.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;

/**
 * 单选/多选枚举类型属性设置器
 *
 */
public class ComboPropSetter implements Setter {

    /**
     * 传入值类型分为两种：单值和集合值
     * 单值提交：直接提交
     * 多选枚举的非空集合提交：使用逗号拼接提交
     */
    private ComboProp comboProp;

    /**
     * The property type decides whether collections are joined, so the same setter serves both
     * enum kinds.
     */
    public ComboPropSetter(ComboProp comboProp) {
        this.comboProp = comboProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Only a non-empty collection on a multi-choice field is joined; ["A","B"] becomes
        // ",A,B,", with a comma on each side of every item.
        if (value instanceof Collection && !((Collection) value).isEmpty() && this.comboProp instanceof MulComboProp) {
            StringBuilder sb = new StringBuilder();
            sb.append(',');
            for (Object o : (Collection) value) {
                sb.append(o).append(',');
            }
            object.set(property, sb.toString());
        } else {
            // Single values, empty collections and any value sent to a single-choice field are
            // stored as given.
            object.set(property, value);
        }
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }
}
