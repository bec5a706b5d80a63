package com.ailk.service.bean;

/**
 * Stand-in for the WADE platform's bean base class.
 */
public class BaseBean {
}
