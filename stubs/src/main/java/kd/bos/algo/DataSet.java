/*
 * Stand-in for the host platform: the rows of a query, read at once into memory. It can be walked
 * with for-each or with hasNext/next (the two share one cursor); close releases the rows.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private List<Map<String, Object>> rows;
    private int cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows != null && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rows.get(cursor++));
    }

    @Override
    public void close() {
        rows = null;
    }
}
