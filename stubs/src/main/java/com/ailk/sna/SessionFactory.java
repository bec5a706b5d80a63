package com.ailk.sna;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the WADE platform's session registry: the sessions that login registered.
 */
public class SessionFactory {
    private static final SessionFactory instance = new SessionFactory();

    // session id -> staff id
    private final Map<String, String> sessionCache = new ConcurrentHashMap<String, String>();
    private final Map<String, HttpSession> sessionDataCache = new ConcurrentHashMap<String, HttpSession>();

    public static SessionFactory getInstance() {
        return instance;
    }

    public void addOnLine(String staffId, HttpSession session) {
        sessionCache.put(session.getId(), staffId);
        sessionDataCache.put(session.getId(), session);
    }

    public boolean isOnLine(String sessionId) {
        return sessionCache.containsKey(sessionId);
    }

    public void removeSessionCache(String sessionId) {
        sessionCache.remove(sessionId);
    }

    public void removeSessionDataCache(String sessionId) {
        HttpSession session = sessionDataCache.remove(sessionId);
        if (session != null) {
            session.invalidate();
        }
    }

    public void removeOnLine(String staffId, String sessionId) {
        sessionCache.remove(sessionId, staffId);
    }
}
