package com.sylaza.safe;

import static com.sylaza.safe.SafeServer.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylaza.safe.SafeServer.Resp;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SafeBrowserFilterTest {
    private static final String FORM = "Content-Type";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";

    private static String errCode(Resp resp) {
        String text = resp.text();
        String marker = "错误编码:</td><td align='left'>";
        int at = text.indexOf(marker) + marker.length();
        return at < marker.length() ? text : text.substring(at, text.indexOf('<', at));
    }

    /** A request as an application hands it to validSafeBrowser: headers and an empty body. */
    private static HttpServletRequest request(String... headers) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        ServletInputStream empty = new ServletInputStream() {
            public int read() {
                return -1;
            }

            public boolean isFinished() {
                return true;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? map.get(args[0]) : "getInputStream".equals(method.getName()) ? empty : null);
    }

    @Test
    public void tokenGuardsThePagesOfAStaffWhoIsNotExempt() throws Exception {
        try (SafeServer s = new SafeServer(props())) {
            assertTrue(s.login("S001").text().contains("logged in S001"));

            Resp ok = s.safeGet("/app?service=page/Main");
            assertTrue(ok.decoded().contains("WADE served page Main"));
            assertFalse(ok.text().contains("WADE served"));

            assertEquals("1", errCode(s.get("/app?service=page/Main")));
            String millis = String.valueOf(System.currentTimeMillis());
            assertEquals("5", errCode(s.get("/app?service=page/Main", "SAFE_QUERYSTRING", millis + "|0123456789abcdef0123456789abcdef")));
            assertEquals("3", errCode(s.get("/app?service=page/Main", "SAFE_QUERYSTRING", "no-token")));
        }
    }

    @Test
    public void timeoutSizeAndVersionLimitsRefuse() throws Exception {
        try (SafeServer s = new SafeServer(props(), "TokenTimeOut", "5000", "MaxDataSize", "16",
                "LimitClientVer", "3.1.2", "SetupUrl", "http://localhost/setup/3.1.2.exe")) {
            s.login("S001", "WADE-Browser-Ver", "3.1.2");
            String qs = "service=page/Main";
            String millis = String.valueOf(System.currentTimeMillis() - 60000);
            String stale = millis + "|" + com.sylaza.safe.util.Security.md5s32(SafeServer.KEY + millis + qs);
            assertEquals("4", errCode(s.get("/app?" + qs, "SAFE_QUERYSTRING", stale, "WADE-Browser-Ver", "3.1.2")));

            byte[] big = "a=0123456789abcdef".getBytes(StandardCharsets.UTF_8);
            assertEquals("7", errCode(s.send("POST", "/app?" + qs, big, "SAFE_POST", SafeServer.token(new String(big, StandardCharsets.UTF_8)), FORM, FORM_TYPE)));

            Resp old = s.safeGet("/app?" + qs, "WADE-Browser-Ver", "3.0.9");
            assertEquals("2", errCode(old));
            assertTrue(old.text().contains("http://localhost/setup/3.1.2.exe"));
            assertTrue(s.safeGet("/app?" + qs, "WADE-Browser-Ver", "3.1.10").decoded().contains("WADE served page Main"));
        }
    }

    @Test
    public void postedFormsAndGzipBodiesReachTheApplication() throws Exception {
        try (SafeServer s = new SafeServer(props())) {
            s.login("S001");
            String form = "a=1&b=%E4%B8%AD";
            Resp post = s.send("POST", "/app?service=page/Save", form.getBytes(StandardCharsets.UTF_8),
                    "SAFE_POST", SafeServer.token(form), FORM, FORM_TYPE);
            assertTrue(post.decoded(), post.decoded().contains("POST /app a=1&b=中&service=page/Save"));

            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write("c=zipped".getBytes(StandardCharsets.UTF_8));
            }
            Resp zipped = s.send("POST", "/app?service=page/Save", gz.toByteArray(),
                    "SAFE_POST", SafeServer.token("c=zipped"), FORM, FORM_TYPE, "Content-Encoding", "gzip");
            assertTrue(zipped.decoded(), zipped.decoded().contains("c=zipped&service=page/Save"));
        }
    }

    @Test
    public void processedResponsesCarryTheClientPolicy() throws Exception {
        try (SafeServer s = new SafeServer(props("wade_safe_domain", "wade.example", "wade_safe_uri_list", "a|b",
                "wade_safe_uri_a", "/a;", "wade_safe_uri_b", "/b;", "wade_safe_pe_switch", "1"),
                "UnSafeUri", "/bad", "DefenseXSS", "true", "LimitActiveX", "true", "ActiveXList", "")) {
            s.login("S001");
            Resp resp = s.safeGet("/app?service=page/Main");
            assertEquals("wade.example", resp.header("WADE-Safe-Domain"));
            assertEquals("/a;/b;", resp.header("WADE-Safe-Uri"));
            assertEquals("/bad", resp.header("WADE-UnSafe-Uri"));
            assertEquals("true", resp.header("WADE-Defense-XSS"));
            assertEquals("false", resp.header("WADE-Kill-XSS"));
            assertEquals("true", resp.header("WADE-Limit-ActiveX"));
            assertNull(resp.header("WADE-ActiveX-List"));
            assertEquals("1|30000", resp.header("WADE-PE-Check"));
        }
    }

    @Test
    public void loginWithoutTokenIsUndoneAfterTheChain() throws Exception {
        try (SafeServer s = new SafeServer(props())) {
            Resp login = s.get("/app?page=Home&listener=login&STAFF_ID=S001");
            assertEquals("1", errCode(login));
            assertFalse(login.text().contains("logged in"));
            Resp next = s.get("/app?service=page/Main");
            assertNull(next.header("WADE-Server-Date"));
            assertTrue(next.text().contains("WADE served page Main"));
        }
    }

    @Test
    public void updateConfReadsTheSettingsFileAgain() throws Exception {
        Properties settings = props();
        try (SafeServer s = new SafeServer(settings)) {
            s.login("S001");
            assertEquals("1", errCode(s.get("/app?service=page/Open")));
            settings.setProperty("wade_safe_page_Open", "true");
            SafeServer.settings(settings);
            assertEquals("<html>true</html>", s.get("/app?WadeSafeUpdateConf").text());
            assertTrue(s.get("/app?service=page/Open").text().contains("WADE served page Open"));
        }
    }

    @Test
    public void wadeSafeBrowserExemptsTheListedStaffPagesClassesUrlAndSubsystem() throws Exception {
        Properties settings = props("wade_safe_staff_S002", "1", "wade_safe_staff_S003", "0", "staff_S003", "DEPART_ID=D03",
                "wade_safe_depart_D03", "1", "wade_safe_staff_start_with", "T;Z", "staff_S004", "DEPART_ID=D04", "wade_safe_depart_D04", "1",
                "staff_S005", "IN_MODE_CODE=5", "wade_safe_InModeCode_5", "1", "staff_S006", "EPARCHY_CODE=0799", "wade_safe_eparchy_0799", "1",
                "wade_safe_page_A@go", "true", "wade_safe_page_B", "true", "wade_safe_class_com.A", "true", "wade_safe_class_com.B@run", "true");
        try (SafeServer s = new SafeServer(settings, "Subsys", "crm")) {
            String main = "/app?service=page/Main";
            for (String staff : new String[] { "S002", "Z01", "ADMIN", "S004", "S005", "S006" }) {
                s.login(staff);
                assertTrue(staff, s.get(main).text().contains("WADE served page Main"));
            }
            for (String staff : new String[] { "S003", "S001" }) {
                s.login(staff);
                Resp refused = s.get(main);
                assertEquals(staff, "1", errCode(refused));
                assertEquals("crm", refused.header("WADE-Safe-subSys"));
            }

            assertTrue(s.get("/app?service=page/A&listener=go").text().contains("WADE served page A"));
            assertTrue(s.get("/app?service=ajax&page=B").text().contains("WADE served ajax B"));
            assertTrue(s.get("/app?service=direct/1/B/form").text().contains("WADE served"));
            assertTrue(s.get("/handler?clazz=com.A&method=any").text().contains("WADE served handler com.A.any"));
            assertTrue(s.get("/handler?clazz=com.B&method=run").text().contains("WADE served handler com.B.run"));
            assertEquals("1", errCode(s.get("/app?service=page/A&listener=stop")));
            assertEquals("1", errCode(s.get("/handler?clazz=com.B&method=stop")));

            String local = s.base.replace("localhost", "127.0.0.1");
            settings.setProperty("wade_safe_url_" + s.base, "true");
            SafeServer.settings(settings);
            assertEquals("1", errCode(s.get(main)));
            settings.setProperty("wade_safe_url_" + local, "true");
            SafeServer.settings(settings);
            assertTrue(s.get(main).text().contains("WADE served page Main"));

            settings.remove("wade_safe_url_" + local);
            assertFalse(Wade4SafeBrowser.validSafeBrowser(request("SAFE_QUERYSTRING", "no-token"), "S001", "0731"));
            assertTrue(Wade4SafeBrowser.validSafeBrowser(request("SAFE_QUERYSTRING", SafeServer.token("")), "S001", "0731"));
            settings.setProperty("wade_safe_subsys_crm", "1");
            SafeServer.settings(settings);
            assertTrue(s.get(main).text().contains("WADE served page Main"));
        } finally {
            Wade4SafeBrowser.subSys = "";
        }
    }

    @Test
    public void wadeSafeBrowserAnswersAjaxWithTheErrorAsJson() throws Exception {
        try (SafeServer s = new SafeServer(props())) {
            s.login("S001");
            Resp ajax = s.get("/app?service=ajax&page=Main");
            assertEquals("1", errCode(ajax));
            String json = ajax.text();
            assertTrue(json, json.startsWith("{\"resultCode\":\"-1\",\"resultInfo\":\"<table") && json.endsWith("</table>\"}"));
            assertEquals("jsonp.cb_1(" + json + ")", s.get("/app?service=ajax&page=Main&callback=jsonp.cb_1").text());
            assertEquals(json, s.get("/app?service=ajax&page=Main&callback=alert%281%29").text());
        }
    }

    @Test
    public void simpleSafeBrowserChecksAllAndEncodesAllButXml() throws Exception {
        try (SafeServer s = new SafeServer(props(), "SafeBrowser", "com.sylaza.safe.examples.SimpleSafeBrowser")) {
            Resp xml = s.safeGet("/xml?q=1");
            assertNull(xml.header("WADE-Server-Date"));
            assertTrue(xml.text().contains("WADE served page Home GET /xml q=1"));
            assertTrue(s.safeGet("/other?q=1").decoded().contains("WADE served page Home GET /other q=1"));
            String refused = "请使用NGBOSS云盾浏览器!错误代码[1] 错误描述[非安全浏览器访问]";
            assertEquals(refused, s.get("/xml?q=1").text());
            assertEquals(refused, s.get("/xml?q=1", "x-forwarded-for", "192.168.100.155").text());
        }
    }

    @Test
    public void bizSafeBrowserValidatesAllButExemptions() throws Exception {
        Properties settings = props("wade_safe_page_Free", "true", "wade_safe_class_com.Free", "true");
        try (SafeServer s = new SafeServer(settings, "SafeBrowser", "com.sylaza.safe.biz.Wade4SafeBrowser")) {
            String refused = "请使用NGBOSS浏览器访问";
            assertTrue(s.get("/app?page=Home&listener=login&STAFF_ID=S001").text().contains(refused));
            s.login("S001");
            assertTrue(s.get("/app?service=page/Main").text().contains(refused));
            Resp ok = s.safeGet("/app?service=page/Main");
            assertNull(ok.header("WADE-Server-Date"));
            assertTrue(ok.text().contains("WADE served page Main"));
            assertTrue(s.get("/app?service=page/Free").text().contains("WADE served page Free"));
            assertTrue(s.get("/handler?clazz=com.Free&method=run").text().contains("WADE served handler com.Free.run"));

            String local = s.base.replace("localhost", "127.0.0.1");
            settings.setProperty("wade_safe_url_" + s.base, "true");
            SafeServer.settings(settings);
            assertTrue(s.get("/app?service=page/Main").text().contains(refused));
            settings.setProperty("wade_safe_url_" + local, "true");
            SafeServer.settings(settings);
            assertTrue(s.get("/app?service=page/Main").text().contains("WADE served page Main"));

            settings.remove("wade_safe_url_" + local);
            SafeServer.settings(settings);
            assertFalse(com.sylaza.safe.biz.Wade4SafeBrowser.validSafeBrowser(request("SAFE_POST", "no-token"), "S001", "0731"));
            assertTrue(com.sylaza.safe.biz.Wade4SafeBrowser.validSafeBrowser(request("SAFE_QUERYSTRING", SafeServer.token("")), "S001", "0731"));
            s.login("ADMIN");
            assertTrue(s.get("/app?service=page/Main").text().contains("WADE served page Main"));
        }
    }
}
