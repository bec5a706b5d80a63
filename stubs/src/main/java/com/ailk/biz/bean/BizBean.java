package com.ailk.biz.bean;

import com.ailk.service.bean.BaseBean;

/**
 * Stand-in for the WADE platform's business bean base class.
 */
public class BizBean extends BaseBean {
}
