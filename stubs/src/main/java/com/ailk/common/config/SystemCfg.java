package com.ailk.common.config;

import com.ailk.biz.BizEnv;

/**
 * Stand-in for the WADE platform's system settings.
 */
public class SystemCfg {

    public static String provinceCode = BizEnv.getEnvString("province_code");
}
