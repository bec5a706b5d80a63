package com.ailk.database.dbconn;

/**
 * Stand-in for the WADE platform's connection manager.
 */
public interface IConnectionManager {

    DBConnection getConnection(String route) throws Exception;
}
