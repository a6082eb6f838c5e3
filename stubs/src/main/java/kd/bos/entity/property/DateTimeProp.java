/* Stand-in for the host platform: a date/time field (java.util.Date, read back as java.sql.Timestamp). */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
