package com.ailk.common.config;

import com.ailk.biz.BizEnv;

/**
 * Stand-in for the WADE platform's global settings.
 */
public class GlobalCfg {

    public static String getCharset() {
        return BizEnv.getEnvString("charset", "UTF-8");
    }
}
