/* Stand-in for the host platform: one item of an entity's designer metadata (the entity itself, an entry or a field), linked to its parent item by id. */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String id;

    private String key;

    private String parentId;

    private String isv;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The developer code of whoever added the item; null for the platform's own. */
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
