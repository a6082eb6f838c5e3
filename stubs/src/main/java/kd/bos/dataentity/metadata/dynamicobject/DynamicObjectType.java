/*
 * Stand-in for the host platform: the runtime type of a DynamicObject: a name (entity number or
 * entry key), an alias (the table name), the ordered properties and the primary key property.
 * The entity layer (kd.bos.entity.EntityType and its subclasses) builds these from the metadata
 * JSON files.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;

    private String alias;

    private LocaleString displayName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** All tables live in the one stand-in database; the route is the platform's base data route. */
    @Override
    public String getDBRouteKey() {
        return "basedata";
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with this name, or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a property at the end; a simple property flagged as primary key becomes the primary key. */
    public DynamicProperty registerProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        properties.add(property);
        property.setParent(this, old != null ? old.getOrdinal() : properties.size() - 1);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
        return property;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** The property holding the last modify time, or null. */
    public IModifyTimeProperty getModifyTimeProperty() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof IModifyTimeProperty) {
                return (IModifyTimeProperty) p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
