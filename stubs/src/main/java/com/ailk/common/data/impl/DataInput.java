package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

/**
 * Stand-in for the WADE platform's service input: the data a service is called with.
 */
public class DataInput {
    private IData data;

    public DataInput() {
        this(new DataMap(), new DataMap());
    }

    public DataInput(IData context, IData data) {
        this.data = data;
    }

    public IData getData() {
        return data;
    }

    public void setData(IData data) {
        this.data = data;
    }
}
