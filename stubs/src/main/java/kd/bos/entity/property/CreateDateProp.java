/* Stand-in for the host platform: the create time field of a record. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }
}
