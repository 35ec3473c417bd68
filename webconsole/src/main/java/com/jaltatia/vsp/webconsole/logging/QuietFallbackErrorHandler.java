package com.jaltatia.vsp.webconsole.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Error handler for FallbackableRollingFileAppender. It prints nothing when the appender fails:
 * an event that could not be written goes to the backup appender instead (set in log4j.xml with an
 * appender-ref inside the errorHandler element).
 */
public class QuietFallbackErrorHandler implements ErrorHandler {

    private Appender backupAppender;

    public Appender getBackupAppender() {
        return backupAppender;
    }

    @Override
    public void setBackupAppender(Appender backupAppender) {
        this.backupAppender = backupAppender;
    }

    /**
     * Hands the event that failed to the backup appender, if there is one.
     */
    @Override
    public void error(String message, Exception e, int errorCode, LoggingEvent event) {
        if (event != null && backupAppender != null) {
            backupAppender.doAppend(event);
        }
    }

    @Override
    public void error(String message, Exception e, int errorCode) {
        error(message, e, errorCode, null);
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void setAppender(Appender appender) {
    }

    @Override
    public void setLogger(Logger logger) {
    }

    @Override
    public void activateOptions() {
    }
}
