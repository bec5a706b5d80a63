/*
 * queryList replaces each :NAME with ? in order, so a name used twice is bound twice and a key
 * missing from the data passes null to setObject. A maxRows of 0 means no limit under JDBC. Column
 * and key lookups query the metadata with the table name in upper case. update puts the non-key
 * columns in SET and the primary keys in WHERE, and runs one statement per row.
 */
package com.ailk.database.dao.impl;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WADE platform's DAO base over JDBC: :NAME placeholders are bound from the
 * data as parameters; insert and update write the data's keys that are columns of the table;
 * rows come back as DataMaps keyed by upper-case column label, with text values.
 */
public class BaseDAO {
    private static final Pattern PARAM = Pattern.compile(":(\\w+)");

    protected String route;

    public void setRoute(String route) {
        this.route = route;
    }

    public IDataset queryList(Connection conn, String sql, int maxRows) throws Exception {
        return queryList(conn, sql, new DataMap(), maxRows);
    }

    public IDataset queryList(Connection conn, String sql, IData param, int maxRows) throws Exception {
        List<Object> values = new ArrayList<Object>();
        Matcher m = PARAM.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            values.add(param.get(m.group(1)));
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        try (PreparedStatement ps = prepare(conn, sb.toString(), values)) {
            ps.setMaxRows(maxRows);
            IDataset ds = new DatasetList();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    IData row = new DataMap();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
                    }
                    ds.add(row);
                }
            }
            return ds;
        }
    }

    public boolean insert(Connection conn, String table, IData data) throws Exception {
        List<String> cols = new ArrayList<String>(columns(conn, table));
        cols.retainAll(data.keySet());
        List<Object> values = new ArrayList<Object>();
        for (String col : cols) {
            values.add(data.get(col));
        }
        String marks = String.join(",", Collections.nCopies(cols.size(), "?"));
        try (PreparedStatement ps = prepare(conn, "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", values)) {
            return ps.executeUpdate() > 0;
        }
    }

    public int[] update(Connection conn, String table, IDataset rows, String[] keys, int n) throws Exception {
        int[] counts = new int[rows.size()];
        Set<String> columns = columns(conn, table);
        for (int r = 0; r < rows.size(); r++) {
            IData data = rows.getData(r);
            List<String> sets = new ArrayList<String>();
            List<Object> values = new ArrayList<Object>();
            for (String col : columns) {
                if (data.containsKey(col) && !Arrays.asList(keys).contains(col)) {
                    sets.add(col + "=?");
                    values.add(data.get(col));
                }
            }
            List<String> where = new ArrayList<String>();
            for (String key : keys) {
                where.add(key + "=?");
                values.add(data.get(key));
            }
            try (PreparedStatement ps = prepare(conn, "UPDATE " + table + " SET " + String.join(",", sets) + " WHERE " + String.join(" AND ", where), values)) {
                counts[r] = ps.executeUpdate();
            }
        }
        return counts;
    }

    protected static Set<String> columns(Connection conn, String table) throws Exception {
        Set<String> cols = new LinkedHashSet<String>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME"));
            }
        }
        return cols;
    }

    protected static String[] primaryKeys(Connection conn, String table) throws Exception {
        List<String> keys = new ArrayList<String>();
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = md.getPrimaryKeys(null, null, table.toUpperCase())) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        return keys.toArray(new String[0]);
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> values) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            ps.setObject(i + 1, values.get(i));
        }
        return ps;
    }
}
