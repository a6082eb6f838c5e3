/* Stand-in for the host platform: a property holding one plain value in one column. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    boolean isPrimaryKey();

    /** java.sql.Types constant of the column. */
    int getDbType();
}
