package com.sylaza.safe;

import static com.sylaza.safe.SafeServer.CLIENT_INFO;
import static com.sylaza.safe.SafeServer.props;
import static com.sylaza.safe.SafeServer.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylaza.safe.SafeServer.Resp;
import com.sylaza.safe.util.Tao;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

public class DataJobsTest {

    private static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    private static String clientInfo(String mac) {
        return "10.1.1.1|" + mac + "|IE8|WIN7|i5|8G|2.4";
    }

    private static long count(String sql, Object... params) throws Exception {
        return ((Number) query(sql, params).get(0)[0]).longValue();
    }

    @Test
    public void peUploadKeepsOneRowPerItemWhetherRealTimeOrThroughTheLog() throws Exception {
        Properties settings = props("wade_safe_pe_switch", "1", "wade_safe_pe_log_realtime", "1");
        try (SafeServer s = new SafeServer(settings)) {
            byte[] items = "m1,a.exe,1.0,c:\\a.exe&m2,b.dll,2.0,c:\\b,c.dll&m3,bad".getBytes(StandardCharsets.UTF_8);
            for (String realtime : new String[] { "1", "0" }) {
                settings.setProperty("wade_safe_pe_log_realtime", realtime);
                SafeServer.settings(settings);
                s.get("/app?WadeSafeUpdateConf");
                String mac = unique("MAC-");
                for (int i = 0; i < 2; i++) {
                    Resp resp = s.send("POST", "/app?WadeSafeUpload", items, "WADE-Client-Info", clientInfo(mac));
                    assertEquals("<html>true</html>", resp.text());
                    assertEquals("1", resp.header("Etag"));
                }
                assertEquals(realtime, 2, count("select count(*) from WD_SAFE_PELOG where CLIENT_MAC = ?", mac));
                assertEquals(1, count("select count(*) from WD_SAFE_PELOG where CLIENT_MAC = ? and PE_NAME = 'b.dll' and PE_PATH = 'c:\\b,c.dll'", mac));
            }
            assertEquals("<html>false</html>", s.send("POST", "/app?WadeSafeUpload", items).text());
        }
    }

    private static String bizData(String path, String query, byte[] post, byte[] image, int imageLen) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write((path.length() + "|" + query.length() + "|" + post.length + "|" + imageLen + "\n" + path + query).getBytes(StandardCharsets.UTF_8));
        raw.write(post);
        raw.write(image);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(raw.toByteArray());
        }
        return Base64.getMimeEncoder().encodeToString(gz.toByteArray());
    }

    private static String bizKeyLog(SafeServer s, byte[] post, byte[] image, int imageLen) throws Exception {
        String body = bizData("/app", "service=page/Order&listener=submit", post, image, imageLen);
        return s.send("POST", "/app?WadeSafeBizKeyLog", body.getBytes(StandardCharsets.UTF_8), "WADE-Client-Info", CLIENT_INFO).text();
    }

    @Test
    public void bizKeyLogStoresTheExactBytes() throws Exception {
        try (SafeServer s = new SafeServer(props())) {
            s.login("S001");
            byte[] post = { 'a', '=', 0, (byte) 0xff };
            byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0 };
            String logId = bizKeyLog(s, post, image, image.length);
            List<Object[]> rows = query("select STAFF_ID, PATH, QUERY_STR, POST_DATA, IMAGE from WD_SAFE_KETBIZ_LOG where LOG_ID = ?", logId);
            assertEquals(1, rows.size());
            assertEquals("S001", rows.get(0)[0]);
            assertEquals("/app", rows.get(0)[1]);
            assertEquals("service=page/Order&listener=submit", rows.get(0)[2]);
            assertArrayEquals(post, (byte[]) rows.get(0)[3]);
            assertArrayEquals(image, (byte[]) rows.get(0)[4]);

            long before = count("select count(*) from WD_SAFE_KETBIZ_LOG");
            bizKeyLog(s, post, image, image.length + 10);
            assertEquals(before, count("select count(*) from WD_SAFE_KETBIZ_LOG"));
        }
    }

    @Test
    public void bizListIsSentTaoAndDesEncoded() throws Exception {
        query("delete from WD_SAFE_KETBIZ_CFG");
        query("insert into WD_SAFE_KETBIZ_CFG values ('/app', 'listener=submit'), ('/other', 'x=1'), ('/free', '')");
        try (SafeServer s = new SafeServer(props())) {
            Resp resp = s.get("/app?GetWadeSafeBizList");
            String date = resp.header("WADE-Server-Date");
            byte[] data = resp.body.clone();
            Tao.TaoDecode(data, data.length, date);
            Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(date.substring(date.length() - 8).getBytes(StandardCharsets.UTF_8))));
            String list = new String(des.doFinal(data), StandardCharsets.UTF_8);
            assertEquals(new HashSet<String>(Arrays.asList("/app?listener=submit", "/other?x=1", "/free?")), new HashSet<String>(Arrays.asList(list.split("\n"))));
        } finally {
            query("delete from WD_SAFE_KETBIZ_CFG");
        }
    }

    @Test
    public void keyBusinessNeedsAFreshLogOfTheSameStaff() throws Exception {
        query("insert into WD_SAFE_KETBIZ_CFG values ('/app', 'listener=submit')");
        String order = "/app?service=page/Order&listener=submit";
        try (SafeServer s = new SafeServer(props("wade_safe_bizkey_switch", "1", "wade_safe_bizkey_check_all", "1"))) {
            s.login("S002");
            String otherLog = bizKeyLog(s, new byte[0], new byte[0], 0);
            s.login("S001");
            assertTrue(s.safeGet(order).text().contains("WS:业务请求失败!Code:1"));
            String form = "service=page/Order&listener=submit";
            assertTrue(s.send("POST", "/app", form.getBytes(StandardCharsets.UTF_8), "SAFE_POST", SafeServer.token(form),
                    "Content-Type", "application/x-www-form-urlencoded").text().contains("WS:业务请求失败!Code:1"));
            String logId = bizKeyLog(s, new byte[0], new byte[0], 0);
            assertTrue(s.safeGet(order, "WADE-BizKey-ID", logId).decoded().contains("WADE served page Order"));
            assertTrue(s.safeGet(order, "WADE-BizKey-ID", otherLog).text().contains("WS:业务请求失败!Code:8"));
            query("update WD_SAFE_KETBIZ_LOG set TIMEMILLIS = TIMEMILLIS - 60000 where LOG_ID = ?", logId);
            assertTrue(s.safeGet(order, "WADE-BizKey-ID", logId).text().contains("WS:业务请求失败!Code:6"));
        } finally {
            query("delete from WD_SAFE_KETBIZ_CFG");
        }
    }

    @Test
    public void failedCheckIsWrittenToTheSafeLog() throws Exception {
        String staff = unique("L");
        try (SafeServer s = new SafeServer(props("wade_safe_log", "1"))) {
            s.login(staff);
            byte[] form = "a=1".getBytes(StandardCharsets.UTF_8);
            s.send("POST", "/app?service=page/Save", form, "SAFE_POST", SafeServer.token("a=2"), "Content-Type", "application/x-www-form-urlencoded");
            List<Object[]> rows = query("select ERR_TYPE, ERR_CODE, SERVLET, POST_DATA from WD_SAFE_LOG where STAFF_ID = ?", staff);
            assertEquals(1, rows.size());
            assertEquals("0", rows.get(0)[0]);
            assertEquals("6", rows.get(0)[1]);
            assertEquals("/app", rows.get(0)[2]);
            assertArrayEquals(form, (byte[]) rows.get(0)[3]);
        }
    }

    @Test
    public void lockedStaffIsRefusedUntilStaffUnlock() throws Exception {
        String staff = unique("K");
        try (SafeServer s = new SafeServer(props("wade_safe_lock_switch", "2"))) {
            s.login(staff);
            s.get("/app?service=page/Main");
            s.get("/app?service=page/Main");
            String locked = "WS:工号异常[" + staff + "]";
            assertTrue(s.safeGet("/app?service=page/Main").text().contains(locked));

            Process unlock = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "com.sylaza.safe.StaffUnlock", staff).redirectErrorStream(true).start();
            String out = new String(unlock.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, unlock.waitFor());
            assertTrue(out, out.contains(staff + ":2"));
            assertTrue(s.safeGet("/app?service=page/Main").decoded().contains("WADE served page Main"));
        }
    }

    @Test
    public void loginRecordsTheClientOfItsMac() throws Exception {
        String mac = unique("MAC-");
        try (SafeServer s = new SafeServer(props("wade_safe_client_info", "true"))) {
            s.login("S001", "WADE-Client-Info", clientInfo(mac), "WADE-Browser-Ver", "3.0");
            List<Object[]> rows = query("select UPDATE_STAFF_ID, CS_VERSION, OS_VERSION from WD_SAFE_CLIENT_INFO where CLIENT_MAC = ?", mac);
            assertEquals(Arrays.asList("S001", "3.0", "WIN7"), Arrays.asList(rows.get(0)));
            s.login("ADMIN", "WADE-Client-Info", clientInfo(mac), "WADE-Browser-Ver", "3.1");
            rows = query("select UPDATE_STAFF_ID, CS_VERSION from WD_SAFE_CLIENT_INFO where CLIENT_MAC = ?", mac);
            assertEquals(1, rows.size());
            assertEquals(Arrays.asList("ADMIN", "3.1"), Arrays.asList(rows.get(0)));
        }
    }

    @Test
    public void whiteListFollowsTheClientVersionsAfterReload() throws Exception {
        query("delete from WD_SAFE_WHITE_LIST");
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (SafeServer s = new SafeServer(props("wade_safe_pe_switch", "2"))) {
            System.setOut(new PrintStream(log, true, "UTF-8"));
            s.get("/app?WadeSafeUpdateConf");
            System.setOut(stdout);
            assertTrue(log.toString("UTF-8").contains("PE白名单为空,检测策略被修改为只收集"));
            s.login("S001");
            assertEquals("1|30000", s.safeGet("/app?service=page/Main").header("WADE-PE-Check"));

            query("insert into WD_SAFE_WHITE_LIST values ('WIN7', 'IE8', 'm1', 'a.exe', 'U'), ('WIN7', 'IE8', 'm1', 'b.exe', 'U'),"
                    + " ('WIN7', 'IE9', 'm9', 'c.exe', 'U'), ('WIN7', 'IE8', 'm2', 'old.exe', 'E')");
            s.get("/app?WadeSafeUpdateConf");
            assertEquals("m1|a.exe,b.exe;", s.safeGet("/app?service=page/Main", "WADE-Client-Info", clientInfo("M")).header("WADE-PE-WhiteList"));
            assertEquals("m9|c.exe;", s.safeGet("/app?service=page/Main", "WADE-Client-Info", "1|M|IE9|WIN7|i5|8G|2").header("WADE-PE-WhiteList"));
            assertNull(s.safeGet("/app?service=page/Main", "WADE-Client-Info", "1|M|IE6|XP|i5|8G|2").header("WADE-PE-WhiteList"));
            assertNull(s.safeGet("/app?service=page/Main").header("WADE-PE-WhiteList"));
        } finally {
            System.setOut(stdout);
            query("delete from WD_SAFE_WHITE_LIST");
        }
    }
}
