/*
 * Tests the log viewer's search over the system log and its rotated copy, which setUp overwrites
 * with fixed lines after snapshotting both. Results come back newest first across the two files:
 * the ntpd line with its continuation, then the error line from LOG, then the audit line from the
 * rotated file. Further cases cover severity and keyword filters, a badly written time stamp, a
 * search matching nothing, and a search with only a start time stamp.
 */
package com.jaltatia.vsp.webconsole.action.logviewer;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.action.MaintenancePages;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Searching the system log, the console domain's rsyslog file /var/log/vsp/vsp-rsyslog and its
 * rotated copy, as the platform's rsyslog writes them (the test writes them).
 */
public class LogSearchActionTest {

    private static final String PAGE = "/sysmaint/logviewer.action";
    private static final String LOG = "/var/log/vsp/vsp-rsyslog";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        snapshot = new MaintenancePages.Snapshot(LOG, LOG + ".1");
        // The rotated copy holds the oldest message, so it comes last in the results, at index 2.
        FileUtils.writeStringToFile(new File(LOG + ".1"), "<134>Dec 17 04:15:09 cdom webconsole[2345]: +00:00 2026 123 1 VSP "
            + "| 1 com.jaltatia.vsp.webconsole O_AVPC_AUDIT - User : vspadmin -Configuration Updated Successfully\n", "UTF-8");
        // The last line starts with spaces and has no header, so it is read as the continuation of
        // the ntpd message before it.
        FileUtils.writeStringToFile(new File(LOG), "<131>Dec 17 04:16:00 cdom webconsole[2345]: +00:00 2026 456 1 VSP "
            + "| 1 com.jaltatia.vsp.webconsole O_AVPC34001 rotation settings not applied\n"
            + "<30>Dec 17 04:17:01 cdom ntpd[812]: +00:00 2026 001 1 VSP | 1 synchronized to LOCAL(0), stratum 10\n"
            + "   second line of the ntpd message\n", "UTF-8");
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void searchesTheSystemLogs() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=logSearchAction", "action=load");
        String r = "logSearchAction.searchResults";
        // One get lists several properties separated by commas; value() picks each one's "name:
        // value" line out of the answer.
        List<String> answer = browser.post(PAGE, "component=logSearchAction", "action=searchLogs",
            "get=" + r + "[0].tag," + r + "[0].message," + r + "[1].eventID," + r + "[2].eventID," + r + "[2].timestamp");
        assertEquals(answer.toString(), "ntpd[812]", value(answer, r + "[0].tag"));
        // The message keeps the space after the tag's colon, and the continuation is joined with
        // an escaped \n, as the answer prints it.
        assertEquals(" synchronized to LOCAL(0), stratum 10\\n   second line of the ntpd message", value(answer, r + "[0].message"));
        assertEquals("O_AVPC34001", value(answer, r + "[1].eventID"));
        assertEquals("O_AVPC_AUDIT", value(answer, r + "[2].eventID"));
        assertEquals("Dec 17 04:15:09", value(answer, r + "[2].timestamp"));

        // Severity Error keeps only the O_AVPC34001 line, and the upper-case keyword still matches
        // its lower-case "settings", so exactly one result is expected.
        answer = browser.post(PAGE, "component=logSearchAction", "set.severity=Error", "set.searchCriteria.keyword=SETTINGS",
            "action=searchLogs", "get=" + r);
        // Each result's default toString holds this class-name marker once, so n results split the
        // list's text into n+1 pieces.
        assertEquals(answer.toString(), 1, value(answer, r).split("JaltatiaLogMessage@").length - 1);
    }

    @Test
    public void checksTheTimeStampsAndSaysWhenNothingMatches() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=logSearchAction", "action=load");
        List<String> answer = browser.post(PAGE, "component=logSearchAction", "set.searchCriteria.fromTimestamp=yesterday",
            "action=searchLogs");
        assertTrue(answer.toString(), answer.contains("message: ERROR The time stamps must be written as MMM dd HH:mm:ss."));
        // The empty fromTimestamp clears the badly written value posted just before.
        answer = browser.post(PAGE, "component=logSearchAction", "set.searchCriteria.fromTimestamp=",
            "set.searchCriteria.keyword=no such words", "action=searchLogs", "get=logSearchAction.searchResults");
        assertTrue(answer.toString(), answer.contains("message: INFO No log message matches the search."));
        // When nothing matches, the results property is null rather than an empty list.
        assertEquals("null", value(answer, "logSearchAction.searchResults"));

        // a search from a time stamp without an end runs to the last message
        String r = "logSearchAction.searchResults";
        // From 04:16:00 inclusive, the line at exactly that time and the later ntpd line match but
        // the 04:15:09 audit line does not, giving two results.
        answer = browser.post(PAGE, "component=logSearchAction", "set.searchCriteria.fromTimestamp=Dec 17 04:16:00",
            "set.searchCriteria.keyword=", "action=searchLogs", "get=" + r + "[0].tag," + r + "[1].eventID," + r);
        assertEquals(answer.toString(), "ntpd[812]", value(answer, r + "[0].tag"));
        assertEquals("O_AVPC34001", value(answer, r + "[1].eventID"));
        assertEquals(2, value(answer, r).split("JaltatiaLogMessage@").length - 1);
    }
}
