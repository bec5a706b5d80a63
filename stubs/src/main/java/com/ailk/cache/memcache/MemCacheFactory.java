/*
 * Keeps one spymemcached client per cache name, created on first use with daemon threads so it
 * does not keep the JVM alive. delete blocks until the server answers.
 */
package com.ailk.cache.memcache;

import com.ailk.biz.BizEnv;
import com.ailk.cache.memcache.interfaces.IMemCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the WADE platform's memcache factory: a real memcached through spymemcached,
 * at the address of the setting memcache_&lt;name&gt; (localhost:11211 by default).
 */
public class MemCacheFactory {
    private static final Map<String, IMemCache> caches = new ConcurrentHashMap<String, IMemCache>();

    public static IMemCache getCache(String name) {
        return caches.computeIfAbsent(name, n -> {
            try {
                return new SpyMemCache(new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(), AddrUtil.getAddresses(BizEnv.getEnvString("memcache_" + n, "localhost:11211"))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static class SpyMemCache implements IMemCache {
        private final MemcachedClient client;

        SpyMemCache(MemcachedClient client) {
            this.client = client;
        }

        public Object get(String key) {
            return client.get(key);
        }

        public boolean delete(String key) {
            try {
                return client.delete(key).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // 计数不存在时以增量为初值
        public long incr(String key, long by) {
            return client.incr(key, by, by);
        }

        public long incr(String key) {
            return incr(key, 1);
        }
    }
}
