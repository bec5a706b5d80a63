/*
 * Parses the staff_<id> setting into an IData. Entries with no name before '=' are dropped, and
 * STAFF_ID is always set.
 */
package com.ailk.biz.util;

import com.ailk.biz.BizEnv;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * Stand-in for the WADE platform's staff records, read from the setting
 * staff_&lt;id&gt;=EPARCHY_CODE=..;DEPART_ID=..;IN_MODE_CODE=..;SUPER_STAFF=0|1;CUST_SERV=0|1
 */
public class StaffUtil {

    public static IData getStaffInfo(String staffId) {
        IData info = new DataMap();
        String record = BizEnv.getEnvString("staff_" + staffId, "");
        for (String item : record.split(";")) {
            int index = item.indexOf('=');
            if (index > 0) {
                info.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
            }
        }
        info.put("STAFF_ID", staffId);
        return info;
    }

    public static boolean isSuperStaff(String staffId) {
        return "1".equals(getStaffInfo(staffId).getString("SUPER_STAFF"));
    }

    public static boolean isCustServ(String staffId) {
        return "1".equals(getStaffInfo(staffId).getString("CUST_SERV"));
    }
}
