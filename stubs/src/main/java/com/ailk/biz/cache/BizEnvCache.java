package com.ailk.biz.cache;

import com.ailk.cache.localcache.interfaces.IReadOnlyCache;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the WADE platform's settings cache: loads the properties file named by the
 * system property wade.env (else bizenv.properties on the class path) and reloads it on refresh().
 */
public class BizEnvCache implements IReadOnlyCache {
    private volatile Properties env = new Properties();

    public Object get(String key) {
        return env.getProperty(key);
    }

    public void refresh() throws Exception {
        String file = System.getProperty("wade.env");
        Properties props = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file) : BizEnvCache.class.getResourceAsStream("/bizenv.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        env = props;
    }
}
