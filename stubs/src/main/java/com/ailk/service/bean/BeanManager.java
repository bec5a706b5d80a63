package com.ailk.service.bean;

/**
 * Stand-in for the WADE platform's bean manager.
 */
public class BeanManager {

    public static <T> T createBean(Class<T> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
