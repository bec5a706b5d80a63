/*
 * Abstract policy that a servlet filter's owner subclasses. validRequest returns a Long that picks
 * the processing for a request. The flags below combine by bitwise OR: ValidedData 1, SafeResponse
 * 2 and HasCleintDate 4 make ProcessAll 7 and ValiedAndSafe 3, while NotProcessAll is -1 and
 * DirectReturn is 0. Subclasses must supply init, doError, validRequest, updateConf and destroy;
 * afterDoFilter, safeLog and currentTimeMillis have defaults they may override.
 */
package com.sylaza.safe;

import com.sylaza.safe.parameter.WadeRequestWrapper;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletResponse;

/**
 * 安全浏览器的抽象基类
 *
 */
public abstract class ISafeBrowser {

	// 不进行任何过滤处理
	public static final Long NotProcessAll = -1l;

	// 不需要进行数据封装处理 ！直接传递，性能效率最高
	public static final Long DirectReturn = 0l;

	// 既开启验证的，只启用对请提交数据的有效性验证 ！
	public static final Long ValidedData = 1l;

	// 防里劫持，对"请求的标识"与服务器响应内容压密传递撮取，以防止流劫持功能！
	// 对于那些不需要大量传输,或是对数据敏感性较少的应用,可不进行防里劫持的处理。
	public static final Long SafeResponse = 2l;

	// 开启验证及防里劫持功能
	public static final Long ValiedAndSafe = ValidedData | SafeResponse;

	// 判断客户端数据是否存在，并是否压缩,但客户端是否发生非法处理,由WEB服务器决定是否报错
	public static final Long HasCleintDate = 4l;

	// 开启过滤方式:以启用规则验证、防里劫、数据压缩 的过滤功能！
	public static final Long ProcessAll = ValidedData | SafeResponse | HasCleintDate;

	/**
	 * 初始化
	 */
	public abstract void init(FilterConfig config) throws Exception;

	/**
	 * 服务器错误处理
	 */
	public abstract void doError(WadeRequestWrapper req,
			HttpServletResponse resp, SafeBrowserFilter.ErrState es) throws Exception;

	/**
	 * 请求验证处理
	 */
	public abstract Long validRequest(WadeRequestWrapper req,
			HttpServletResponse resp) throws Exception;

	/**
	 * 更新配置
	 */
	public abstract Boolean updateConf(WadeRequestWrapper req,
			HttpServletResponse resp) throws Exception;

	/**
	 * doFilter 调用后，由用户操作的接口
	 */
	public Boolean afterDoFilter(WadeRequestWrapper req,
			HttpServletResponse resp) throws Exception {
		// Default hook does nothing and reports false; override it to act after the filter chain
		// has run.
		return false;
	}

	/**
	 * 销毁
	 */
	public abstract void destroy() throws Exception;

	/**
	 * Receives the request's GET and POST text as strings; the default returns an empty string
	 * instead of a log entry.
	 */
	public String safeLog(WadeRequestWrapper req, HttpServletResponse resp,
			String strSafeGet, String strSafePost) throws Exception {
		return "";
	}

	/**
	 * 长整型时间
	 */
	public Long currentTimeMillis() throws Exception {
		// Kept overridable so a subclass can supply its own millisecond clock; the default reads
		// the system clock.
		return System.currentTimeMillis();
	}
}
