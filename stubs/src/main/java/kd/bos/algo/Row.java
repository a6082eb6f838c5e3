/* Stand-in for the host platform: one row of a DataSet; field names are matched without regard to case. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        Object value = values.get(field);
        if (value == null && !values.containsKey(field)) {
            value = values.get(field.toLowerCase(Locale.ROOT));
        }
        return value;
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
