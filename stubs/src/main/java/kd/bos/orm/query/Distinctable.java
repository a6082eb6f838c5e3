/* Stand-in for the host platform: decides whether a query over entity (and entry) rows drops repeated rows. */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface Distinctable {

    /**
     * @param entityType the queried entity
     * @param joinEntries the entries (by path) that the query joins, each true
     * @param context the query
     */
    boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntries, QContext context);
}
