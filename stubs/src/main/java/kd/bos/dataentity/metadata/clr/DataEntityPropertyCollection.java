/* Stand-in for the host platform: the ordered properties of a type, reachable by position and by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends AbstractList<IDataEntityProperty> {

    private final List<IDataEntityProperty> list = new ArrayList<>();

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public IDataEntityProperty get(int index) {
        return list.get(index);
    }

    /** The property with this name, or null. */
    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** Adds a property; a property with the same name is replaced in place. */
    @Override
    public boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            list.set(list.indexOf(old), property);
        } else {
            list.add(property);
        }
        return true;
    }
}
