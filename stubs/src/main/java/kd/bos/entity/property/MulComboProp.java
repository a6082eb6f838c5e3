/* Stand-in for the host platform: a multi-select drop-down field; the value is the selected items joined as ",a,b,". */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name) {
        super(name);
    }
}
