/*
 * Drives the logging configuration page through a logged-in console client. It reads the current
 * log4j attributes, posts a full set of fields, then checks both the log4j.xml on the test
 * classpath and the rotation file under /var/lib/vsp-stubs. setUp snapshots both files and deletes
 * the rotation file, so every test starts without it. tearDown puts the snapshot back, which lets
 * a test rewrite both files freely. The second test shows that a syslog count that is not a number
 * leaves the rotation file unwritten.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The logging configuration: the console's log4j.xml (its appenders' sizes and the levels) and
 * the rsyslog rotation (vsp_rsyslog_rotate.sh's stand-in).
 */
public class LoggingConfigurationTest {

    /**
     * Both tests post to this page with the loggingConfiguration component; getLog4jAttributes
     * reads values and updateLog4j saves them.
     */
    private static final String PAGE = "/sysmaint/logging-configuration.action";
    private static final String ROTATE = "/var/lib/vsp-stubs/rsyslog-rotate";

    private File log4j;
    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        // The log4j.xml is found through the test class loader, and it is the file the update is
        // checked against afterwards; getFile works only while the resource is a plain file on
        // disk.
        log4j = new File(getClass().getClassLoader().getResource("log4j.xml").getFile());
        // The snapshot is taken before the rotation file is deleted, so restore brings back
        // whatever was there before the test, or removes the file if there was none.
        snapshot = new MaintenancePages.Snapshot(log4j.getPath(), ROTATE);
        // Starting without the rotation file lets the second test prove that a refused update
        // writes none.
        new File(ROTATE).delete();
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void updatesLog4jAndTheSyslogRotation() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        List<String> answer = browser.post(PAGE, "component=loggingConfiguration", "action=getLog4jAttributes",
            "get=loggingConfiguration.fileEvent,loggingConfiguration.maxFileSizeAll,loggingConfiguration.levelVsp,"
                + "loggingConfiguration.maxSyslogSize,loggingConfiguration.maxVspSyslogCount");
        // These values are the starting state both tests rely on; using answer.toString() as the
        // message shows the whole reply when one differs.
        assertEquals(answer.toString(), "/var/log/vsp/vsp-event.log", value(answer, "loggingConfiguration.fileEvent"));
        assertEquals("10240", value(answer, "loggingConfiguration.maxFileSizeAll"));
        assertEquals("INFO", value(answer, "loggingConfiguration.levelVsp"));
        assertEquals("4096", value(answer, "loggingConfiguration.maxSyslogSize"));
        assertEquals("20", value(answer, "loggingConfiguration.maxVspSyslogCount"));

        // the page posts all its fields
        answer = browser.post(PAGE, "component=loggingConfiguration", "set.maxFileSizeAll=2048", "set.maxBackupIndexAll=5",
            "set.maxFileSizeEvent=10240", "set.maxBackupIndexEvent=7", "set.levelVsp=WARN", "set.levelRoot=INFO",
            "set.maxSyslogSize=2048", "set.maxVspSyslogCount=10", "action=updateLog4j");
        assertTrue(answer.toString(), answer.contains("message: INFO The logging configuration has been saved."));
        String xml = FileUtils.readFileToString(log4j, "UTF-8");
        // MaxFileSize takes maxFileSizeAll with a KB suffix; the 7 in MaxBackupIndex can only come
        // from maxBackupIndexEvent, because the other index posted is 5.
        assertTrue(xml, xml.contains("<param name=\"MaxFileSize\" value=\"2048KB\"/>"));
        assertTrue(xml, xml.contains("<param name=\"MaxBackupIndex\" value=\"7\"/>"));
        assertTrue(xml, xml.contains("<level value=\"WARN\"/>"));
        // The rotation file holds the size and the count on separate lines: 2097152 is 2048 ×
        // 1024, from maxSyslogSize=2048, and 10 is maxVspSyslogCount.
        assertEquals("2097152\n10\n", FileUtils.readFileToString(new File(ROTATE), "UTF-8"));
    }

    @Test
    public void keepsTheRotationWhenItsCountIsNoNumber() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=loggingConfiguration", "action=getLog4jAttributes");
        // Every field is valid except the count "ten"; the page is loaded first with
        // getLog4jAttributes, as a browser would do.
        browser.post(PAGE, "component=loggingConfiguration", "set.maxFileSizeAll=10240", "set.maxBackupIndexAll=5",
            "set.maxFileSizeEvent=10240", "set.maxBackupIndexEvent=5", "set.levelVsp=INFO", "set.levelRoot=INFO",
            "set.maxSyslogSize=2048", "set.maxVspSyslogCount=ten", "action=updateLog4j");
        List<String> answer = browser.post(PAGE, "component=loggingConfiguration", "action=getLog4jAttributes",
            "get=loggingConfiguration.maxVspSyslogCount");
        // The count still reads 20 and no rotation file exists, so the bad count kept the old
        // rotation.
        assertEquals(answer.toString(), "20", value(answer, "loggingConfiguration.maxVspSyslogCount"));
        assertTrue(!new File(ROTATE).exists());
    }
}
