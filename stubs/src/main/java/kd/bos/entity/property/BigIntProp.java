/* Stand-in for the host platform: a big integer field (Long). */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
