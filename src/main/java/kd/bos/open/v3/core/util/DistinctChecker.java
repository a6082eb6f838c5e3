/*
 * Singleton Distinctable whose distinct returns true for every entity type and context, ignoring
 * its arguments; callers share INSTANCE because the constructor is private.
 */
package kd.bos.open.v3.core.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;

public class DistinctChecker implements Distinctable {

    public static DistinctChecker INSTANCE = new DistinctChecker();

    private DistinctChecker() {
    }

    @Override
    public boolean distinct(IDataEntityType iDataEntityType, Map<String, Boolean> map, QContext qContext) {
        return true;
    }

}
