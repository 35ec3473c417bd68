/*
 * Drives the Ethernet settings page through a logged-in console client. Load reads the interface
 * list, and apply sends changes for list entry 1 (eth1) back in the same conversation. The tests
 * then read ifcfg-eth1 from disk to see what was written. Because apply rewrites that file, a
 * snapshot of it is taken before each test and restored after, so both tests start from the same
 * file.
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
 * The Ethernet link settings: Dom0's NICs as ethtool shows them, a new speed set with
 * ethtool -s and kept in the NIC's ifcfg file.
 */
public class EthernetConfigurationActionTest {

    private static final String PAGE = "/sysmaint/ethernet-interfaces.action";
    private static final String ETH1 = "/var/lib/vsp-stubs/dom0/etc/sysconfig/network-scripts/ifcfg-eth1";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        // Made before any post, so the restore in tearDown has the file from before this test's
        // apply.
        snapshot = new MaintenancePages.Snapshot(ETH1);
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void setsALinkSpeed() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String list = "ethernetConfigAction.ethernetSettingsList";
        List<String> answer = browser.post(PAGE, "component=ethernetConfigAction", "action=load",
            "get=" + list + "[1].interfaceName," + list + "[1].speedMode," + list + "[1].autoNegotiationEnabled");
        // The cid from load is passed back on the later posts of this test, so apply acts on the
        // list this load filled.
        String cid = value(answer, "cid");
        assertEquals(answer.toString(), "eth1", value(answer, list + "[1].interfaceName"));
        assertEquals("1000baseT/Full", value(answer, list + "[1].speedMode"));
        assertEquals("true", value(answer, list + "[1].autoNegotiationEnabled"));

        // Turning auto-negotiation off together with a 100 Mb/s full-duplex speed is the accepted
        // case, and the answer must echo both values back.
        answer = browser.post(PAGE, "cid=" + cid, "component=ethernetConfigAction",
            "set.ethernetSettingsList[1].autoNegotiationEnabled=false", "set.ethernetSettingsList[1].speedMode=100baseT/Full",
            "set.ethernetSettingsList[1].hasChanged=true", "action=apply",
            "get=" + list + "[1].speedMode," + list + "[1].autoNegotiationEnabled");
        assertTrue(answer.toString(),
            answer.contains("message: INFO The ethernet interfaces settings have been saved successfully."));
        assertEquals("100baseT/Full", value(answer, list + "[1].speedMode"));
        assertEquals("false", value(answer, list + "[1].autoNegotiationEnabled"));
        String ifcfg = FileUtils.readFileToString(new File(ETH1), "UTF-8");
        // The saved options follow from the form: autoNegotiationEnabled=false gives autoneg off,
        // and 100baseT/Full gives speed 100 duplex full.
        assertTrue(ifcfg, ifcfg.contains("ETHTOOL_OPTS='autoneg off speed 100 duplex full port tp'"));
        assertTrue(ifcfg, ifcfg.contains("ONBOOT=yes"));
    }

    @Test
    public void gigabitNeedsAutoNegotiation() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=ethernetConfigAction", "action=load"), "cid");
        // Only auto-negotiation is switched off, so the speed stays at the 1000baseT/Full that
        // load found. That pair is refused, apply answers outcome false, and nothing is written.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=ethernetConfigAction",
            "set.ethernetSettingsList[1].autoNegotiationEnabled=false", "set.ethernetSettingsList[1].hasChanged=true",
            "action=apply");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains(
            "message: ERROR When the speed of eth1 is set to 1,000, the Auto-Negotiation setting must be on."));
        // Relies on the restored ifcfg-eth1 having no ETHTOOL_OPTS line to begin with.
        assertTrue(!FileUtils.readFileToString(new File(ETH1), "UTF-8").contains("ETHTOOL_OPTS"));
    }
}
