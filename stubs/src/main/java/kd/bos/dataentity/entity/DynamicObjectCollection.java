/*
 * Stand-in for the host platform: the rows of an entry (or of a multi-select base data field,
 * or of a query result), all of one DynamicObjectType.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    /**
     * @param type   the rows' type
     * @param parent the owning object (the header or entry row), or null for a query result
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds and returns a new row of the collection's type; its "seq" (if any) is its position from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type != null && type.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
