/* Stand-in for the host platform: a short character field (used for string keys and string reference ids). */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
