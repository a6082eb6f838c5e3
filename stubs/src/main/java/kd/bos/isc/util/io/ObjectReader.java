/* Stand-in for the host platform: reads objects one at a time; read gives null at the end. */
package kd.bos.isc.util.io;

public interface ObjectReader<T> extends AutoCloseable {

    T read();

    /** The total number of objects when known, otherwise -1. */
    default int getTotalCount() {
        return -1;
    }

    @Override
    void close();
}
