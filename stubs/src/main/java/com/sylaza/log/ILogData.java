package com.sylaza.log;

/**
 * Stand-in for the log framework's log record.
 */
public interface ILogData {

    Object getContent();
}
