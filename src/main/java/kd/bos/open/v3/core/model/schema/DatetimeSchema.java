/*
 * Datetime field schema that works like the date schema but with Timestamp. innerParse normalizes
 * the input, forRead returns that result, and forJson formats it with the extConfig "format"
 * pattern, whose default ends in a quoted, literal Z.
 */
package kd.bos.open.v3.core.model.schema;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.util.DateUtils;

public class DatetimeSchema extends Schema{
    private String format;

    protected DatetimeSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
        String configFormat = D.s(extConfig.get("format"));
        this.format = configFormat != null ? configFormat : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    }

    @Override
    protected Object generateExample() {
        return forJson(new Timestamp(System.currentTimeMillis()));
    }

    @Override
    protected Timestamp forRead(Object value) {
        if(value == null) {
            return null;
        }
        return innerParse(value);
    }

    @Override
    protected Object forJson(Object value) {
        return DateUtils.formatDateTime(innerParse(value), format);
    }

    private Timestamp innerParse(Object value) {
        // Timestamp extends java.util.Date, so it must be matched first to be returned as the same
        // instance; any other Date is copied through its epoch milliseconds.
        if(value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if(value instanceof Date) {
            return new Timestamp(((Date)value).getTime());
        }
        if(value instanceof Long) {
            return new Timestamp((Long)value);
        }

        // Empty text gives null. Text that D.isLong accepts becomes an epoch-millisecond
        // Timestamp, and other text goes to DateUtils.parseTimeStamp with the configured pattern.
        String s = value.toString().trim();
        if(s.length() == 0) {
            return null;
        }
        if(D.isLong(s)) {
            return new Timestamp(Long.parseLong(s));
        }
        return DateUtils.parseTimeStamp(s, format);
    }
}
