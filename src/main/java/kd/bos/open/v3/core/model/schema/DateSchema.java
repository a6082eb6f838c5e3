/*
 * Date field schema that turns input into a Timestamp for reading and into text in a configurable
 * pattern for JSON, both through innerParse. The pattern comes from extConfig "format" and
 * defaults to yyyy-MM-dd. The example is the current moment formatted with that pattern.
 */
package kd.bos.open.v3.core.model.schema;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.util.DateUtils;

public class DateSchema extends Schema {
    private String format;

    protected DateSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
        String configFormat = D.s(extConfig.get("format"));
        this.format = configFormat != null ? configFormat : "yyyy-MM-dd";
    }

    @Override
    protected Object generateExample() {
        return forJson(new java.sql.Date(System.currentTimeMillis()));
    }

    @Override
    protected Object forJson(Object value) {
        return DateUtils.formatDate(innerParse(value), format);
    }

    @Override
    protected Timestamp forRead(Object value) {
        if (value == null) {
            return null;
        }

        java.sql.Date date = innerParse(value);
        if (date != null) {
            // The Timestamp carries the parsed date's full millisecond value; nothing here
            // truncates it to the start of the day.
            return new Timestamp(date.getTime());
        }
        return null;
    }

    private java.sql.Date innerParse(Object value) {
        // java.sql.Date is tested before java.util.Date, its superclass, so it is returned as the
        // same instance rather than copied.
        if (value instanceof java.sql.Date) {
            return (java.sql.Date) value;
        }
        if (value instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) value).getTime());
        }
        if (value instanceof Long) {
            return new java.sql.Date((Long) value);
        }

        // Blank text yields null. Text that D.isLong accepts is read as epoch milliseconds before
        // the configured pattern is tried.
        String s = value.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        if (D.isLong(s)) {
            return new java.sql.Date(Long.parseLong(s));
        }
        return DateUtils.parseDate(s, format);
    }

}
