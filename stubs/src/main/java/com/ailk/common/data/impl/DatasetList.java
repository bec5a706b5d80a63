/*
 * ArrayList of rows; first gives null when empty.
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.ArrayList;

/**
 * Stand-in for the WADE platform's list of data maps.
 */
public class DatasetList extends ArrayList<Object> implements IDataset {

    public DatasetList() {
    }

    public DatasetList(IData data) {
        add(data);
    }

    public IData getData(int index) {
        return (IData) get(index);
    }

    public IData first() {
        return isEmpty() ? null : getData(0);
    }
}
