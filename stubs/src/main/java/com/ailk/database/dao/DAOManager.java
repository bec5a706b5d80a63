/*
 * Creates DAOs reflectively and sets their route.
 */
package com.ailk.database.dao;

import com.ailk.database.dao.impl.BaseDAO;

/**
 * Stand-in for the WADE platform's DAO factory.
 */
public class DAOManager {

    public static BaseDAO createDAO(Class<? extends BaseDAO> clazz) throws Exception {
        return createDAO(clazz, null);
    }

    public static BaseDAO createDAO(Class<? extends BaseDAO> clazz, String route) throws Exception {
        BaseDAO dao = clazz.getDeclaredConstructor().newInstance();
        dao.setRoute(route);
        return dao;
    }
}
