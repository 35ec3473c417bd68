/*
 * A log4j rolling file appender that, when a write fails, passes the event to a backup appender
 * instead of letting the failure escape.
 */
package com.jaltatia.vsp.webconsole.logging;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class FallbackableRollingFileAppender extends RollingFileAppender {

    @Override
    protected void subAppend(LoggingEvent event) {
        try {
            super.subAppend(event);
        } catch (Throwable t) {
            // With any other error handler, or none, the failed event is dropped silently. Errors
            // thrown by the backup appender itself are not caught.
            if (errorHandler != null && errorHandler instanceof QuietFallbackErrorHandler) {
                QuietFallbackErrorHandler eh = ((QuietFallbackErrorHandler)errorHandler);
                eh.getBackupAppender().doAppend(event);
            }
        }
    }
}
