package com.sylaza.log.impl;

import com.sylaza.log.ILogData;

/**
 * Stand-in for the log framework's handler base class.
 */
public abstract class AbstractLogHandler {

    public abstract void execute(ILogData log) throws Exception;
}
