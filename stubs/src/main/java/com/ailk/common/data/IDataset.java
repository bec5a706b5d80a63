package com.ailk.common.data;

import java.util.List;

/**
 * Stand-in for the WADE platform's list of data maps.
 */
public interface IDataset extends List<Object> {

    IData getData(int index);

    IData first();
}
