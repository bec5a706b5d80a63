package com.ailk.service;

/**
 * Stand-in for the WADE platform's service base class.
 */
public class BaseService {
}
