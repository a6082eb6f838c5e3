/* Stand-in for the host platform: a long integer field (also the type of long primary keys and long reference ids). */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name, Long.class);
    }
}
