/* Stand-in for the host platform: one row read by DbUtil; column names are lower case. */
package kd.bos.isc.util.db;

import java.util.Locale;
import java.util.Map;

public class DataRow {

    private final Map<String, Object> values;

    public DataRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
