/*
 * Exercises the template install pages on the demo template that TemplateFixture serves. Each test
 * first runs the search and parse steps through parse to get a conversation id, then posts to the
 * network or install pages with that cid. The network tests cover bridge and dedicated-NIC
 * assignment, IP validation and what saveNetworkData writes back into the parsed template. The
 * cancel test starts an install, polls the workflow until it reaches the pre-install prompt,
 * aborts it and checks that the extracted files are gone.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The template's networks and dedicated NICs on the network page, and an install cancelled
 * while it waits for its pre-install plug-in.
 */
public class TemplateInstallActionTest {

    private static final String SEARCH_PAGE = "/sysmaint/vsptemplatesearch.action";
    private static final String NETWORK_PAGE = "/sysmaint/vsptemplatenetwork.action";
    /**
     * Expression prefix for the running install workflow; waitFor reads its properties through the
     * workflow status page.
     */
    private static final String WORKFLOW = "templateInstallationWorkflowLocator.workflow";

    /**
     * JUnit runs this after every test, passed or failed, so each test starts without files an
     * earlier install left behind.
     */
    @After
    public void removeTraces() throws Exception {
        TemplateFixture.removeInstallTraces();
    }

    @Test
    public void theTemplatesNetworkGetsABridgeOnAFreeInterface() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = parse(browser, "demo-suite");
        // Index 1 of virtualBridges, not index 0, is expected to hold the template's own network
        // demonet, which is given eth1.
        List<String> answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall", "action=loadNetworkData",
            "get=templateInstall.network.virtualBridges[1].name,templateInstall.network.virtualBridges[1].networkInterface,"
            + "templateInstall.availableNics,templateInstall.network.dedicatedNics");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("demonet", ConsoleServer.value(answer, "templateInstall.network.virtualBridges[1].name"));
        assertEquals("eth1", ConsoleServer.value(answer, "templateInstall.network.virtualBridges[1].networkInterface"));
        assertEquals("[eth1, eth2]", ConsoleServer.value(answer, "templateInstall.availableNics"));
        assertEquals("[]", ConsoleServer.value(answer, "templateInstall.network.dedicatedNics"));

        answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
            "set.network.virtualBridges[1].ip=192.0.2.300", "action=saveNetworkData");
        assertTrue(answer.toString(), answer.contains("message: ERROR 192.0.2.300 is not valid IP address"));
        // A valid address and netmask are saved into the template's networkDataBean. Its bridge
        // text begins with name, interface, ip and netmask in that order.
        answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
            "set.network.virtualBridges[1].ip=192.0.2.30", "set.network.virtualBridges[1].netmask=255.255.255.0",
            "action=saveNetworkData", "get=template.networkDataBean.bridgeBeans[1]");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), ConsoleServer.value(answer, "template.networkDataBean.bridgeBeans[1]")
            .startsWith("name = demonet, inf = eth1, ip = 192.0.2.30, netmask = 255.255.255.0"));
    }

    @Test
    public void aDedicatedNicOfTheTemplateGetsAFreePhysicalNic() throws Exception {
        // a variant of the template whose web server asks for a dedicated gigabit NIC as its eth2
        File variant = new File(TemplateFixture.servedFolder(), "dnic");
        // The copy sits in the served folder as "dnic", which parse later selects under
        // TemplateFixture.serve().
        FileUtils.copyDirectory(TemplateFixture.TEMPLATE, variant);
        File ovf = new File(variant, "demo-suite.ovf");
        // One item is spliced in just before the closing VirtualHardwareSection tag: resource type
        // 34, a reservation of 1000 MegaBits and ext:avifindex 2. The assertions below read this
        // item as demoweb's eth2.
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(ovf, "UTF-8").replaceFirst("</VirtualHardwareSection>",
            "<Item ext:avifindex=\"2\"><rasd:AllocationUnits>MegaBits</rasd:AllocationUnits>"
            + "<rasd:ElementName>Dedicated NIC</rasd:ElementName><rasd:InstanceID>5</rasd:InstanceID>"
            + "<rasd:MappingBehavior>0</rasd:MappingBehavior><rasd:Reservation>1000</rasd:Reservation>"
            + "<rasd:ResourceType>34</rasd:ResourceType></Item></VirtualHardwareSection>"), "UTF-8");
        File manifest = new File(variant, "demo-suite.mf");
        // The OVF was changed, so the first matching SHA1 line of the manifest is rewritten with
        // the new digest. Without this, parsing would stop on a checksum mismatch, as
        // parseRefusesWhatTheManifestDoesNotVouchFor shows.
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, "UTF-8").replaceFirst(
            "SHA1\\(demo-suite.ovf\\)= \\w+", "SHA1(demo-suite.ovf)= " + DigestUtils.sha1Hex(FileUtils.readFileToByteArray(ovf))), "UTF-8");
        // The finally block deletes the variant folder even when an assertion fails.
        try {
            ConsoleServer.Client browser = ConsoleServer.login();
            String cid = parse(browser, "dnic");
            String nic = "templateInstall.network.dedicatedNics[0].";
            List<String> answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall", "action=loadNetworkData",
                "get=" + nic + "vmName," + nic + "vmNetworkInterface," + nic + "physicalInterface," + nic + "pciId,"
                + nic + "nicDefaultLocation");
            // eth0 is avpublic's and eth1 is kept off dedicated NICs: lspci's third NIC, eth2, is free
            assertTrue(answer.toString(), answer.containsAll(Arrays.asList(nic + "vmName: demoweb",
                nic + "vmNetworkInterface: eth2", nic + "physicalInterface: eth2", nic + "pciId: 0000:05:00.0",
                nic + "nicDefaultLocation: e1000e")));

            // eth1 carries the template's network demonet
            answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
                "set.network.dedicatedNics[0].physicalInterface=eth1", "action=saveNetworkData");
            assertTrue(answer.toString(), answer.contains("message: ERROR The interface 'eth1' cannot be used by "
                + "'Dedicated Nic demoweb eth2' and 'demonet' simultaneously."));
            // Choosing the free eth2 instead is accepted. The physical NIC's PCI id then appears
            // on the first NIC bean of the template's first VM.
            answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
                "set.network.dedicatedNics[0].physicalInterface=eth2", "action=saveNetworkData",
                "get=template.vmBeans[0].nicBeans[0].pciId");
            assertTrue(answer.toString(), answer.contains("outcome: true"));
            assertTrue(answer.toString(), answer.contains("template.vmBeans[0].nicBeans[0].pciId: 0000:05:00.0"));
        } finally {
            FileUtils.deleteDirectory(variant);
        }
    }

    @Test
    public void cancelUndoesWhatTheInstallDid() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = parse(browser, "demo-suite");
        // The worksheet step is skipped with noEPW before the display page starts the install.
        browser.post("/sysmaint/vsptemplateselect.action", "cid=" + cid, "component=templateParse", "action=noEPW");
        List<String> answer = browser.post("/sysmaint/vsptemplatedisplay.action", "cid=" + cid, "component=templateInstall",
            "action=installAfterConfig", "get=" + WORKFLOW + ".cancelAvailable");
        assertTrue(answer.toString(), answer.contains(WORKFLOW + ".cancelAvailable: true"));
        // The install is expected to pause at the pre-install plug-in prompt. By then the
        // template's plug-in folder has been extracted under /vspdata/template/DemoSuite.
        waitFor(browser, WORKFLOW + ".preinstallPluginProvider.shouldShowPreinstallPopUp", "true");
        assertTrue(new File("/vspdata/template/DemoSuite/plugins/pre-install").isDirectory());

        answer = browser.post("/sysmaint/vsptemplateinstall.action", "component=templateInstall", "action=abortTemplateInstallation");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // Cancelling is awaited by polling until the state reads CANCELLED. After that, both the
        // extracted template folder and its OVF must be gone.
        waitFor(browser, WORKFLOW + ".state", "CANCELLED");
        assertFalse(new File("/vspdata/template/DemoSuite").exists());
        assertFalse(new File("/vspdata/template/demo-suite.ovf").exists());
        answer = browser.post("/sysmaint/vsptemplateinstall.action", "component=templateInstall",
            "get=templateInstall.templateInstallationStatusMessage");
        assertTrue(answer.toString(), answer.contains("templateInstall.templateInstallationStatusMessage: "
            + "The template install or upgrade has been cancelled."));
    }

    /**
     * Runs the search page's three steps in order. loadConfig opens a conversation,
     * searchForTemplates on the served HTTP folder continues it (its answer's cid is taken again),
     * and parseTemplate parses folder/demo-suite.ovf within it. The returned cid lets the install
     * pages reach that parsed template.
     */
    private static String parse(ConsoleServer.Client browser, String folder) throws Exception {
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=templateSearch",
            "action=loadConfig"), "cid");
        cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch",
            "set.selectedMedia=http", "set.templateLocationURL=" + TemplateFixture.serve(), "action=searchForTemplates"), "cid");
        browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateParse",
            "set.selectedTemplate=" + TemplateFixture.serve() + folder + "/demo-suite.ovf", "action=parseTemplate");
        return cid;
    }

    /**
     * Polls the workflow status page once a second, at most 60 times, until expression evaluates
     * to expected. Since actual starts null and callers pass a non-null expected, at least one
     * poll always runs.
     */
    private static void waitFor(ConsoleServer.Client browser, String expression, String expected) throws Exception {
        String actual = null;
        for (int i = 0; i < 60 && !expected.equals(actual); i++) {
            Thread.sleep(1000);
            actual = ConsoleServer.value(browser.post("/common/workflow-display-status.action",
                "component=templateInstall", "get=" + expression), expression);
        }
        // If no poll matched within about a minute, this fails and reports the expression and the
        // last value seen.
        assertEquals(expression, expected, actual);
    }
}
