/* Stand-in for the host platform: marks the property that holds a record's last modify time. */
package kd.bos.dataentity.metadata;

public interface IModifyTimeProperty extends ISimpleProperty {
}
