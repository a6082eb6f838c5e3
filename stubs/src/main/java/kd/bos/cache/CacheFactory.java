/*
 * Stand-in for the host platform: the process's cache factory. It hands out named local memory
 * caches (one per region and type, created on first request with the given settings) and the
 * temporary file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The settings apply when the cache is first created; a later call returns that same cache. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
