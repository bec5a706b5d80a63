/*
 * A single shared instance whose Log prints each message as [yyyy-MM-dd HH:mm:ss.SSS] WadeSafe:
 * message.
 */
package com.sylaza.safe.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 安全日志：带时间戳输出到标准输出
 */
public class WadeSafeLog {
    private static final WadeSafeLog instance = new WadeSafeLog();

    public static WadeSafeLog getInstance() {
        return instance;
    }

    public void Log(String strLog) {
        // A new formatter on each call, because SimpleDateFormat must not be shared across
        // threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println("[" + time + "] WadeSafe: " + strLog);
    }
}
