package com.ailk.service.client;

import com.ailk.common.data.IDataOutput;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataInput;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Stand-in for the WADE platform's service client: looks the service name up in the
 * registries wade-services.properties on the class path (name=class#method) and calls it.
 */
public class ServiceFactory {
    private static Properties services = null;

    public static IDataOutput call(String name, DataInput input) throws Exception {
        String target = registry().getProperty(name);
        if (target == null) {
            throw new IllegalArgumentException("service not registered: " + name);
        }
        int index = target.indexOf('#');
        Class<?> clazz = Class.forName(target.substring(0, index));
        Method method = clazz.getMethod(target.substring(index + 1), com.ailk.common.data.IData.class);
        try {
            final IDataset ds = (IDataset) method.invoke(clazz.getDeclaredConstructor().newInstance(), input.getData());
            return () -> ds;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public static synchronized Properties loadRegistry(String resource) throws Exception {
        Properties props = new Properties();
        Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources(resource);
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                props.load(in);
            }
        }
        return props;
    }

    private static synchronized Properties registry() throws Exception {
        if (services == null) {
            services = loadRegistry("wade-services.properties");
        }
        return services;
    }
}
