package com.ailk.biz.util;

import com.ailk.service.client.ServiceFactory;
import com.sylaza.log.ILogData;
import com.sylaza.log.impl.AbstractLogHandler;

import java.util.Properties;

/**
 * Stand-in for the WADE platform's log sender: hands the content to the handler that the
 * registries wade-log.properties on the class path (type=handler class) name for its type.
 */
public class LogUtil {
    private static Properties handlers = null;

    public static void sendLog(String type, Object content) {
        try {
            synchronized (LogUtil.class) {
                if (handlers == null) {
                    handlers = ServiceFactory.loadRegistry("wade-log.properties");
                }
            }
            String handler = handlers.getProperty(type);
            if (handler == null) {
                throw new IllegalArgumentException("no log handler for type " + type);
            }
            ILogData log = () -> content;
            ((AbstractLogHandler) Class.forName(handler).getDeclaredConstructor().newInstance()).execute(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendLog(String type, String name, long start, long cost, String content) {
        sendLog(type, content);
    }
}
