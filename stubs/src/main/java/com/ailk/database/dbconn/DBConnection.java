package com.ailk.database.dbconn;

import java.sql.Connection;

/**
 * Stand-in for the WADE platform's pooled database connection.
 */
public interface DBConnection extends Connection {
}
