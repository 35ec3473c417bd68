/*
 * Checks the parse step of the template pages. search opens a conversation on the HTTP folder that
 * TemplateFixture serves, and parse posts parseTemplate for one OVF path, returning the answer
 * with the template id and local file. The tests download the demo template, accept a manifest
 * with spaced fields, and refuse three altered copies written under "bad". The last test uploads
 * zips built by worksheet and applies or skips them with processEPW and noEPW.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Downloading and validating a chosen template against its manifest, then giving or skipping
 * the pre-installation worksheet the template asks for, through the template pages.
 */
public class TemplateParseActionTest {

    private static final String SEARCH_PAGE = "/sysmaint/vsptemplatesearch.action";
    private static final String SELECT_PAGE = "/sysmaint/vsptemplateselect.action";
    /**
     * Local folders the parse and worksheet steps write into. A download lands in /vsp-template/
     * under the OVF's name without its extension, as the demo-suite and bad-suite assertions show.
     */
    private static final String[] DOWNLOADS = { "/vsp-template/demo-suite", "/vsp-template/bad-suite",
        "/vsp-template/unlisted-suite", "/vsp-template/corrupt-suite", "/vsp-template/spaced-suite",
        "/vspdata/template/DemoSuite" };

    @After
    public void removeDownloads() throws Exception {
        for (String download : DOWNLOADS) {
            // deleteQuietly ignores paths a test never created, so every entry can be listed
            // unconditionally.
            FileUtils.deleteQuietly(new File(download));
        }
        // the variants parseRefusesWhatTheManifestDoesNotVouchFor serves beside the template
        FileUtils.deleteQuietly(new File(TemplateFixture.servedFolder(), "bad"));
    }

    @Test
    public void parseDownloadsAndChecksTheTemplate() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = search(browser);
        List<String> answer = parse(browser, cid, "demo-suite/demo-suite.ovf");
        // A successful parse answers with the select page as its outcome, rather than true.
        assertTrue(answer.toString(), answer.contains("outcome: /sysmaint/vsptemplateselect.action"));
        assertTrue(answer.toString(), answer.contains("template.vscId: DemoSuite"));
        assertTrue(answer.toString(), answer.contains("templateParse.templateLocationFile: /vsp-template/demo-suite/demo-suite.ovf"));
        assertTrue(new File("/vsp-template/demo-suite/demo-suite.mf").isFile());
    }

    @Test
    public void parseTakesAManifestWithSpacesAroundItsFields() throws Exception {
        File served = TemplateFixture.servedFolder();
        String manifest = FileUtils.readFileToString(new File(TemplateFixture.TEMPLATE, "demo-suite.mf"), "UTF-8");
        FileUtils.copyFile(new File(TemplateFixture.TEMPLATE, "demo-suite.ovf"), new File(served, "bad/spaced-suite.ovf"));
        // The OVF is copied byte for byte, so the demo digest still matches. Only the spacing
        // around "SHA1 (name) = digest" differs from the original manifest.
        FileUtils.writeStringToFile(new File(served, "bad/spaced-suite.mf"), manifest.replace("demo-suite.ovf",
            "spaced-suite.ovf").replace("SHA1(", "SHA1 (").replace(")= ", ") = "), "UTF-8");

        ConsoleServer.Client browser = ConsoleServer.login();
        List<String> answer = parse(browser, search(browser), "bad/spaced-suite.ovf");
        assertTrue(answer.toString(), answer.contains("outcome: /sysmaint/vsptemplateselect.action"));
        assertTrue(answer.toString(), answer.contains("template.vscId: DemoSuite"));
    }

    @Test
    public void parseRefusesWhatTheManifestDoesNotVouchFor() throws Exception {
        File served = TemplateFixture.servedFolder();
        String ovf = FileUtils.readFileToString(new File(TemplateFixture.TEMPLATE, "demo-suite.ovf"), "UTF-8");
        String manifest = FileUtils.readFileToString(new File(TemplateFixture.TEMPLATE, "demo-suite.mf"), "UTF-8");
        // a changed OVF under the old checksum, a manifest without the OVF, one that does not parse
        FileUtils.writeStringToFile(new File(served, "bad/bad-suite.ovf"), ovf.replace("Demo Suite web server",
            "Demo Suite changed web server"), "UTF-8");
        FileUtils.writeStringToFile(new File(served, "bad/bad-suite.mf"), manifest.replace("demo-suite.ovf", "bad-suite.ovf"), "UTF-8");
        FileUtils.writeStringToFile(new File(served, "bad/unlisted-suite.ovf"), ovf, "UTF-8");
        // The regex removes the OVF's SHA1 line together with its newline, leaving the manifest
        // with no entry for the OVF.
        FileUtils.writeStringToFile(new File(served, "bad/unlisted-suite.mf"), manifest.replaceAll("SHA1\\(demo-suite.ovf\\).*\n", ""), "UTF-8");
        FileUtils.writeStringToFile(new File(served, "bad/corrupt-suite.ovf"), ovf, "UTF-8");
        // The manifest is a single line without the name-in-parentheses and digest form the other
        // manifests use.
        FileUtils.writeStringToFile(new File(served, "bad/corrupt-suite.mf"), "MD5 corrupt-suite.ovf\n", "UTF-8");

        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = search(browser);
        // All three parses reuse one search conversation, and each failure shows up as an ERROR
        // message line.
        List<String> answer = parse(browser, cid, "bad/bad-suite.ovf");
        assertTrue(answer.toString(), answer.contains("message: ERROR The checksum calculated for a downloaded file "
            + "does not match the checksum in the manifest."));
        assertTrue("the file that failed the checksum is gone", !new File("/vsp-template/bad-suite/bad-suite.ovf").exists());
        answer = parse(browser, cid, "bad/unlisted-suite.ovf");
        assertTrue(answer.toString(), answer.contains("message: ERROR A required file is not listed in the template manifest."));
        answer = parse(browser, cid, "bad/corrupt-suite.ovf");
        assertTrue(answer.toString(), answer.contains("message: ERROR The template manifest appears to be corrupt."));
    }

    @Test
    public void theWorksheetFillsInThePropertiesOrIsSkipped() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = search(browser);
        parse(browser, cid, "demo-suite/demo-suite.ovf");
        // These two expressions are the suite property and the first VM's property that the
        // worksheet below sets and noEPW restores.
        String values = "get=template.productSectionBean.propertyBeans[2].value,"
            + "template.vmBeans[0].productSectionBean.propertyBeans[0].value";

        // A suite key starts with the suite id DemoSuite, while a VM key repeats the VM name
        // demoweb before the property. The upload is stored as epw.zip in the template's
        // pre-install plug-in folder.
        browser.postFile(SELECT_PAGE, worksheet("DemoSuite.admin.email=ops@example.com\ndemoweb.demoweb.ip=192.0.2.20\n"),
            "cid=" + cid, "component=templateParse", "upload=epwlistener");
        assertTrue(new File("/vspdata/template/DemoSuite/plugins/pre-install/epw.zip").isFile());
        List<String> answer = browser.post(SELECT_PAGE, "cid=" + cid, "component=templateParse", "action=processEPW", values);
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("ops@example.com", ConsoleServer.value(answer,
            "template.productSectionBean.propertyBeans[2].value"));
        assertEquals("192.0.2.20", ConsoleServer.value(answer,
            "template.vmBeans[0].productSectionBean.propertyBeans[0].value"));

        // skipping it brings the template's values back
        answer = browser.post(SELECT_PAGE, "cid=" + cid, "component=templateParse", "action=noEPW", values);
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("admin@example.com", ConsoleServer.value(answer,
            "template.productSectionBean.propertyBeans[2].value"));
        assertEquals("192.0.2.10", ConsoleServer.value(answer,
            "template.vmBeans[0].productSectionBean.propertyBeans[0].value"));

        // a worksheet with a proxy that is no address:port, and a file that is no zip
        browser.postFile(SELECT_PAGE, worksheet("DemoSuite.httpsproxy=proxy.example:port\n"), "cid=" + cid,
            "component=templateParse", "upload=epwlistener");
        answer = browser.post(SELECT_PAGE, "cid=" + cid, "component=templateParse", "action=processEPW");
        assertTrue(answer.toString(), answer.contains("message: ERROR Error in EPW File: The Proxy proxy.example:port is not valid."));
        // A shell script uploaded in place of a zip is still stored as epw.zip, so processEPW
        // fails to open that path.
        browser.postFile(SELECT_PAGE, new File(TemplateFixture.TEMPLATE, "postinstall.sh"), "cid=" + cid,
            "component=templateParse", "upload=epwlistener");
        answer = browser.post(SELECT_PAGE, "cid=" + cid, "component=templateParse", "action=processEPW");
        assertTrue(answer.toString(), answer.contains("message: ERROR Could not open epw file: "
            + "/vspdata/template/DemoSuite/plugins/pre-install/epw.zip "));
    }

    /**
     * Opens a conversation with loadConfig, searches the served HTTP folder within it, and returns
     * the cid from the second answer, which parse must be posted with.
     */
    private static String search(ConsoleServer.Client browser) throws Exception {
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=templateSearch",
            "action=loadConfig"), "cid");
        return ConsoleServer.value(browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch",
            "set.selectedMedia=http", "set.templateLocationURL=" + TemplateFixture.serve(), "action=searchForTemplates"), "cid");
    }

    /**
     * Posts parseTemplate for template, a path relative to the served URL, and asks for the parsed
     * template's id and the local file it was downloaded to. A failure shows up as an ERROR
     * message line in the returned answer.
     */
    private static List<String> parse(ConsoleServer.Client browser, String cid, String template) throws Exception {
        return browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateParse",
            "set.selectedTemplate=" + TemplateFixture.serve() + template, "action=parseTemplate",
            "get=template.vscId,templateParse.templateLocationFile");
    }

    /**
     * @return a worksheet zip holding the properties as demo-suite.epw.properties
     */
    private static File worksheet(String properties) throws Exception {
        // Each call gets its own temp file, deleted when the JVM exits, so repeated uploads within
        // one test never share a file.
        File zip = File.createTempFile("epw", ".zip");
        zip.deleteOnExit();
        // The single entry is named for the demo template. Closing the stream writes the zip's
        // central directory before the file is uploaded.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("demo-suite.epw.properties"));
        out.write(properties.getBytes("UTF-8"));
        out.close();
        return zip;
    }
}
