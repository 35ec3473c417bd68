/*
 * Checks that a failed write in the rolling file appender, and an error reported straight to the
 * handler, both send their event to the handler's backup appender, which writes into a
 * StringWriter.
 */
package com.jaltatia.vsp.webconsole.logging;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuietFallbackErrorHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An event the rolling file appender fails to write, or one reported with the error, goes to
     * the backup appender.
     */
    @Test
    public void failedWriteGoesToBackupAppender() throws Exception {
        StringWriter backup = new StringWriter();
        QuietFallbackErrorHandler handler = new QuietFallbackErrorHandler();
        // SimpleLayout writes "LEVEL - message" and a newline, which gives the expected "INFO -
        // first" form.
        handler.setBackupAppender(new WriterAppender(new SimpleLayout(), backup));
        FallbackableRollingFileAppender appender = new FallbackableRollingFileAppender();
        // A layout that throws on every format makes every write to the file fail.
        appender.setLayout(new PatternLayout() {
            public String format(LoggingEvent event) {
                throw new IllegalStateException("write failed");
            }
        });
        appender.setFile(tmp.newFile("vsp.log").getPath());
        appender.activateOptions();
        // The handler is set after activateOptions, so it is the one that receives the failure of
        // doAppend.
        appender.setErrorHandler(handler);

        appender.doAppend(event("first"));
        // The event passed with the error is what the handler forwards to the backup appender.
        handler.error("write failed", null, 0, event("second"));
        // Both events reach the backup, in the order they failed.
        assertEquals("INFO - first\nINFO - second\n", backup.toString());
    }

    private static LoggingEvent event(String message) {
        // An INFO event on logger "vsp" with no throwable.
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger("vsp"), Level.INFO, message, null);
    }
}
