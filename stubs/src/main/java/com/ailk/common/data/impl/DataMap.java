/*
 * HashMap with string accessors; getLong gives 0 for a missing or blank value.
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;

import java.util.HashMap;

/**
 * Stand-in for the WADE platform's data map.
 */
public class DataMap extends HashMap<String, Object> implements IData {

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value == null ? defaultValue : value;
    }

    public long getLong(String name) {
        String value = getString(name, "").trim();
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public String[] getNames() {
        return keySet().toArray(new String[0]);
    }

    public IDataset getDataset(String name) {
        return (IDataset) get(name);
    }
}
