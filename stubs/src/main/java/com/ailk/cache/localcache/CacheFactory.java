/*
 * Builds and refreshes one cache per class on its first request.
 */
package com.ailk.cache.localcache;

import com.ailk.cache.localcache.interfaces.IReadOnlyCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the WADE platform's local cache factory: one cache per class.
 */
public class CacheFactory {
    private static final Map<Class<?>, IReadOnlyCache> caches = new ConcurrentHashMap<Class<?>, IReadOnlyCache>();

    public static IReadOnlyCache getReadOnlyCache(Class<?> clazz) throws Exception {
        IReadOnlyCache cache = caches.get(clazz);
        if (cache == null) {
            cache = (IReadOnlyCache) clazz.getDeclaredConstructor().newInstance();
            cache.refresh();
            caches.put(clazz, cache);
        }
        return cache;
    }
}
