/*
 * Stand-in for the host platform: the type of a whole entity (bill or base data) as built from
 * its metadata file: header properties, entries (getAllEntities) and the operation plug-in
 * classes that the metadata names per operation key.
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    private final Map<String, List<String>> operationPlugIns = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The header type and every entry and sub-entry type, keyed by name (entity number / entry key). */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Class names of the operation plug-ins of an operation key such as "save"; empty when none. */
    public List<String> getOperationPlugIns(String operationKey) {
        List<String> list = operationPlugIns.get(operationKey);
        return list == null ? Collections.emptyList() : list;
    }

    /** Operation key to plug-in class names, as the metadata lists them. */
    public Map<String, List<String>> getOperationPlugIns() {
        return operationPlugIns;
    }
}
