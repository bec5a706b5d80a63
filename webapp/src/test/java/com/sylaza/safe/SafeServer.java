/*
 * Starts the web application under src/main/webapp in an embedded Jetty server and drives it over
 * HTTP for tests. The constructor writes the platform settings file first, then overrides the
 * SafeBrowserFilter init-params, then starts the server. Requests go through send, and the
 * response headers and body come back in a Resp. safeGet and login add a SAFE_QUERYSTRING token
 * signed with KEY, the same value the constructor passes as StaticKey. query reads the crm_log
 * database so tests can check what the application stored.
 */
package com.sylaza.safe;

import com.ailk.biz.cache.BizEnvCache;
import com.ailk.cache.localcache.CacheFactory;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.sylaza.safe.util.Security;
import com.sylaza.safe.util.Tao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application of webapp/src/main/webapp in embedded Jetty, with the filter's init-params overridden. */
class SafeServer implements AutoCloseable {
    /**
     * Passed to the filter as StaticKey and hashed into every token, so both sides share it.
     */
    static final String KEY = "test-key";
    static final String CLIENT_INFO = "10.1.1.1|00-11-22-33-44-55|IE8|WIN7|i5|8G|2.4";

    /**
     * Port 0 lets the system pick a free port, so base can only be built once the server has
     * started.
     */
    private final Server server = new Server(0);
    final String base;

    /**
     * Extra init-params come as name-value pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException. settings runs before server.start so the settings cache is
     * already filled when the webapp starts.
     */
    SafeServer(Properties settings, String... initParams) throws Exception {
        System.setProperty("isPrepared", "true");
        settings(settings);
        StringBuilder xml = new StringBuilder("<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'><filter><filter-name>SafeBrowserFilter</filter-name>");
        String[] params = concat(new String[] { "StaticKey", KEY }, initParams);
        for (int i = 0; i < params.length; i += 2) {
            xml.append("<init-param><param-name>").append(params[i]).append("</param-name><param-value>").append(params[i + 1]).append("</param-value></init-param>");
        }
        Path override = Files.createTempFile("override-web", ".xml");
        Files.write(override, xml.append("</filter></web-app>").toString().getBytes(StandardCharsets.UTF_8));
        // The relative path is resolved against the working directory, so tests must run from the
        // webapp module.
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.addOverrideDescriptor(override.toString());
        // Classes load from the test's class loader first, so the webapp shares static state with
        // the test, such as the cache that settings refreshes.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Installs a JVM-wide cookie store, so a session cookie set by login is sent again on
        // later requests.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The two defaults are set before the pairs, so a pair with the same name replaces a default.
     * An odd number of arguments throws.
     */
    static Properties props(String... kv) {
        Properties p = new Properties();
        p.setProperty("wade_safe_defuse", "true");
        p.setProperty("staff_ADMIN", "EPARCHY_CODE=0731;DEPART_ID=D00;SUPER_STAFF=1");
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** Writes the settings file and has the settings cache read it, as the platform does. */
    static void settings(Properties settings) throws Exception {
        Path env = Files.createTempFile("bizenv", ".properties");
        try (Writer w = Files.newBufferedWriter(env)) {
            settings.store(w, null);
        }
        System.setProperty("wade.env", env.toString());
        // The cache is refreshed after the property is set, so it reads the file just written.
        CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
    }

    /**
     * For example, at millis 1000 with data "a=1" this gives "1000|" plus md5s32 of
     * "test-key1000a=1".
     */
    static String token(String data) throws Exception {
        String millis = String.valueOf(System.currentTimeMillis());
        return millis + "|" + Security.md5s32(KEY + millis + data);
    }

    Resp get(String pathAndQuery, String... headers) throws Exception {
        return send("GET", pathAndQuery, null, headers);
    }

    /** A GET carrying a right SAFE_QUERYSTRING token. */
    Resp safeGet(String pathAndQuery, String... headers) throws Exception {
        // Only the text after the first '?' is signed. "/app?page=Home" signs "page=Home", and a
        // path with no '?' signs the empty string.
        int q = pathAndQuery.indexOf('?');
        return get(pathAndQuery, concat(new String[] { "SAFE_QUERYSTRING", token(q < 0 ? "" : pathAndQuery.substring(q + 1)) }, headers));
    }

    Resp login(String staffId, String... headers) throws Exception {
        return safeGet("/app?page=Home&listener=login&STAFF_ID=" + staffId, headers);
    }

    Resp send(String method, String pathAndQuery, byte[] body, String... headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        conn.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream throws for status 400 and above, so the error stream is read then. That
        // stream can be null, which the check below handles.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            return new Resp(conn.getHeaderFields(), bytes.toByteArray());
        }
    }

    static class Resp {
        final Map<String, List<String>> headers;
        final byte[] body;

        Resp(Map<String, List<String>> headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }

        /**
         * Returns the first value of the first header whose name matches ignoring case. The status
         * line's null key never matches.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as the safe browser reads it: Tao-decoded with the WADE-Server-Date key. */
        String decoded() {
            // Tao decodes in place, so the copy keeps body unchanged and decoded can be called
            // more than once.
            byte[] data = body.clone();
            Tao.TaoDecode(data, data.length, header("WADE-Server-Date"));
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Parameters bind in order from index 1. A statement that gives no result set returns an empty
     * list, and Blob columns come back as byte arrays.
     */
    static List<Object[]> query(String sql, Object... params) throws Exception {
        try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("crm_log");
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            if (!ps.execute()) {
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1) instanceof java.sql.Blob ? rs.getBytes(i + 1) : rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Only the server stops. The system properties and the default cookie handler set by this
     * class stay in place.
     */
    public void close() throws Exception {
        server.stop();
    }
}
