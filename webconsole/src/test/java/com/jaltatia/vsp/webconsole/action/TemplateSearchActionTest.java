/*
 * Checks the template search page on each medium it offers. search opens a conversation and posts
 * searchForTemplates for one medium and location, reading back the tree of templates found and the
 * location used. The second test copies the demo template onto the local, CD and USB folders and
 * searches each. It then checks refusals for a medium without a disk, bad credentials, a wrong
 * scheme or folder, an unreachable URL and a folder without templates.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Searching for templates on a medium through the template search page: a web server's
 * folder, the console's template folder, a CD/DVD and a USB disk (the Xen host's attach scripts
 * and mount are stand-ins), and PLDS, whose stand-in refuses the sign-in.
 */
public class TemplateSearchActionTest {

    private static final String SEARCH_PAGE = "/sysmaint/vsptemplatesearch.action";
    /**
     * Writing a device name into this file lets the USB search find a disk. Without it, the search
     * reports that it cannot communicate with the device.
     */
    private static final File USB_DISK = new File("/var/lib/vsp-stubs/usb-disk");

    @Test
    public void searchListsTheTemplatesOfAWebServerFolder() throws Exception {
        String url = TemplateFixture.serve();
        List<String> answer = search(ConsoleServer.login(), "http", url);
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // rootNode prints as "{folder {entries}}", so one template folder holding one OVF reads as
        // the URL plus "demo-suite/ {demo-suite.ovf}" in braces.
        assertTrue(answer.toString(), answer.contains("templateSearch.rootNode: {" + url + "demo-suite/ {demo-suite.ovf}}"));
    }

    @Test
    public void searchOnTheOtherMediaAndWhatItRefuses() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        File local = new File("/vsp-template/template-search");
        File cd = new File("/cdrom/template-search");
        File usb = new File("/usb/template-search");
        try {
            for (File medium : new File[] { local, cd, usb }) {
                FileUtils.copyDirectory(TemplateFixture.TEMPLATE, new File(medium, "demo-suite"));
            }
            List<String> answer = search(browser, "vspserver", "/vsp-template/template-search/");
            assertTrue(answer.toString(), answer.contains("templateSearch.rootNode: {/vsp-template/template-search/demo-suite/ {demo-suite.ovf}}"));
            // For CD/DVD the given location is not used. The answer reports /cdrom/ as the
            // location searched, with the copy found below template-search.
            answer = search(browser, "cddvd", "ignored");
            assertTrue(answer.toString(), answer.contains("outcome: true"));
            assertTrue(answer.toString(), answer.contains("templateSearch.templateLocationURL: /cdrom/"));
            assertTrue(answer.toString(), value(answer, "templateSearch.rootNode").contains("template-search/ {demo-suite {demo-suite.ovf}}"));

            // no USB disk in the host, then one
            answer = search(browser, "usb", "ignored");
            assertTrue(answer.toString(), answer.contains("message: ERROR Unable to communicate with usb device"));
            // With a device name in USB_DISK, the second USB search mounts the disk and lists the
            // copy made under /usb.
            FileUtils.writeStringToFile(USB_DISK, "sdb1\n", "UTF-8");
            answer = search(browser, "usb", "ignored");
            assertTrue(answer.toString(), answer.contains("outcome: true"));
            assertTrue(answer.toString(), value(answer, "templateSearch.rootNode").contains("template-search/ {demo-suite {demo-suite.ovf}}"));

            // PLDS: its stand-in refuses the credentials
            answer = search(browser, "poetic", "ignored");
            assertTrue(answer.toString(), answer.contains("message: ERROR The provided SSO credentials are not valid"));
            // a location the medium does not take, one that cannot be reached, one without templates
            answer = search(browser, "http", "ftp://127.0.0.1/templates/");
            assertTrue(answer.toString(), answer.contains("message: ERROR Invalid URL location: ftp://127.0.0.1/templates/"));
            // /tmp/ lies outside /vsp-template and is refused as an invalid location for
            // vspserver.
            answer = search(browser, "vspserver", "/tmp/");
            assertTrue(answer.toString(), answer.contains("message: ERROR Invalid URL location: /tmp/"));
            // Port 1 on the loopback address is expected to have no listener, so the URL cannot be
            // reached.
            answer = search(browser, "http", "http://127.0.0.1:1/templates/");
            assertTrue(answer.toString(), answer.contains("message: ERROR The URL http://127.0.0.1:1/templates/ cannot be reached."));
            // The notes folder holds only a text file, so the search finds no OVF there.
            FileUtils.writeStringToFile(new File(local, "notes/readme.txt"), "no templates here\n", "UTF-8");
            answer = search(browser, "vspserver", "/vsp-template/template-search/notes/");
            assertTrue(answer.toString(), answer.contains("message: ERROR No File Found on this location"));
        } finally {
            // The CD and USB are unmounted and detached even when an assertion failed, so later
            // tests start with neither medium attached.
            VspSystemUtilities.unmountAndDetachCD(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                DomUCommandExecutorFactory.createDomUCommandExecutor(), 0L);
            VspSystemUtilities.unmountAndDetachUSB(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                DomUCommandExecutorFactory.createDomUCommandExecutor(), 0L);
            FileUtils.deleteQuietly(USB_DISK);
            for (File medium : new File[] { local, cd, usb }) {
                FileUtils.deleteQuietly(medium);
            }
        }
    }

    private static List<String> search(ConsoleServer.Client browser, String media, String location) throws Exception {
        // Each call starts from its own loadConfig and fresh cid before setting the medium and
        // location.
        String cid = value(browser.post(SEARCH_PAGE, "component=templateSearch", "action=loadConfig"), "cid");
        return browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch", "set.selectedMedia=" + media,
            "set.templateLocationURL=" + location, "action=searchForTemplates",
            "get=templateSearch.rootNode,templateSearch.templateLocationURL");
    }
}
