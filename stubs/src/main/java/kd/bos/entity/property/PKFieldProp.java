/*
 * Stand-in for the host platform: a long key field: the primary key "id" of an entity or entry
 * row, or (isRefId) the "<name>_id" property beside a base data field that holds its referenced
 * id.
 */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {

    private final boolean refId;

    public PKFieldProp(String name, boolean refId) {
        super(name);
        this.refId = refId;
    }

    public boolean isRefId() {
        return refId;
    }
}
