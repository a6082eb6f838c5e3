/*
 * Stand-in for the host platform: an in-memory cache of this process, keyed by string. Entries
 * expire after the configured timeout and the least recently used one is dropped past the
 * configured size (see CacheConfigInfo). get returns null for a missing or expired key.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private static final class Entry {
        final Object value;
        final long putAt;

        Entry(Object value, long putAt) {
            this.value = value;
            this.putAt = putAt;
        }
    }

    private final long timeout;
    private final Map<String, Entry> entries;

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeout = info == null ? 0 : info.getTimeout();
        final int maxSize = info == null ? 0 : info.getMaxMemSize();
        this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (isExpired(entry)) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Entry(value, System.currentTimeMillis()));
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized void clear() {
        entries.clear();
    }

    private boolean isExpired(Entry entry) {
        return timeout > 0 && System.currentTimeMillis() - entry.putAt > timeout;
    }
}
