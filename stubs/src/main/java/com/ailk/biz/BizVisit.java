/*
 * Wraps one IData and reads the staff fields from its upper-case keys.
 */
package com.ailk.biz;

import com.ailk.common.data.IData;
import com.ailk.common.data.IVisit;

/**
 * Stand-in for the WADE platform's business visit: the logged-in staff.
 */
public class BizVisit implements IVisit {
    private final IData all;

    public BizVisit(IData all) {
        this.all = all;
    }

    public String getStaffId() {
        return all.getString("STAFF_ID");
    }

    public String getStaffEparchyCode() {
        return all.getString("STAFF_EPARCHY_CODE");
    }

    public String getDepartId() {
        return all.getString("DEPART_ID");
    }

    public String getInModeCode() {
        return all.getString("IN_MODE_CODE");
    }

    public IData getAll() {
        return all;
    }
}
