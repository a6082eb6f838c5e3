/*
 * Stand-in for the host platform: queries over the stored records (see kd.bos.orm.EntityQuery).
 * query and queryOne give plain rows: one DynamicObject per (joined) row whose properties are the
 * selected fields as written ("number", "app.number", "entry.id"), a reference giving its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !new EntityQuery(entityName, filters).objects(null, 0, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, -1);
    }

    private static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top) {
        List<Map<String, Object>> rows = new EntityQuery(entityName, filters).rows(selectFields, null, 0, top, null);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String[] field : EntityQuery.parseSelect(selectFields)) {
            rowType.registerProperty(new DynamicSimpleProperty(field[1], Object.class));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (Map.Entry<String, Object> value : row.entrySet()) {
                obj.set(value.getKey(), value.getValue());
            }
            result.add(obj);
        }
        return result;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Keys of the matching records, ordered, at most top of them (top < 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : new EntityQuery(entityName, filters).objects(orderBys, 0, top)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }
}
