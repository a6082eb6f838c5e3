/* Stand-in for the host platform: an ObjectReader over a collection held in memory. */
package kd.bos.isc.util.io;

import java.util.Collection;
import java.util.Iterator;

public class ListAsReader<T> implements ObjectReader<T> {

    private final int size;
    private Iterator<T> iterator;

    public ListAsReader(Collection<T> list) {
        this.size = list.size();
        this.iterator = list.iterator();
    }

    @Override
    public T read() {
        return iterator != null && iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public int getTotalCount() {
        return size;
    }

    @Override
    public void close() {
        iterator = null;
    }
}
