/*
 * Every connection goes through a dynamic proxy that also wraps the PreparedStatements and
 * ResultSets it returns, so the FOR UPDATE and getBlob(name) rules apply at every level. Schema
 * setup runs once per process, under a lock, and only when the PUBLIC schema has no tables.
 * Without the wade_db_url setting, an in-memory HSQLDB named wade is used.
 */
package com.ailk.database.dbconn;

import com.ailk.biz.BizEnv;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Pattern;

import oracle.sql.BLOB;

/**
 * Stand-in for the WADE platform's connection pool and its Oracle server: every route is the
 * one HSQLDB database (Oracle syntax) of the setting wade_db_url. An empty database gets
 * Oracle's EMPTY_BLOB() and the schema db/schema.sql from the class path. A select ... FOR UPDATE
 * is prepared updatable, and its getBlob(column) hands out an oracle.sql.BLOB that writes to the row.
 */
public class ConnectionManagerFactory {
    private static final Pattern FOR_UPDATE = Pattern.compile("\\bFOR\\s+UPDATE\\s*$", Pattern.CASE_INSENSITIVE);
    private static final IConnectionManager manager = ConnectionManagerFactory::connect;
    private static boolean prepared = false;

    public static IConnectionManager getConnectionManager() {
        return manager;
    }

    private static DBConnection connect(String route) throws Exception {
        Connection conn = DriverManager.getConnection(BizEnv.getEnvString("wade_db_url", "jdbc:hsqldb:mem:wade;sql.syntax_ora=true"), "SA", "");
        prepare(conn);
        return (DBConnection) wrap(conn, DBConnection.class);
    }

    private static synchronized void prepare(Connection conn) throws Exception {
        if (prepared) {
            return;
        }
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            rs.next();
            if (rs.getInt(1) == 0) {
                st.execute("CREATE FUNCTION EMPTY_BLOB() RETURNS BLOB RETURN CAST(X'' AS BLOB)");
                try (InputStream in = ConnectionManagerFactory.class.getResourceAsStream("/db/schema.sql")) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
        prepared = true;
    }

    private static Object wrap(Object target, Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("prepareStatement") && args.length == 1 && FOR_UPDATE.matcher((String) args[0]).find()) {
                return wrap(((Connection) target).prepareStatement((String) args[0], ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE), PreparedStatement.class);
            }
            if (method.getName().equals("getBlob") && args[0] instanceof String) {
                return new BLOB((ResultSet) target, (String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof PreparedStatement) {
                return wrap(result, PreparedStatement.class);
            }
            return result instanceof ResultSet ? wrap(result, ResultSet.class) : result;
        };
        return Proxy.newProxyInstance(ConnectionManagerFactory.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
