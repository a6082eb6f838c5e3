/* Stand-in for the host platform: the description of an entity (or entry) type: its name, its table (alias) and its properties. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    /** Entity number, or the entry key for an entry type. */
    String getName();

    /** Table name; null or empty when the type has no table of its own. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    LocaleString getDisplayName();

    String getDBRouteKey();
}
