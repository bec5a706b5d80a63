/*
 * Servlet filter that hands each request's policy decision to a pluggable ISafeBrowser, created by
 * class name from the SafeBrowser init parameter, and then enforces the answer. doFilter asks
 * browser.validRequest for a mode and lets NotProcessAll and DirectReturn end processing early. It
 * masks any other mode with safeMode, may gunzip the body, checks the request tokens through
 * checkRequest, adds policy headers and runs the chain, optionally through a response wrapper.
 * Configuration lives in public static fields that init fills from filter parameters and the
 * browser may overwrite later, so every filter instance in the class loader shares one
 * configuration and one browser.
 */
package com.sylaza.safe;

import com.sylaza.safe.examples.SimpleSafeBrowser;
import com.sylaza.safe.parameter.WadeRequestWrapper;
import com.sylaza.safe.parameter.WadeResponseWrapper;
import com.sylaza.safe.util.Security;
import com.sylaza.safe.util.WadeSafeLog;
import com.sylaza.safe.util.compression.GZip;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 安全浏览器过滤器：由配置的 ISafeBrowser 决定每个请求的处理方式
 */
public class SafeBrowserFilter implements Filter {

    /**
     * Outcome of a token check. errCode is the number shown on the error page and passed to
     * logging, errDescript is the text copied into the request's strLastErr, and TokenOK (0) is
     * the only passing state.
     */
    public enum ErrState {
        TokenOK(0, "验证通过"),
        NoSafeBrowser(1, "非安全浏览器访问"),
        ClientVerError(2, "安全浏览器版本过低"),
        TokenError(3, "请求令牌格式错误"),
        TokenTimeout(4, "请求令牌已超时"),
        QueryStringError(5, "请求参数校验失败"),
        PostDataError(6, "提交数据校验失败"),
        DataTooLarge(7, "提交数据过大");

        private final int errCode;
        private final String errDescript;

        ErrState(int errCode, String errDescript) {
            this.errCode = errCode;
            this.errDescript = errDescript;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrDescript() {
            return errDescript;
        }
    }

    public static String defaultEnc = "UTF-8";
    public static String setupUrl = "";
    public static String limitClientVer = "";
    public static String safeDomain = "";
    public static String safeUri = "";
    public static String unSafeUri = "";
    public static String activeXList = "";
    public static int peCheck = 0;
    public static int peCheckTime = 30000;
    public static int peLogRealTime = 0;
    /**
     * A value of 0, the default, turns off the body-size limit and, for tokenTimeout, the token
     * age check in validToken.
     */
    public static long maxDataSize = 0;
    public static long tokenTimeout = 0;
    public static boolean killXSS = false;
    public static boolean limitActiveX = false;
    public static boolean defenseXSS = false;
    public static boolean safeTrans = true;
    /**
     * ANDed with the mode that validRequest returns, so a bit cleared here switches that stage off
     * for every request, whatever the browser asks for.
     */
    public static Long safeMode = ISafeBrowser.ProcessAll;
    public static Map<String, String> peWhiteList = new HashMap<String, String>();

    private static String staticKey = "";
    private static ISafeBrowser browser = null;
    private static WadeSafeLog wsl = WadeSafeLog.getInstance();

    public void init(FilterConfig config) throws ServletException {
        // A missing parameter falls back to its default and a present one is trimmed. Non-numeric
        // SafeMode, TokenTimeOut or MaxDataSize text throws NumberFormatException outside the try
        // block, so init fails.
        safeMode = Long.valueOf(param(config, "SafeMode", String.valueOf(ISafeBrowser.ProcessAll)));
        defaultEnc = param(config, "DefaultEncoding", "UTF-8");
        staticKey = param(config, "StaticKey", "");
        safeTrans = Boolean.parseBoolean(param(config, "SafeTransfer", "true"));
        tokenTimeout = Long.parseLong(param(config, "TokenTimeOut", "0"));
        maxDataSize = Long.parseLong(param(config, "MaxDataSize", "0"));
        limitClientVer = param(config, "LimitClientVer", "");
        setupUrl = param(config, "SetupUrl", "");
        safeDomain = param(config, "SafeDomain", "");
        safeUri = param(config, "SafeUri", "");
        unSafeUri = param(config, "UnSafeUri", "");
        defenseXSS = Boolean.parseBoolean(param(config, "DefenseXSS", "false"));
        killXSS = Boolean.parseBoolean(param(config, "KillXSS", "false"));
        limitActiveX = Boolean.parseBoolean(param(config, "LimitActiveX", "false"));
        activeXList = param(config, "ActiveXList", "");
        try {
            // The browser class needs a no-argument constructor. A missing SafeBrowser parameter
            // or any construction error is rethrown as ServletException and init fails.
            browser = (ISafeBrowser) Class.forName(config.getInitParameter("SafeBrowser")).getDeclaredConstructor().newInstance();
            browser.init(config);
            // Loads the browser's dynamic configuration once at startup. The null request and
            // response mean no HTTP call is involved, and Wade4SafeBrowser skips its cache refresh
            // in that case.
            browser.updateConf(null, null);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static String param(FilterConfig config, String name, String def) {
        String value = config.getInitParameter(name);
        return value == null ? def : value.trim();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) response;
        WadeRequestWrapper req = new WadeRequestWrapper((HttpServletRequest) request);
        try {
            // Only the exact query string WadeSafeUpdateConf reaches this branch, and the chain is
            // not run for it. The reload result is wrapped in <html>, encoded with defaultEnc and
            // written with an explicit Content-Length.
            if ("WadeSafeUpdateConf".equals(req.getQueryString())) {
                byte[] bOut = ("<html>" + browser.updateConf(req, resp) + "</html>").getBytes(defaultEnc);
                resp.setContentLength(bOut.length);
                resp.setContentType("text/html;charset=" + defaultEnc);
                ServletOutputStream out = resp.getOutputStream();
                out.write(bOut);
                out.flush();
                out.close();
                return;
            }

            // Both early exits are compared before safeMode is applied, so safeMode cannot
            // override them. For DirectReturn, validRequest has already written the response.
            long mode = browser.validRequest(req, resp);
            if (mode == ISafeBrowser.NotProcessAll) {
                chain.doFilter(req, resp);
                browser.afterDoFilter(req, resp);
                return;
            }
            if (mode == ISafeBrowser.DirectReturn) {
                return;
            }
            mode &= safeMode;

            if ((mode & (ISafeBrowser.HasCleintDate | ISafeBrowser.ValidedData)) != 0) {
                // Decompression runs before checkRequest, so the size limit and the digest see the
                // decompressed body. It needs the HasCleintDate bit and a gzip Content-Encoding in
                // any letter case.
                if ((mode & ISafeBrowser.HasCleintDate) != 0 && "gzip".equalsIgnoreCase(req.getHeader("Content-Encoding"))) {
                    req.setRequestData(GZip.decompress(req.getRequestData()));
                }
                // The check runs when either bit is set, but only ValidedData lets a failure stop
                // the request. With HasCleintDate alone, a failure only leaves its description in
                // strLastErr and the chain still runs.
                ErrState es = checkRequest(req, resp);
                if ((mode & ISafeBrowser.ValidedData) != 0 && es != ErrState.TokenOK) {
                    wsl.Log(browser.safeLog(req, resp, req.getHeader("SAFE_QUERYSTRING"), req.getHeader("SAFE_POST")));
                    browser.doError(req, resp, es);
                    return;
                }
            }

            addPolicyHeaders(req, resp);

            // With SafeResponse, the chain writes into the wrapper and afterDoFilter sees the
            // wrapper. Only after both does safeTrans choose between safeResponse and
            // unSafeResponse.
            if ((mode & ISafeBrowser.SafeResponse) != 0) {
                WadeResponseWrapper wrapper = new WadeResponseWrapper(resp);
                chain.doFilter(req, wrapper);
                browser.afterDoFilter(req, wrapper);
                if (safeTrans) {
                    wrapper.safeResponse();
                } else {
                    wrapper.unSafeResponse();
                }
            } else {
                chain.doFilter(req, resp);
                browser.afterDoFilter(req, resp);
            }
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * 通过响应头把安全策略传给客户端
     */
    private static void addPolicyHeaders(HttpServletRequest req, HttpServletResponse resp) {
        addHeader(resp, "WADE-Safe-Domain", safeDomain);
        addHeader(resp, "WADE-Safe-Uri", safeUri);
        addHeader(resp, "WADE-UnSafe-Uri", unSafeUri);
        addHeader(resp, "WADE-Defense-XSS", String.valueOf(defenseXSS));
        addHeader(resp, "WADE-Kill-XSS", String.valueOf(killXSS));
        addHeader(resp, "WADE-Limit-ActiveX", String.valueOf(limitActiveX));
        addHeader(resp, "WADE-ActiveX-List", activeXList);
        addHeader(resp, "WADE-PE-Check", peCheck + "|" + peCheckTime);
        // ip|mac|ie|os|cpu|mem|freq
        String clientInfo = req.getHeader("WADE-Client-Info");
        // The whitelist key is the fourth field, '_', then the third field:
        // "ip|mac|8|Win7|cpu|mem|freq" looks up "Win7_8". With fewer than four fields, or no entry
        // for the key, addHeader receives nothing and no header is sent.
        String[] info = clientInfo == null ? new String[0] : clientInfo.split("\\|");
        if (info.length > 3 && peWhiteList != null) {
            addHeader(resp, "WADE-PE-WhiteList", peWhiteList.get(info[3] + "_" + info[2]));
        }
    }

    private static void addHeader(HttpServletResponse resp, String name, String value) {
        if (value != null && !"".equals(value)) {
            resp.addHeader(name, value);
        }
    }

    public static String getClientIP(HttpServletRequest request) {
        return SimpleSafeBrowser.getIpAddr(request);
    }

    /**
     * 校验请求：数据大小、安全浏览器标识、客户端版本及请求令牌
     */
    public static ErrState checkRequest(WadeRequestWrapper req, HttpServletResponse resp) throws Exception {
        ErrState es = validToken(req);
        if (es != ErrState.TokenOK) {
            req.strLastErr = es.getErrDescript();
        }
        return es;
    }

    /**
     * 应用中校验请求令牌：只有令牌正确的请求才来自安全浏览器
     */
    public static boolean isTokenOK(HttpServletRequest request) {
        try {
            WadeRequestWrapper req = request instanceof WadeRequestWrapper ? (WadeRequestWrapper) request : new WadeRequestWrapper(request);
            return checkRequest(req, null) == ErrState.TokenOK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static ErrState validToken(WadeRequestWrapper req) throws Exception {
        byte[] data = req.getRequestData();
        // Checks run in a fixed order and the first failure wins: body size, token header
        // presence, client version, query-string token, then body token. With maxDataSize 1048576,
        // a 2 MB body returns DataTooLarge before any header is read.
        if (maxDataSize > 0 && data.length > maxDataSize) {
            return ErrState.DataTooLarge;
        }
        String strSafeGet = req.getHeader("SAFE_QUERYSTRING");
        String strSafePost = req.getHeader("SAFE_POST");
        // At least one token header must be present. A header that is absent then passes its own
        // part, because validToken returns TokenOK for a null token.
        if (strSafeGet == null && strSafePost == null) {
            return ErrState.NoSafeBrowser;
        }
        // When a limit is set, a missing WADE-Browser-Ver header compares as -1 and is rejected.
        if (limitClientVer != null && !"".equals(limitClientVer) && compareVersion(req.getHeader("WADE-Browser-Ver"), limitClientVer) < 0) {
            return ErrState.ClientVerError;
        }
        String queryString = req.getQueryString();
        ErrState es = validToken(strSafeGet, queryString == null ? "" : queryString, ErrState.QueryStringError);
        if (es == ErrState.TokenOK) {
            es = validToken(strSafePost, new String(data, defaultEnc), ErrState.PostDataError);
        }
        return es;
    }

    // 令牌格式: <毫秒时间>|<32位MD5(staticKey + 时间 + 数据)>
    private static ErrState validToken(String token, String data, ErrState digestErr) throws Exception {
        if (token == null) {
            return ErrState.TokenOK;
        }
        // Without a '|' the index is -1, so millis is empty, fails the pattern and gives
        // TokenError. The time must be 1 to 18 digits, which keeps Long.parseLong in range, and
        // the digest must be exactly 32 hex characters.
        int index = token.indexOf('|');
        String millis = index < 0 ? "" : token.substring(0, index);
        String digest = token.substring(index + 1);
        if (!millis.matches("\\d{1,18}") || !digest.matches("[0-9a-fA-F]{32}")) {
            return ErrState.TokenError;
        }
        // Age counts in both directions from the browser's clock. With tokenTimeout 30000, a clock
        // of 100000 and a token time of 50000, the difference of 50000 exceeds the limit.
        if (tokenTimeout > 0 && Math.abs(browser.currentTimeMillis() - Long.parseLong(millis)) > tokenTimeout) {
            return ErrState.TokenTimeout;
        }
        // The digest is MD5 of staticKey, the time text and the data, compared without regard to
        // case. For staticKey "k", time "1234" and query "a=1", the hashed text is "k1234a=1". A
        // mismatch returns the caller's error, QueryStringError or PostDataError.
        if (!digest.equalsIgnoreCase(Security.md5s32(staticKey + millis + data))) {
            return digestErr;
        }
        return ErrState.TokenOK;
    }

    private static int compareVersion(String ver, String limit) {
        // Compares dot-separated parts numerically from the left, and a missing or non-numeric
        // part counts as 0. "2.10" against "2.9.1" gives 1 at the second part, while "2" against
        // "2.0" gives 0.
        if (ver == null) {
            return -1;
        }
        String[] v = ver.trim().split("\\.");
        String[] l = limit.split("\\.");
        for (int i = 0; i < Math.max(v.length, l.length); i++) {
            long a = i < v.length && v[i].matches("\\d+") ? Long.parseLong(v[i]) : 0;
            long b = i < l.length && l[i].matches("\\d+") ? Long.parseLong(l[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public void destroy() {
        try {
            // Errors from the browser's cleanup are only printed, so container shutdown goes on.
            browser.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
