/*
 * Stand-in for the host platform: a monitoring counter kept in memory. build names it and its
 * labels; labels(values) gives the child counter for those label values, which inc() raises by
 * one and get() reads.
 */
package kd.bos.monitor.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class KDCounter {

    private final Map<List<String>, Child> children = new ConcurrentHashMap<>();

    /** The name, help text and label names only describe the counter; nothing reads them here. */
    public static KDCounter build(String name, String help, String[] labelNames) {
        return new KDCounter();
    }

    public Child labels(String... labelValues) {
        List<String> key = Arrays.asList(labelValues == null ? new String[0] : labelValues.clone());
        return children.computeIfAbsent(key, k -> new Child());
    }

    public static class Child {
        private final LongAdder count = new LongAdder();

        public void inc() {
            count.increment();
        }

        public long get() {
            return count.sum();
        }
    }
}
