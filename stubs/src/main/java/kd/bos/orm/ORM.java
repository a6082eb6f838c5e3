/*
 * Stand-in for the host platform: entity queries. Records are read from the tables that
 * SaveServiceHelper writes and filtered in Java (see EntityQuery). queryDataSet gives rows of the
 * selected fields (keyed by the field text, e.g. "app.number"); query and queryOne give whole
 * records of the entity (all fields, entries and references), whatever fields are selected.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

public class ORM {

    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length, Distinctable distinctable) {
        return new DataSet(new EntityQuery(entityName, filters).rows(selectFields, orderBys, from, length, distinctable));
    }

    /** The number of matching records. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return new EntityQuery(entityName, filters).objects(null, 0, -1).size();
    }

    /** The number of matching rows of the selected fields (entry joins included, made distinct when asked). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctable) {
        return new EntityQuery(entityName, filters).rows(selectFields, null, 0, -1, distinctable).size();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = new EntityQuery(entityName, filters).objects(null, 0, -1);
        return new DynamicObjectCollection(list.isEmpty() ? null : list.get(0).getDataEntityType(), null, list);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = new EntityQuery(entityName, filters).objects(null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }
}
