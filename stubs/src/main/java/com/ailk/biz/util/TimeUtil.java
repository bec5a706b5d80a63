package com.ailk.biz.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the WADE platform's time helper.
 */
public class TimeUtil {

    public static String getSysTime(boolean withTime) {
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(new Date());
    }
}
