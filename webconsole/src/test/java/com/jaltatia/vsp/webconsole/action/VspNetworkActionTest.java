/*
 * Checks that the network page loads values from Dom0's and the console domain's files, that
 * saving name servers writes both sides, and that bad addresses are refused. networkFiles copies
 * both sides' file trees and the rollback directory before each test, and tearDown writes them
 * back. Each test logs in, loads the page, then posts set.* values with action=save and reads the
 * messages, the expressions and the files back.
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
 * The network configuration: the page reads Dom0's and the console domain's network files
 * through brtest.sh, bond_utils and retrieveCdomNetworkInfo.sh, and a save writes them through the
 * network scripts (network_utils_*, updateBridge.py, updateNic, network-apply-ha.sh). Each test
 * puts both sides' network files back.
 */
public class VspNetworkActionTest {

    static final String PAGE = "/sysmaint/vspnetwork.action";
    /**
     * Roots of Dom0's and the console domain's file trees, where the page's scripts read and
     * write.
     */
    static final String DOM0 = "/var/lib/vsp-stubs/dom0";
    static final String CDOM = "/var/lib/vsp-stubs/cdom";
    /**
     * Prefix of the general settings expressions, joined with a field name such as primaryDns.
     */
    static final String G = "vspNetworkAction.network.generalNetworkSettings";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        snapshot = networkFiles();
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    /**
     * @return a copy of both sides' network files
     */
    static MaintenancePages.Snapshot networkFiles() throws Exception {
        // Covers Dom0's config, resolver, hosts, bonding and interface state, all of the console
        // domain's /etc, and the rollback directory.
        return new MaintenancePages.Snapshot(DOM0 + "/etc/sysconfig", DOM0 + "/etc/resolv.conf", DOM0 + "/etc/hosts",
            DOM0 + "/proc/net/bonding", DOM0 + "/sys/class/net", DOM0 + "/var/network-config-last-save-faliure",
            CDOM + "/etc", "/var/lib/vsp-stubs/network-rollback");
    }

    @Test
    public void savesTheNameServersOnBothSides() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        List<String> answer = browser.post(PAGE, "component=vspNetworkAction", "action=load",
            "get=" + G + ".primaryDns," + G + ".dom0Hostname,vspNetworkAction.network.udomDomainView.domainInterfaceList[0].ip,"
                + "vspNetworkAction.network.virtualBridges[0].networkInterface");
        // Loaded from the files: the primary DNS, Dom0's host name, the console domain's first
        // interface address and the first bridge's NIC.
        assertEquals(answer.toString(), "127.0.0.53", value(answer, G + ".primaryDns"));
        assertEquals("dom0.vsp", value(answer, G + ".dom0Hostname"));
        assertEquals("127.0.0.2", value(answer, "vspNetworkAction.network.udomDomainView.domainInterfaceList[0].ip"));
        assertEquals("eth0", value(answer, "vspNetworkAction.network.virtualBridges[0].networkInterface"));

        // The save sets only the secondary DNS and the search string; the other fields keep their
        // loaded values.
        answer = browser.post(PAGE, "component=vspNetworkAction", "set.network.generalNetworkSettings.secondaryDns=127.0.0.54",
            "set.network.generalNetworkSettings.searchString=vsp,example.test", "action=save", "get=" + G + ".secondaryDns");
        assertTrue(answer.toString(), answer.contains("message: INFO The network configuration has been saved."));
        assertEquals("127.0.0.54", value(answer, G + ".secondaryDns"));
        for (String side : new String[] { DOM0, CDOM }) {
            String resolv = FileUtils.readFileToString(new File(side + "/etc/resolv.conf"), "UTF-8");
            // The primary stays first and the new secondary follows it, each on its own line.
            assertTrue(resolv, resolv.contains("nameserver 127.0.0.53\nnameserver 127.0.0.54\n"));
            // The comma-separated search string vsp,example.test is written as space-separated
            // domains.
            assertTrue(resolv, resolv.contains("search vsp example.test"));
        }
        String ha = FileUtils.readFileToString(new File("/var/lib/vsp-stubs/ha/vspnetwork.properties"), "UTF-8");
        // The save also writes the HA properties with the console domain's eth0 address.
        assertTrue(ha, ha.contains("cdom_IPADDR_eth0=127.0.0.2"));
    }

    @Test
    public void refusesBadAddresses() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=vspNetworkAction", "action=load");
        // Three bad inputs in one save: an octet above 255, an address already in use, and an
        // empty host name; each must get its own error.
        List<String> answer = browser.post(PAGE, "component=vspNetworkAction",
            "set.network.generalNetworkSettings.secondaryDns=300.1.1.1",
            "set.network.udomDomainView.domainInterfaceList[0].ip=127.0.0.1", "set.network.generalNetworkSettings.dom0Hostname=",
            "action=save");
        // Outcome false means the save was refused.
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Secondary DNS: The format of the ip address is incorrect."));
        assertTrue(answer.toString(), answer.contains("message: ERROR Dom0 Hostname: Value is required."));
        // Matched anywhere in the answer text, not as an exact message line.
        assertTrue(answer.toString(), answer.toString().contains("Duplicate IP address entered."));
        String resolv = FileUtils.readFileToString(new File(DOM0 + "/etc/resolv.conf"), "UTF-8");
        // The refused server must not reach Dom0's resolver file.
        assertTrue(resolv, !resolv.contains("300.1.1.1"));
    }
}
