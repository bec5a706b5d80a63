package com.ailk.common.data;

/**
 * Stand-in for the WADE platform's visit: what a logged-in session knows of its user.
 */
public interface IVisit {

    IData getAll();
}
