/* Stand-in for the host platform: a drop-down field holding one item value (String). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ComboProp extends FieldProp {

    private final List<String> comboValues = new ArrayList<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** The item values the metadata lists. */
    public List<String> getComboValues() {
        return comboValues;
    }
}
