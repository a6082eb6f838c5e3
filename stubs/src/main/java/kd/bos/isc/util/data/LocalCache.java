/*
 * Stand-in for the host platform: an in-memory cache of at most the given number of entries that
 * drops the least recently used entry when full; clear empties it. Safe for use from several threads.
 */
package kd.bos.isc.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K, V> {

    private final Map<K, V> map;

    public LocalCache(final int maxSize) {
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
