package com.ailk.cache.memcache.interfaces;

/**
 * Stand-in for the WADE platform's memcache client.
 */
public interface IMemCache {

    Object get(String key);

    boolean delete(String key);

    long incr(String key, long by);

    long incr(String key);
}
