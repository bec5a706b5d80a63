/*
 * Example policy. doError writes a plain text message carrying the error code and description.
 * updateConf always accepts, and init prints the container's server info. validRequest picks the
 * processing flags from the client address and the request URI. getIpAddr is a static helper that
 * finds a client address through proxy headers.
 */
package com.sylaza.safe.examples;

import com.sylaza.safe.ISafeBrowser;
import com.sylaza.safe.SafeBrowserFilter;
import com.sylaza.safe.parameter.WadeRequestWrapper;

import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认安全浏览器实现
 *
 */
public class SimpleSafeBrowser extends ISafeBrowser {
    public void destroy() throws Exception {

    }

    /**
     * Encodes the message in the filter's default encoding and declares the same charset, so the
     * browser decodes the bytes as they were written; closing the stream ends the response body.
     */
    public void doError(WadeRequestWrapper req, HttpServletResponse resp, SafeBrowserFilter.ErrState es) throws Exception {
        ServletOutputStream sos = resp.getOutputStream();
        String errorText = "请使用NGBOSS云盾浏览器!错误代码["+
                es.getErrCode()+"] 错误描述["+es.getErrDescript()+"]";
        byte[] exceptHtml = errorText.getBytes(SafeBrowserFilter.defaultEnc);
        resp.setContentType("text/html;charset=" + SafeBrowserFilter.defaultEnc);
        sos.write(exceptHtml);
        sos.flush();
        sos.close();
    }

    /**
     * Accepts every update request; it neither reads the request nor writes to the response.
     */
    public Boolean updateConf(WadeRequestWrapper req, HttpServletResponse resp) throws Exception {
        return true;
    }

    /**
     * Only logs the container's server info to standard output.
     */
    public void init(FilterConfig config) throws Exception {
        System.out.println(config.getServletContext().getServerInfo());
    }

    public Long currentTimeMillis() throws Exception {
        return System.currentTimeMillis();
    }

    /**
     * Tries x-forwarded-for, then Proxy-Client-IP, then WL-Proxy-Client-IP, then the socket
     * address. A header is skipped when it is null, empty or "unknown" in any case. A
     * comma-separated forwarded list is returned whole.
     */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }


    /**
     * Takes the address from the socket through getRemoteAddr, not from getIpAddr's headers. One
     * fixed address gets NotProcessAll (-1); every other request gets ProcessAll (7).
     */
    public Long validRequest(WadeRequestWrapper req, HttpServletResponse resp) throws Exception {
        System.out.println("path:" + req.getServletPath());
        System.out.println("uri:" + req.getRequestURI());
        String sIP = req.getRemoteAddr();
        if (sIP != null && sIP.equals("192.168.100.155")) {
            return NotProcessAll;
        } else {
            Long ret = ProcessAll;
            // Compares the full URI exactly, including any context path, so "/xml" becomes
            // ValidedData (1) but "/xml/" or "/app/xml" stays at 7.
            if (req.getRequestURI().equals("/xml")) {
                ret = ValidedData;
            }
            return ret;
        }
    }
}
