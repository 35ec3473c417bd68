/*
 * Works on the network page it shares with VspNetworkActionTest, borrowing that test's page path,
 * Dom0 root and snapshot of the network files. setUp takes the snapshot and tearDown restores it,
 * so saved ifcfg files do not leak into other tests. Two components live on one page:
 * bondingAction adds, edits and deletes bonds, while vspNetworkAction holds the network model and
 * saves it, and each post names the component it addresses. A table parameter holding an
 * expression for the first bond selects the row the bond actions work on.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static com.jaltatia.vsp.webconsole.action.VspNetworkActionTest.DOM0;
import static com.jaltatia.vsp.webconsole.action.VspNetworkActionTest.PAGE;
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
 * NIC bonding: a bond added on the network page and saved becomes Dom0's ifcfg files through
 * bond_utils, and the bond's status is the bonding driver's; the bond editor checks its settings.
 */
public class BondingConfigurationActionTest {

    /**
     * The ifcfg directory under the Dom0 root; the trailing slash lets file names be appended
     * directly.
     */
    private static final String NETWORK = DOM0 + "/etc/sysconfig/network-scripts/";

    /**
     * Taken before each test and restored after it.
     */
    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        snapshot = VspNetworkActionTest.networkFiles();
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void addsABondAndShowsItsStatus() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // Before any bond exists, all three NICs are offered and the bond list is empty.
        List<String> answer = browser.post(PAGE, "component=vspNetworkAction", "action=load",
            "get=bondingAction.availableNics,vspNetworkAction.network.bonds");
        assertEquals(answer.toString(), "[eth0, eth1, eth2]", value(answer, "bondingAction.availableNics"));
        assertEquals("[]", value(answer, "vspNetworkAction.network.bonds"));

        // addBond appends an empty bond; its name and slaves are then set through vspNetworkAction
        // and saved in the same post.
        browser.post(PAGE, "component=bondingAction", "action=addBond");
        answer = browser.post(PAGE, "component=vspNetworkAction", "set.network.bonds[0].name=bond0",
            "set.network.bonds[0].slave1=eth1", "set.network.bonds[0].slave2=eth2", "action=save",
            "get=vspNetworkAction.network.bonds[0].slaves,vspNetworkAction.network.bonds[0].options");
        assertTrue(answer.toString(), answer.contains("message: INFO The network configuration has been saved."));
        assertEquals("[eth1, eth2]", value(answer, "vspNetworkAction.network.bonds[0].slaves"));
        // A new bond gets default options, mode=1 and miimon=100, with its first slave, eth1, as
        // primary. These appear verbatim in BONDING_OPTS of ifcfg-bond0, and each slave's file
        // names its master.
        assertEquals("mode=1 miimon=100 primary=eth1", value(answer, "vspNetworkAction.network.bonds[0].options"));
        String bond = FileUtils.readFileToString(new File(NETWORK + "ifcfg-bond0"), "UTF-8");
        assertTrue(bond, bond.contains("BONDING_OPTS='mode=1 miimon=100 primary=eth1'"));
        assertTrue(FileUtils.readFileToString(new File(NETWORK + "ifcfg-eth2"), "UTF-8").contains("MASTER=bond0"));
        // the bond's slaves are no longer offered to the bridges, the bond is
        answer = browser.post(PAGE, "component=bondingAction", "get=bondingAction.availableNics");
        assertEquals(answer.toString(), "[eth0, bond0]", value(answer, "bondingAction.availableNics"));

        // Status is read for the bond in row 0; the active slave is eth1, the primary set above,
        // and the line break shows up in the answer as a backslash followed by n.
        answer = browser.post(PAGE, "component=bondingAction", "table.bondDataTable=#{vspNetworkAction.network.bonds}[0]",
            "action=startBondStatusMonitoring", "get=bondingAction.bondStatus");
        String status = value(answer, "bondingAction.bondStatus");
        assertTrue(answer.toString(), status.contains("Bonding Mode: fault-tolerance (active-backup)"));
        assertTrue(status, status.contains("Currently Active Slave: eth1\\n"));
    }

    @Test
    public void checksTheBondsSettings() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=vspNetworkAction", "action=load");
        browser.post(PAGE, "component=bondingAction", "action=addBond");
        // The name and slaves are set but not saved; the editor steps below work on this unsaved
        // bond.
        browser.post(PAGE, "component=vspNetworkAction", "set.network.bonds[0].name=bond0",
            "set.network.bonds[0].slave1=eth1", "set.network.bonds[0].slave2=eth2");

        // the bond editor works on a copy: an interval of 0 is refused and leaves the bond as it was
        browser.post(PAGE, "component=bondingAction", "table.bondDataTable=#{vspNetworkAction.network.bonds}[0]",
            "action=configureBond");
        // miimon is set on bondUnderConfiguration, while the options are read back from
        // vspNetworkAction's model, which shows the refusal reached nothing there.
        List<String> answer = browser.post(PAGE, "component=bondingAction", "set.bondUnderConfiguration.options.miimon=0",
            "action=saveBondParameters", "get=vspNetworkAction.network.bonds[0].options");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR The value of parameter 'Interval' of bond 'bond0' must be a positive number."));
        assertEquals("mode=1 miimon=100 primary=eth1", value(answer, "vspNetworkAction.network.bonds[0].options"));

        // ARP monitoring needs a target; a list holding no address is as blank as an empty one
        browser.post(PAGE, "component=bondingAction", "table.bondDataTable=#{vspNetworkAction.network.bonds}[0]",
            "action=configureBond");
        // useMiimon=false together with arp_interval=1000 selects ARP monitoring; only the
        // comma-only target is at fault, and the bond keeps its MII options.
        answer = browser.post(PAGE, "component=bondingAction", "set.bondUnderConfiguration.options.useMiimon=false",
            "set.bondUnderConfiguration.options.arp_interval=1000", "set.bondUnderConfiguration.options.arp_ip_target=,",
            "action=saveBondParameters", "get=vspNetworkAction.network.bonds[0].options");
        assertTrue(answer.toString(), answer.toString().contains("message: ERROR The value parameter ARP IP Target"));
        assertEquals("mode=1 miimon=100 primary=eth1", value(answer, "vspNetworkAction.network.bonds[0].options"));

        // a bond's name is bond<n>; nothing reaches Dom0 when it is not
        answer = browser.post(PAGE, "component=vspNetworkAction", "set.network.bonds[0].name=bnd0", "action=save");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR The bond name bnd0 is invalid. A valid bond name is 'bond[0-9]+'."));
        assertTrue(!new File(NETWORK + "ifcfg-bnd0").exists());

        // a bond no bridge uses can be deleted
        answer = browser.post(PAGE, "component=bondingAction", "table.bondDataTable=#{vspNetworkAction.network.bonds}[0]",
            "action=deleteBond", "get=vspNetworkAction.network.bonds");
        assertEquals(answer.toString(), "[]", value(answer, "vspNetworkAction.network.bonds"));
    }
}
