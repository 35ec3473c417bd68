/*
 * Adds a static route through the static routes page, deletes it again, and checks both the page's
 * route list and Dom0's route file after each action. The route file is snapshotted and then
 * deleted before each test, so the tests start with no routes, and it is restored afterwards. The
 * second test sends addresses the page must reject and confirms that no route file appears.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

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
 * Static routes on Dom0's public bridge: added with route (stand-in) and kept in Dom0's
 * route-avpublic file, deleted again; the page checks the addresses first.
 */
public class StaticRoutePageTest {

    private static final String PAGE = "/sysmaint/staticroutes.action";
    /**
     * Dom0's route file for the avpublic bridge, written in numbered ADDRESSn/NETMASKn/GATEWAYn
     * entries.
     */
    private static final String ROUTES = "/var/lib/vsp-stubs/dom0/etc/sysconfig/network-scripts/route-avpublic";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        snapshot = new MaintenancePages.Snapshot(ROUTES);
        // Deleted after the snapshot, so the load below finds an empty route list.
        new File(ROUTES).delete();
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void addsAndDeletesARoute() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // The load returns the conversation id used by the later posts, and lists avpublic as the
        // first interface.
        List<String> answer = browser.post(PAGE, "component=staticRoutePage", "action=load",
            "get=staticRoutePage.ifaces[0].value,staticRoutePage.routes");
        String cid = value(answer, "cid");
        assertEquals(answer.toString(), "avpublic", value(answer, "staticRoutePage.ifaces[0].value"));
        // An empty route list is shown in list form as "[]".
        assertEquals("[]", value(answer, "staticRoutePage.routes"));

        answer = browser.post(PAGE, "cid=" + cid, "component=staticRoutePage", "set.route.address=192.0.2.0",
            "set.route.netmask=255.255.255.0", "set.route.gateway=127.0.0.254", "action=addRoute",
            "get=staticRoutePage.routes[0].routeData");
        assertTrue(answer.toString(), answer.contains("message: INFO The change has been saved."));
        // The first route gets index 0 in every key of the file.
        assertEquals("ADDRESS0=192.0.2.0\nNETMASK0=255.255.255.0\nGATEWAY0=127.0.0.254\n",
            FileUtils.readFileToString(new File(ROUTES), "UTF-8"));

        // The route is chosen by its index in the list, 0 for the only route.
        answer = browser.post(PAGE, "cid=" + cid, "component=staticRoutePage", "set.selectedRouteId=0",
            "action=deleteRoute", "get=staticRoutePage.routes");
        assertTrue(answer.toString(), answer.contains("message: INFO The change has been saved."));
        assertEquals("[]", value(answer, "staticRoutePage.routes"));
        // After the last route is deleted the file stays in place, but empty.
        assertEquals("", FileUtils.readFileToString(new File(ROUTES), "UTF-8"));
    }

    @Test
    public void checksTheAddresses() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=staticRoutePage", "action=load"), "cid");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=staticRoutePage", "set.route.address=192.0.2.0",
            "set.route.netmask=255.255.255.0", "set.route.gateway=0.0.0.0", "action=addRoute");
        assertTrue(answer.toString(), answer.contains("message: ERROR The gateway address is not valid."));
        answer = browser.post(PAGE, "cid=" + cid, "component=staticRoutePage", "set.route.address=192.0.2.7",
            "set.route.netmask=255.255.255.0", "set.route.gateway=127.0.0.254", "action=addRoute");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR The destination address does not match the netmask."));
        // Neither rejected add creates the route file.
        assertTrue(!new File(ROUTES).exists());
    }
}
