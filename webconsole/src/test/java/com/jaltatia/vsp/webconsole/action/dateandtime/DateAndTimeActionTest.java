/*
 * Tests the date and time page against files under DOM0. Saving a time zone writes ZONE= into the
 * clock file and copies the zone's data into localtime, while an unknown zone only produces an
 * error. Saving a date is confirmed by a recorded call that StandInCalls.await finds after a mark.
 * The second test refuses NTP without a server, adds one, starts ntpd, reads its query report,
 * stops it and deletes the server from ntp.conf. Each file the page writes is snapshotted and
 * restored, and so is the JVM's default time zone.
 */
package com.jaltatia.vsp.webconsole.action.dateandtime;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.action.MaintenancePages;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.StandInCalls;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Date, time and time zone and the NTP service on Dom0: its clock files, ntp.conf and
 * ntpd (service stand-in) change, the clock itself never (setSystemTime.py's stand-in records the
 * date asked for).
 */
public class DateAndTimeActionTest {

    private static final String PAGE = "/sysmaint/dateandtime.action";
    private static final String DOM0 = "/var/lib/vsp-stubs/dom0";
    /**
     * startNtpd is expected to create this file; the test polls for it before reading the query
     * report.
     */
    private static final File NTPD = new File("/var/lib/vsp-stubs/services/dom0-ntpd");

    private MaintenancePages.Snapshot snapshot;
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        // Includes the temporary script and the service's .boot file, so everything the page
        // writes goes back in tearDown.
        snapshot = new MaintenancePages.Snapshot(DOM0 + "/etc/sysconfig/clock", DOM0 + "/etc/localtime",
            DOM0 + "/etc/ntp.conf", DOM0 + "/tmp/dateAndTimeTmp.sh", NTPD.getPath(), NTPD.getPath() + ".boot");
        // Saved because the default zone is process-wide; tearDown sets it back whatever a test
        // did to it.
        timeZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(timeZone);
        snapshot.restore();
    }

    @Test
    public void setsTheTimeZoneAndTheDate() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=dateAndTimeAction", "action=load"), "cid");
        // set.requestedTimeZone takes effect before saveTimeZone runs, as the localTimeZone read
        // back in the same answer shows.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction",
            "set.requestedTimeZone=Europe/Berlin", "action=saveTimeZone", "get=dateAndTimeAction.localTimeZone");
        assertTrue(answer.toString(), answer.contains("message: INFO Time zone has been changed to Europe/Berlin successfully."));
        assertEquals("Europe/Berlin", value(answer, "dateAndTimeAction.localTimeZone"));
        assertTrue(FileUtils.readFileToString(new File(DOM0 + "/etc/sysconfig/clock"), "UTF-8").contains("ZONE=Europe/Berlin"));
        // localtime must be byte-for-byte the system zoneinfo file for the zone.
        assertTrue(FileUtils.contentEquals(new File("/usr/share/zoneinfo/Europe/Berlin"), new File(DOM0 + "/etc/localtime")));

        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "set.requestedTimeZone=No/Such_Zone",
            "action=saveTimeZone");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR An error occurred when trying to set timezone to No/Such_Zone"));

        // Calls recorded before this mark are ignored by the await below, so an earlier request
        // cannot satisfy it.
        long mark = StandInCalls.mark();
        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction",
            "set.requestedDateAndTime=2027-01-05 10:30:00", "action=saveDateAndTime");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // The yyyy-MM-dd HH:mm:ss input reaches the command as weekday, month, day, time and year.
        // await polls for up to 5000 ms because the call may land after the answer returns.
        assertTrue(StandInCalls.await(mark, "dom0 setSystemTime.py Tue Jan 5 10:30:00 2027", 5000));
    }

    @Test
    public void startsNtpdWithATimeServer() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=dateAndTimeAction", "action=load"), "cid");
        // Starting NTP with no time server configured is refused before anything is added.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "action=startNtpd");
        assertTrue(answer.toString(), answer.contains("message: ERROR Add a time server before starting NTPD."));
        // The space and the exclamation mark make the name fail the host-name check.
        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "set.timeServerToAdd=ntp server!",
            "action=addTimeServer");
        assertTrue(answer.toString(), answer.contains("message: ERROR The time server is not a valid address or host name."));

        // After the add, index 0 of the select items is the local clock and index 1 the new
        // server, so the local clock stays first.
        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "set.timeServerToAdd=127.0.0.123",
            "action=addTimeServer", "get=dateAndTimeAction.timeServersAsSelectItems[0].label,"
                + "dateAndTimeAction.timeServersAsSelectItems[1].value");
        assertTrue(answer.toString(), answer.contains("message: INFO Time server 127.0.0.123 has been added successfully."));
        assertEquals("Local clock", value(answer, "dateAndTimeAction.timeServersAsSelectItems[0].label"));
        assertEquals("127.0.0.123", value(answer, "dateAndTimeAction.timeServersAsSelectItems[1].value"));

        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "action=startNtpd");
        assertTrue(answer.toString(), answer.contains("message: INFO NTPD start has been requested."));
        // Up to 50 polls of 100 ms, about five seconds. A timeout is not asserted here and shows
        // up as a failed report check below.
        for (int i = 0; i < 50 && !NTPD.exists(); i++) {
            Thread.sleep(100);
        }
        // The report lists the local clock first, with ntpq's * mark for the peer in use, then the
        // added server.
        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "action=loadNtpqReport",
            "get=dateAndTimeAction.queryReports[0].remote,dateAndTimeAction.queryReports[1].remote");
        assertEquals(answer.toString(), "*LOCAL(0)", value(answer, "dateAndTimeAction.queryReports[0].remote"));
        assertEquals("127.0.0.123", value(answer, "dateAndTimeAction.queryReports[1].remote"));

        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "action=stopNtpd",
            "get=dateAndTimeAction.ntpdStatus");
        assertTrue(answer.toString(), answer.contains("message: INFO NTPD has been stopped successfully."));
        assertEquals("NTPD is stopped.", value(answer, "dateAndTimeAction.ntpdStatus"));
        answer = browser.post(PAGE, "cid=" + cid, "component=dateAndTimeAction", "set.selectedTimeServer=127.0.0.123",
            "action=deleteTimeServer");
        assertTrue(answer.toString(), answer.contains("message: INFO Time server 127.0.0.123 has been deleted successfully."));
        // Checked in ntp.conf itself, so the server is gone from the file and not only from the
        // page's list.
        assertTrue(!FileUtils.readFileToString(new File(DOM0 + "/etc/ntp.conf"), "UTF-8").contains("127.0.0.123"));
    }
}
