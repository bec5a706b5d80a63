package com.ailk.cache.localcache.interfaces;

/**
 * Stand-in for the WADE platform's read-only local cache.
 */
public interface IReadOnlyCache {

    Object get(String key);

    void refresh() throws Exception;
}
