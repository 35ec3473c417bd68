/*
 * Adapts the common logging calls to log4j: getLogger wraps log4j's logger for a name, and each
 * level method forwards to log4j's log with this class's name, so callers use the common API while
 * log4j does the filtering and the output.
 */
package com.jaltatia.common.logging.client;

import com.jaltatia.common.logging.helper.EventMsg;

import org.apache.log4j.Level;

/**
 * The common logger. Every call is handed on to the log4j logger of the same name, so the
 * levels and appenders come from log4j.xml. fine maps to DEBUG, finer and finest to TRACE.
 */
public class Logger {
    /**
     * Handed to log4j as the caller boundary: log4j skips the stack frames of this class when it
     * finds the file and line a layout prints, so the location shown is the caller's, not this
     * wrapper's.
     */
    private static final String FQCN = Logger.class.getName();

    private org.apache.log4j.Logger log4jLogger;

    /**
     * Only getLogger makes usable instances; one built otherwise has no log4j logger and fails on
     * its first call.
     */
    protected Logger() {
    }

    public static Logger getLogger(String nameSpace) {
        Logger logger = new Logger();
        // Each call makes a new wrapper, but log4j returns one logger per name, so wrappers of the
        // same name share level and appenders.
        logger.log4jLogger = org.apache.log4j.Logger.getLogger(nameSpace);
        return logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public boolean isEnabledFor(Level level) {
        return log4jLogger.isEnabledFor(level);
    }

    public boolean isInfoEnabled() {
        return log4jLogger.isInfoEnabled();
    }

    public boolean isFineEnabled() {
        return log4jLogger.isDebugEnabled();
    }

    public boolean isFinerEnabled() {
        return log4jLogger.isTraceEnabled();
    }

    public boolean isFinestEnabled() {
        return log4jLogger.isTraceEnabled();
    }

    public void error(Object message) {
        log4jLogger.log(FQCN, Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.ERROR, message, t);
    }

    /**
     * Logs an alarm: its code first, then its parameters.
     */
    public void error(EventMsg eventMsg) {
        error(eventMsg, null);
    }

    public void error(EventMsg eventMsg, Throwable t) {
        // Code "E100" with parameters "disk1" and 3 is logged as "E100 disk1, 3"; the event code
        // must not be null.
        log4jLogger.log(FQCN, Level.ERROR, eventMsg.getEventCode().getCode() + " " + eventMsg.getParameterMsg(), t);
    }

    public void error(Throwable t) {
        log4jLogger.log(FQCN, Level.ERROR, t.getMessage(), t);
    }

    public void warn(Object message) {
        log4jLogger.log(FQCN, Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.WARN, message, t);
    }

    public void info(Object message) {
        log4jLogger.log(FQCN, Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.INFO, message, t);
    }

    public void fine(String message) {
        log4jLogger.log(FQCN, Level.DEBUG, message, null);
    }

    public void finer(String message) {
        log4jLogger.log(FQCN, Level.TRACE, message, null);
    }

    public void finest(String message) {
        log4jLogger.log(FQCN, Level.TRACE, message, null);
    }
}
