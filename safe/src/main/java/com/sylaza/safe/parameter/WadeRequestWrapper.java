/*
 * Reads the whole request body into memory once, in the constructor, and serves getInputStream and
 * getReader from that copy, so filters and servlets can each read the full body. Parameters are
 * parsed on demand from the query string and, for form-encoded bodies, from the buffered bytes,
 * then cached. setRequestData swaps the body and drops that cache, so the next lookup parses
 * again.
 */
package com.sylaza.safe.parameter;

import com.sylaza.safe.SafeBrowserFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * WADE 请求封装：请求数据只读取一次，可重复读取
 */
public class WadeRequestWrapper extends HttpServletRequestWrapper {

    // 最后一次验证失败的信息
    public String strLastErr = "";

    private byte[] requestData;

    private Map<String, String[]> parameters = null;

    public WadeRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Drains the wrapped request's stream, so from here on the body can only be reached
        // through this wrapper.
        requestData = request.getInputStream().readAllBytes();
    }

    public byte[] getRequestData() {
        // Returns the live array, not a copy.
        return requestData;
    }

    public void setRequestData(byte[] data) {
        requestData = data;
        // Without this reset, the parameters would keep reflecting the old body.
        parameters = null;
    }

    public ServletInputStream getInputStream() throws IOException {
        // Each call makes a new stream that starts at byte 0, so every read sees the full body.
        final ByteArrayInputStream bais = new ByteArrayInputStream(requestData);
        return new ServletInputStream() {
            public int read() throws IOException {
                return bais.read();
            }

            public boolean isFinished() {
                return bais.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
    }

    public BufferedReader getReader() throws IOException {
        String enc = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), enc == null ? SafeBrowserFilter.defaultEnc : enc));
    }

    public String getParameter(String name) {
        String[] values = getParameterMap().get(name);
        return values == null ? null : values[0];
    }

    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    public Map<String, String[]> getParameterMap() {
        if (parameters == null) {
            Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
            try {
                // Query values come first: URL ?a=1 with body a=2 gives getParameterValues("a") as
                // [1, 2], and getParameter("a") gives 1.
                parse(getQueryString(), params);
                String type = getContentType();
                // startsWith also matches a content type that carries a charset parameter. The
                // body is decoded with defaultEnc, not with the request's charset.
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(requestData, SafeBrowserFilter.defaultEnc), params);
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            Map<String, String[]> map = new LinkedHashMap<String, String[]>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                map.put(e.getKey(), e.getValue().toArray(new String[0]));
            }
            // Names keep the order in which they first appear, and callers cannot change the
            // cached map.
            parameters = Collections.unmodifiableMap(map);
        }
        return parameters;
    }

    private static void parse(String str, Map<String, List<String>> params) throws UnsupportedEncodingException {
        if (str == null) {
            return;
        }
        // Items are split before they are decoded, so an encoded %26 stays inside its value.
        for (String item : str.split("&")) {
            if (item.isEmpty()) {
                continue;
            }
            // Only the first '=' separates name from value: a=b=c gives a -> b=c, and a bare item
            // with no '=' gets an empty value.
            int index = item.indexOf('=');
            String name = URLDecoder.decode(index < 0 ? item : item.substring(0, index), SafeBrowserFilter.defaultEnc);
            String value = index < 0 ? "" : URLDecoder.decode(item.substring(index + 1), SafeBrowserFilter.defaultEnc);
            params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }
}
