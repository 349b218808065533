/*
 * Wraps a java.util.logging Logger named after the class: trace maps to FINEST, debug to FINE,
 * warn to WARNING and error to SEVERE. Each getLog builds a new wrapper, but loggers with the same
 * name are shared.
 */
package com.digev.fw.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of one class, over java.util.logging. A trace block brackets its trace lines with a start
 * and an end line.
 */
public class Log {
    private final Logger logger;

    private Log(Class<?> clazz) {
        logger = Logger.getLogger(clazz.getName());
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void trace(String msg) {
        logger.finest(msg);
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(Throwable t) {
        // String.valueOf turns a null message into "null", and the throwable is passed along for
        // its stack trace.
        logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    /**
     * BEGIN and END are logged at FINEST, so they appear only when trace is enabled.
     */
    public void startTraceBlock(String msg) {
        logger.finest("BEGIN " + msg);
    }

    public void endTraceBlock() {
        logger.finest("END");
    }
}
