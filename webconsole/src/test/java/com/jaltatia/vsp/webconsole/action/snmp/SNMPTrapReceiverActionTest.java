/*
 * Exercises the SNMP trap receiver page: adding and deleting a receiver, setting the product ID,
 * and rejecting bad input, with the results checked in the files under the spirit folder. setUp
 * snapshots that folder and then deletes it, so each test starts with no nms or product file, and
 * tearDown restores it. Each test first loads the page to get its conversation id (cid) and passes
 * it on every later post, so all actions work on the same page state.
 */
package com.jaltatia.vsp.webconsole.action.snmp;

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
 * SNMP trap receivers and the product ID, kept by the SAL agent's configureNMS.sh and
 * setProductID.sh (stand-ins).
 */
public class SNMPTrapReceiverActionTest {

    private static final String PAGE = "/sysmaint/snmptrapreceivers.action";
    /**
     * Folder holding the nms receiver list and the product file that the page's actions write.
     */
    private static final String SPIRIT = "/var/lib/vsp-stubs/spirit";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        snapshot = new MaintenancePages.Snapshot(SPIRIT);
        // Removed after the snapshot, so the files checked below can only come from this test's
        // actions.
        FileUtils.deleteQuietly(new File(SPIRIT));
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void addsAndDeletesAReceiverAndSetsTheProductId() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=snmpTrapReceiverAction", "action=load"), "cid");

        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=snmpTrapReceiverAction",
            "set.snmpTrapReceiver.address=192.0.2.10", "set.snmpTrapReceiver.port=162",
            "set.snmpTrapReceiver.community=vsp", "action=addSNMPTrapReceiver",
            "get=snmpTrapReceiverAction.snmpTrapReceivers[0].address,snmpTrapReceiverAction.snmpTrapReceivers[1].address");
        assertTrue(answer.toString(), answer.contains("message: INFO The change has been saved."));
        // Each receiver is kept in nms as one line: address, port and community, separated by
        // spaces.
        assertTrue(FileUtils.readFileToString(new File(SPIRIT, "nms"), "UTF-8").contains("192.0.2.10 162 vsp\n"));
        // after the SAL gateway's own, as installed
        assertEquals("127.0.0.1", value(answer, "snmpTrapReceiverAction.snmpTrapReceivers[0].address"));
        assertEquals("192.0.2.10", value(answer, "snmpTrapReceiverAction.snmpTrapReceivers[1].address"));

        // The delete names the receiver by plain set.address, set.port and set.community fields,
        // not the snmpTrapReceiver.* fields used by the add.
        answer = browser.post(PAGE, "cid=" + cid, "component=snmpTrapReceiverAction", "set.address=192.0.2.10",
            "set.port=162", "set.community=vsp", "action=deleteSNMPTrapReceiver");
        assertTrue(answer.toString(), answer.contains("message: INFO The change has been saved."));
        assertTrue(!FileUtils.readFileToString(new File(SPIRIT, "nms"), "UTF-8").contains("192.0.2.10"));

        // The ID is passed both to the validator and as the value to store.
        answer = browser.post(PAGE, "cid=" + cid, "component=snmpTrapReceiverAction",
            "validate.validateProductId=1234567890", "set.productID=1234567890", "action=editProductID",
            "get=snmpTrapReceiverAction.productID");
        assertEquals(answer.toString(), "1234567890", value(answer, "snmpTrapReceiverAction.productID"));
        // The product file holds the ID followed by a space and a fixed suffix.
        assertEquals("1234567890 VSPU", FileUtils.readFileToString(new File(SPIRIT, "product"), "UTF-8").trim());
    }

    @Test
    public void refusesABadAddressAndProductId() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=snmpTrapReceiverAction", "action=load"), "cid");
        // Two faults in one add are both reported: octet 300 is above 255 and port 70000 is above
        // 65535.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=snmpTrapReceiverAction",
            "set.snmpTrapReceiver.address=192.0.2.300", "set.snmpTrapReceiver.port=70000",
            "set.snmpTrapReceiver.community=vsp", "action=addSNMPTrapReceiver");
        assertTrue(answer.toString(), answer.contains("message: ERROR The trap receiver address is not valid."));
        assertTrue(answer.toString(), answer.contains("message: ERROR The trap receiver port is not valid."));

        // Five digits, where the rule demands exactly ten.
        answer = browser.post(PAGE, "cid=" + cid, "component=snmpTrapReceiverAction", "validate.validateProductId=12345",
            "set.productID=12345", "action=editProductID");
        assertTrue(answer.toString(),
            answer.contains("message: ERROR Invalid Product Id.  A 10 digit number is the only valid entry allowed."));
        // Because setUp removed the folder, the product file may be missing; either way, the
        // rejected ID must not have been written.
        assertTrue(!new File(SPIRIT, "product").exists()
            || !FileUtils.readFileToString(new File(SPIRIT, "product"), "UTF-8").startsWith("12345 "));
    }
}
