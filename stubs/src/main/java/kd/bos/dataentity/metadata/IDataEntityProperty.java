/* Stand-in for the host platform: one property of an entity type; the alias is its column (or table for collections). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** Column name; null or empty when the property is not stored in a column of its own. */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    /** True when the property is not read from or written to the database by itself. */
    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
