package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the WADE platform's data map.
 */
public interface IData extends Map<String, Object> {

    String getString(String name);

    String getString(String name, String defaultValue);

    long getLong(String name);

    String[] getNames();

    IDataset getDataset(String name);
}
