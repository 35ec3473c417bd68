package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The template's networks on the network page (C4), and an install cancelled while it waits for its
 * pre-install plug-in (C9).
 */
public class TemplateInstallActionTest {

    private static final String SEARCH_PAGE = "/sysmaint/vsptemplatesearch.action";
    private static final String NETWORK_PAGE = "/sysmaint/vsptemplatenetwork.action";
    private static final String WORKFLOW = "templateInstallationWorkflowLocator.workflow";

    @After
    public void removeTraces() throws Exception {
        TemplateFixture.removeInstallTraces();
    }

    @Test
    public void theTemplatesNetworkGetsABridgeOnAFreeInterface() throws Exception {
        ConsoleServer.Client browser = TemplateFixture.login();
        String cid = parse(browser);
        List<String> answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall", "action=loadNetworkData",
            "get=templateInstall.network.virtualBridges[1].name,templateInstall.network.virtualBridges[1].networkInterface,"
            + "templateInstall.availableNics,templateInstall.network.dedicatedNics");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("demonet", TemplateFixture.value(answer, "templateInstall.network.virtualBridges[1].name"));
        assertEquals("eth1", TemplateFixture.value(answer, "templateInstall.network.virtualBridges[1].networkInterface"));
        assertEquals("[eth1, eth2]", TemplateFixture.value(answer, "templateInstall.availableNics"));
        assertEquals("[]", TemplateFixture.value(answer, "templateInstall.network.dedicatedNics"));

        answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
            "set.network.virtualBridges[1].ip=192.0.2.300", "action=saveNetworkData");
        assertTrue(answer.toString(), answer.contains("message: ERROR 192.0.2.300 is not valid IP address"));
        answer = browser.post(NETWORK_PAGE, "cid=" + cid, "component=templateInstall",
            "set.network.virtualBridges[1].ip=192.0.2.30", "set.network.virtualBridges[1].netmask=255.255.255.0",
            "action=saveNetworkData", "get=template.networkDataBean.bridgeBeans[1]");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), TemplateFixture.value(answer, "template.networkDataBean.bridgeBeans[1]")
            .startsWith("name = demonet, inf = eth1, ip = 192.0.2.30, netmask = 255.255.255.0"));
    }

    @Test
    public void cancelUndoesWhatTheInstallDid() throws Exception {
        ConsoleServer.Client browser = TemplateFixture.login();
        String cid = parse(browser);
        browser.post("/sysmaint/vsptemplateselect.action", "cid=" + cid, "component=templateParse", "action=noEPW");
        List<String> answer = browser.post("/sysmaint/vsptemplatedisplay.action", "cid=" + cid, "component=templateInstall",
            "action=installAfterConfig", "get=" + WORKFLOW + ".cancelAvailable");
        assertTrue(answer.toString(), answer.contains(WORKFLOW + ".cancelAvailable: true"));
        waitFor(browser, WORKFLOW + ".preinstallPluginProvider.shouldShowPreinstallPopUp", "true");
        assertTrue(new File("/vspdata/template/DemoSuite/plugins/pre-install").isDirectory());

        answer = browser.post("/sysmaint/vsptemplateinstall.action", "component=templateInstall", "action=abortTemplateInstallation");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        waitFor(browser, WORKFLOW + ".state", "CANCELLED");
        assertFalse(new File("/vspdata/template/DemoSuite").exists());
        assertFalse(new File("/vspdata/template/demo-suite.ovf").exists());
        answer = browser.post("/sysmaint/vsptemplateinstall.action", "component=templateInstall",
            "get=templateInstall.templateInstallationStatusMessage");
        assertTrue(answer.toString(), answer.contains("templateInstall.templateInstallationStatusMessage: "
            + "The template install or upgrade has been cancelled."));
    }

    private static String parse(ConsoleServer.Client browser) throws Exception {
        String cid = TemplateFixture.value(browser.post(SEARCH_PAGE, "component=templateSearch", "action=loadConfig"), "cid");
        cid = TemplateFixture.value(browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch",
            "set.selectedMedia=http", "set.templateLocationURL=" + TemplateFixture.serve(), "action=searchForTemplates"), "cid");
        browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateParse",
            "set.selectedTemplate=" + TemplateFixture.serve() + "demo-suite/demo-suite.ovf", "action=parseTemplate");
        return cid;
    }

    private static void waitFor(ConsoleServer.Client browser, String expression, String expected) throws Exception {
        String actual = null;
        for (int i = 0; i < 60 && !expected.equals(actual); i++) {
            Thread.sleep(1000);
            actual = TemplateFixture.value(browser.post("/common/workflow-display-status.action",
                "component=templateInstall", "get=" + expression), expression);
        }
        assertEquals(expression, expected, actual);
    }
}
