/*
 * Reads settings from the cached BizEnvCache. The defaulted getters trim values and treat a blank
 * value as absent.
 */
package com.ailk.biz;

import com.ailk.biz.cache.BizEnvCache;
import com.ailk.cache.localcache.CacheFactory;

/**
 * Stand-in for the WADE platform's settings: read from BizEnvCache.
 */
public class BizEnv {

    public static String getEnvString(String key) {
        try {
            return (String) CacheFactory.getReadOnlyCache(BizEnvCache.class).get(key);
        } catch (Exception e) {
            throw new IllegalStateException("settings cannot be read", e);
        }
    }

    public static String getEnvString(String key, String defaultValue) {
        String value = getEnvString(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static boolean getEnvBoolean(String key) {
        return getEnvBoolean(key, false);
    }

    public static boolean getEnvBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getEnvString(key, String.valueOf(defaultValue)));
    }

    public static int getEnvInt(String key, int defaultValue) {
        return Integer.parseInt(getEnvString(key, String.valueOf(defaultValue)));
    }
}
