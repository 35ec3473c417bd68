/*
 * Drives the system configuration page through a logged-in client. One test saves a proxy, a
 * keyboard layout and the statistics setting, then checks the config file, the keyboard file and
 * the collector. The other posts an invalid proxy port and an unknown layout, then checks that
 * neither reaches a file. setUp copies both files and records whether collection was on, and
 * tearDown puts back both, so no test leaves its settings behind.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The system configuration: proxy, keyboard layout (keyboard.sh's stand-in) and statistics
 * collection on the system configuration page.
 */
public class VspConfigActionTest {

    private static final String PAGE = "/sysmaint/system-configuration.action";

    /**
     * Copies of the config file and the keyboard file taken before each test.
     */
    private MaintenancePages.Snapshot snapshot;
    /**
     * Collector state before the test; the save test turns collection off.
     */
    private boolean collectionOn;

    @Before
    public void setUp() throws Exception {
        snapshot = new MaintenancePages.Snapshot(TemplateConfig.VSP_CONFIG_FILE, "/var/lib/vsp-stubs/keyboard");
        ConsoleServer.start();
        collectionOn = VspStatistics.getStatisticsCollector().isCollectionOn();
    }

    @After
    public void tearDown() throws Exception {
        // Collection is switched on the collector object, so restoring the files alone would not
        // put it back.
        VspStatistics.getStatisticsCollector().setCollectionOn(collectionOn);
        snapshot.restore();
    }

    @Test
    public void savesProxyKeyboardAndStatistics() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // load opens a conversation, and its cid ties the later save to the loaded bean.
        List<String> answer = browser.post(PAGE, "component=vspConfigAction", "action=load",
            "get=keyboardLayout.currentKeyboardLayout");
        String cid = value(answer, "cid");
        // The layout starts out as us.
        assertEquals(answer.toString(), "us", value(answer, "keyboardLayout.currentKeyboardLayout"));

        // All fields are set and saved in one request on that conversation; proxyDisabled=false
        // makes the proxy host and port count.
        answer = browser.post(PAGE, "cid=" + cid, "component=vspConfigAction", "set.vspConfig.proxyDisabled=false",
            "set.vspConfig.httpProxy=proxy.example", "set.vspConfig.httpProxyPort=3128",
            "set.keyboardLayout.currentKeyboardLayout=de", "set.statisticCollection=false", "action=save");
        assertTrue(answer.toString(), answer.contains("message: INFO System Configuration has been saved."));
        Properties saved = new Properties();
        // The config is stored as a Properties XML file.
        saved.loadFromXML(FileUtils.openInputStream(new File(TemplateConfig.VSP_CONFIG_FILE)));
        assertEquals("proxy.example", saved.getProperty("httpProxy"));
        assertEquals("3128", saved.getProperty("httpProxyPort"));
        // trim drops the line end, so only the layout name is compared.
        assertEquals("de", FileUtils.readFileToString(new File("/var/lib/vsp-stubs/keyboard"), "UTF-8").trim());
        assertEquals(false, VspStatistics.getStatisticsCollector().isCollectionOn());
    }

    @Test
    public void refusesAnInvalidProxyOrKeyboardLayout() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=vspConfigAction", "action=load"), "cid");

        // 99999 is outside the TCP port range of 1 to 65535, so the proxy is refused.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=vspConfigAction",
            "set.vspConfig.proxyDisabled=false", "set.vspConfig.httpProxy=proxy.example",
            "set.vspConfig.httpProxyPort=99999", "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR The Proxy proxy.example:99999 is not valid."));
        // The config file may not exist yet; either way it must not hold the refused port.
        assertTrue(!new File(TemplateConfig.VSP_CONFIG_FILE).exists() || !FileUtils.readFileToString(
            new File(TemplateConfig.VSP_CONFIG_FILE), "UTF-8").contains("99999"));

        // a layout the console domain has no keymap for: the rest is saved, the layout is not
        answer = browser.post(PAGE, "cid=" + cid, "component=vspConfigAction", "set.vspConfig.proxyDisabled=true",
            "set.keyboardLayout.currentKeyboardLayout=dvorak-xx", "action=save");
        // The page reports a failed save even though the other settings are written.
        assertTrue(answer.toString(), answer.contains("message: ERROR System Configuration couldn't be saved."));
        // The keyboard file, if any, must not hold the refused layout.
        assertTrue(!new File("/var/lib/vsp-stubs/keyboard").exists()
            || !FileUtils.readFileToString(new File("/var/lib/vsp-stubs/keyboard"), "UTF-8").contains("dvorak"));
    }
}
