/*
 * Drives the SAL gateway page through a logged-in console client: it loads the page and reads the
 * gateway address, disables the gateway, then enables it again, all in one conversation. After
 * each step it checks the reply message, the salServicesRunning flag, the salDisabled.txt marker
 * and the trap lines in the nms file. setUp snapshots the service files of each of the four names,
 * the spirit folder and the marker, and tearDown restores them.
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
 * The SAL remote-service gateway: its services (service and chkconfig stand-ins), the
 * disabled marker and its SNMP trap destination at the SAL agent.
 */
public class SALUIActionTest {

    private static final String PAGE = "/salui/salui-launcher.action";
    private static final String SERVICES = "/var/lib/vsp-stubs/services/cdom-";
    private static final String[] NAMES = { "spiritAgent", "axedaAgent", "gatewayUI", "JaltatiaSALWatchdog" };

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        // Two slots per name and two more, 4 × 2 + 2 = 10 paths; name i takes slots 2i (service
        // file) and 2i + 1 (its .boot file), so NAMES[1] fills 2 and 3, and the last two hold the
        // spirit folder and the marker.
        String[] paths = new String[NAMES.length * 2 + 2];
        for (int i = 0; i < NAMES.length; i++) {
            paths[2 * i] = SERVICES + NAMES[i];
            paths[2 * i + 1] = SERVICES + NAMES[i] + ".boot";
        }
        paths[paths.length - 2] = "/var/lib/vsp-stubs/spirit";
        paths[paths.length - 1] = "/vspdata/security/salDisabled.txt";
        // The snapshot is taken before the deletions below, so restore brings back the nms file
        // and the marker as they were.
        snapshot = new MaintenancePages.Snapshot(paths);
        // as installed: the gateway enabled, its trap destination at the agent
        new File("/var/lib/vsp-stubs/spirit/nms").delete();
        new File("/vspdata/security/salDisabled.txt").delete();
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void disablesAndEnablesTheGateway() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        List<String> answer = browser.post(PAGE, "component=salUIAction", "action=load", "get=salUIAction.salUIAddress");
        // The conversation id ties the later posts to the same page state.
        String cid = value(answer, "cid");
        assertTrue(answer.toString(), value(answer, "salUIAction.salUIAddress").matches("https://localhost:7443/salgateway/login.iface"));

        answer = browser.post(PAGE, "cid=" + cid, "component=salUIAction", "action=disableSalGateway",
            "get=salUIAction.salServicesRunning");
        assertTrue(answer.toString(), answer.contains("message: INFO SAL gateway disabled successfully"));
        assertEquals("false", value(answer, "salUIAction.salServicesRunning"));
        assertTrue(new File("/vspdata/security/salDisabled.txt").exists());
        // setUp deleted nms, so this read needs the disable action to have written the file;
        // FileUtils throws if it is absent.
        assertTrue(!FileUtils.readFileToString(new File("/var/lib/vsp-stubs/spirit/nms"), "UTF-8").contains("127.0.0.1 8162"));

        answer = browser.post(PAGE, "cid=" + cid, "component=salUIAction", "action=enableSalGateway",
            "get=salUIAction.salServicesRunning");
        assertTrue(answer.toString(), answer.contains("message: INFO SAL Gateway enabled successfully."));
        assertEquals("true", value(answer, "salUIAction.salServicesRunning"));
        assertTrue(!new File("/vspdata/security/salDisabled.txt").exists());
        // Enabling must write the full line with its trailing "public", not only the address and
        // port.
        assertTrue(FileUtils.readFileToString(new File("/var/lib/vsp-stubs/spirit/nms"), "UTF-8").contains("127.0.0.1 8162 public"));
    }
}
