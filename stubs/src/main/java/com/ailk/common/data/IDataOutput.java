package com.ailk.common.data;

/**
 * Stand-in for the WADE platform's service output.
 */
public interface IDataOutput {

    IDataset getData();
}
