/*
 * Each call opens a connection for the route, runs one BaseDAO operation and closes it. queryByPK
 * and update take their key columns from JDBC metadata.
 */
package com.ailk.biz.bean;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;
import com.ailk.database.dao.impl.BaseDAO;
import com.ailk.database.dbconn.ConnectionManagerFactory;

import java.sql.Connection;

/**
 * Stand-in for the WADE platform's business DAO: each call takes a connection of its route.
 */
public class BizDAO extends BaseDAO {

    private Connection connection() throws Exception {
        return ConnectionManagerFactory.getConnectionManager().getConnection(route);
    }

    public IDataset queryList(String sql) throws Exception {
        return queryList(sql, new DataMap());
    }

    public IDataset queryList(String sql, IData param) throws Exception {
        try (Connection conn = connection()) {
            return queryList(conn, sql, param, 0);
        }
    }

    public IData queryByPK(String table, IData data) throws Exception {
        try (Connection conn = connection()) {
            StringBuilder sql = new StringBuilder("select * from " + table + " where 1=1");
            for (String key : primaryKeys(conn, table)) {
                sql.append(" and ").append(key).append("=:").append(key);
            }
            return queryList(conn, sql.toString(), data, 1).first();
        }
    }

    public boolean insert(String table, IData data) throws Exception {
        try (Connection conn = connection()) {
            return insert(conn, table, data);
        }
    }

    public boolean update(String table, IData data) throws Exception {
        try (Connection conn = connection()) {
            return update(conn, table, new DatasetList(data), primaryKeys(conn, table), 1)[0] > 0;
        }
    }
}
