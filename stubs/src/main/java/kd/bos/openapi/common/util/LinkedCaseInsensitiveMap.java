/*
 * Stand-in for the host platform: a Map with String keys that ignores the case of keys (so
 * get("content-type") finds "Content-Type") and keeps insertion order. A key keeps the spelling it
 * was first put with; putting it again in another case replaces only the value. Null keys are not
 * kept. Not thread-safe.
 */
package kd.bos.openapi.common.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LinkedCaseInsensitiveMap<V> extends AbstractMap<String, V> {

    /** Entries under their first spelling, in insertion order. */
    private final LinkedHashMap<String, V> target = new LinkedHashMap<>();
    /** Lower-case key to the spelling used in target. */
    private final HashMap<String, String> spellings = new HashMap<>();

    private static String fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public int size() {
        return target.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return spellings.containsKey(fold(key));
    }

    @Override
    public V get(Object key) {
        String spelling = spellings.get(fold(key));
        return spelling == null ? null : target.get(spelling);
    }

    @Override
    public V put(String key, V value) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        String spelling = spellings.putIfAbsent(fold(key), key);
        return target.put(spelling == null ? key : spelling, value);
    }

    @Override
    public V remove(Object key) {
        String spelling = spellings.remove(fold(key));
        return spelling == null ? null : target.remove(spelling);
    }

    @Override
    public void clear() {
        spellings.clear();
        target.clear();
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return new AbstractSet<Map.Entry<String, V>>() {
            @Override
            public Iterator<Map.Entry<String, V>> iterator() {
                Iterator<Map.Entry<String, V>> it = target.entrySet().iterator();
                return new Iterator<Map.Entry<String, V>>() {
                    private Map.Entry<String, V> last;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<String, V> next() {
                        last = it.next();
                        return last;
                    }

                    @Override
                    public void remove() {
                        it.remove();
                        spellings.remove(fold(last.getKey()));
                    }
                };
            }

            @Override
            public int size() {
                return target.size();
            }

            @Override
            public void clear() {
                LinkedCaseInsensitiveMap.this.clear();
            }
        };
    }
}
