/*
 * Drives the template pages of a running console in JUnit's name order, so each step relies on
 * what the one before left: step1 installs, step3's rollback is the state step6 reads as the last
 * workflow, and step7 removes what step1 installed. Every page call goes through one logged-in
 * client. Progress is read by posting a property expression to the status page and picking the
 * named value from the answer. The parse helper runs the search page's load, search and parse
 * actions in that order and returns the conversation id that later posts carry.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A template's life through the pages, in order: the install is launched and watched to its
 * end, its pre-install plug-in is deployed to the Tomcat manager's stand-in and reports that
 * it completed while the guests may fetch the template's files; the installed template
 * shows its GUI extensions and its VMs get their environment ISO back; an upgrade from a
 * version the template does not name is refused, and an upgrade asks whether the VMs may be
 * shut down and is rolled back; the last install log is shown and deleted, and the
 * template is deleted, which leaves Dom0 as it was. The Xen host is played by its stand-ins
 * (stubs/dom0, stubs/opt), whose state files are checked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TemplateInstallWorkflowTest {

    private static final String SEARCH_PAGE = "/sysmaint/vsptemplatesearch.action";
    private static final String DISPLAY_PAGE = "/sysmaint/vsptemplatedisplay.action";
    private static final String STATUS_PAGE = "/common/workflow-display-status.action";
    /**
     * Property path of the install workflow. A member such as .state or .progress[n].stateString
     * is appended to it, and the result is sent as a get= expression.
     */
    private static final String WORKFLOW = "templateInstallationWorkflowLocator.workflow";
    private static final File DOM0 = new File("/var/lib/vsp-stubs/dom0");
    /**
     * Each logical volume of the group appears here as a plain file named after the volume, so the
     * file's presence stands for the volume.
     */
    private static final File LVM = new File("/var/lib/vsp-stubs/lvm/VolGroup00");

    /**
     * Static so that the session it holds lasts across all the steps; set once in logIn.
     */
    private static ConsoleServer.Client browser;
    /**
     * Base URL returned by ConsoleServer.start; get calls paths on it directly, not through the
     * logged-in client.
     */
    private static String console;

    @BeforeClass
    public static void logIn() throws Exception {
        // The same cleanup runs in removeTemplate, so each run starts and ends with it.
        TemplateFixture.removeInstallTraces();
        console = ConsoleServer.start();
        // Logs in once; every page post below reuses this client.
        browser = ConsoleServer.login();
    }

    @AfterClass
    public static void removeTemplate() throws Exception {
        TemplateFixture.removeInstallTraces();
        // The upgrade and refused folders are copies made by step3 and step2b; deleteQuietly also
        // passes when a step failed before making them.
        FileUtils.deleteQuietly(new File(TemplateFixture.servedFolder(), "upgrade"));
        FileUtils.deleteQuietly(new File(TemplateFixture.servedFolder(), "refused"));
    }

    @Test
    public void step1InstallRunsItsTasksAndThePluginReportsCompletion() throws Exception {
        // Leaves demo-suite parsed in a conversation whose id every later post of this step
        // carries.
        String cid = parse("demo-suite");
        browser.post("/sysmaint/vsptemplateselect.action", "cid=" + cid, "component=templateParse", "action=noEPW");
        // The answer is a list of 'name: value' lines. outcome: true means the install was
        // launched; its completion is waited for below.
        List<String> answer = browser.post(DISPLAY_PAGE, "cid=" + cid, "component=templateInstall", "action=installAfterConfig");
        assertTrue(answer.toString(), answer.contains("outcome: true"));

        // the pre-install plug-in is deployed and waited for; the guests can fetch the template's files
        waitFor(WORKFLOW + ".preinstallPluginProvider.shouldShowPreinstallPopUp", "true");
        assertEquals("/preweb running /vsp-template/demo-suite/preweb.war",
            FileUtils.readFileToString(new File("/var/lib/vsp-stubs/tomcat-webapps"), "UTF-8").trim());
        // With checkExists the file is only tested. Without it the file is fetched into
        // /tmp/vspcp, as the next line checks.
        assertEquals("200 file exists", get("/vspcp?relName=postinstall.sh&checkExists"));
        assertEquals("200 ok, downloaded", get("/vspcp?relName=postinstall.sh"));
        assertTrue(new File("/tmp/vspcp/postinstall.sh").isFile());
        // A relName leading out of the template folder is answered 500; a missing file asked with
        // checkExists gets 404.
        assertEquals(500, status("/vspcp?relName=../etc/passwd"));
        assertEquals(404, status("/vspcp?relName=nothing.sh&checkExists"));
        // The plug-in's completion call answers 200 with an empty body. After it the workflow goes
        // on to COMPLETE and the plug-in is undeployed.
        assertEquals("200 ", get("/precomplete"));
        waitFor(WORKFLOW + ".state", "COMPLETE");
        assertFalse("undeployed", FileUtils.readFileToString(new File("/var/lib/vsp-stubs/tomcat-webapps"), "UTF-8").contains("/preweb"));
    }

    @Test
    public void step2TheStatusShowsEachTaskAndTheOutcome() throws Exception {
        // Several expressions are joined by commas in one get parameter, and each comes back as
        // its own 'expression: value' line. progress[0] is fetched but not asserted.
        List<String> answer = browser.post(STATUS_PAGE, "component=templateInstall",
            "get=templateInstall.templateInstallationStatusMessage,templateInstall.errorMsg,"
            + WORKFLOW + ".progress[0].stateString," + WORKFLOW + ".progress[17].stateString");
        assertTrue(answer.toString(), answer.contains("templateInstall.templateInstallationStatusMessage: "
            + "The template install or upgrade has completed successfully."));
        assertTrue(answer.toString(), answer.contains("templateInstall.errorMsg: false"));
        assertTrue(answer.toString(), answer.contains(WORKFLOW + ".progress[17].stateString: COMPLETE"));
        // Dom0: the VMs, their volumes, the template's bridge and environment ISOs
        for (String vm : new String[] { "demoweb", "demodb" }) {
            assertTrue(vm, new File(DOM0, "etc/xen/" + vm).isFile());
            assertTrue(vm, new File(DOM0, "template-env/" + vm + ".iso").isFile());
        }
        for (String lv : new String[] { "demoweb_root", "demodb_root", "demodb_data" }) {
            assertTrue(lv, new File(LVM, lv).isFile());
        }
        // The VM's config ends its network entry with bridge=demonet, and the bridge's own ifcfg
        // file is checked next.
        assertTrue(FileUtils.readFileToString(new File(DOM0, "etc/xen/demoweb"), "UTF-8").contains(",bridge=demonet\"]"));
        assertTrue(new File(DOM0, "etc/sysconfig/network-scripts/ifcfg-demonet").isFile());
        // The installed template's OVF is kept here; step3 reads its version from this file to
        // confirm the rollback.
        assertTrue(new File("/vspdata/template/demo-suite.ovf").isFile());
    }

    @Test
    public void step2bAnUpgradeIsRefusedUnlessItNamesTheInstalledVersion() throws Exception {
        // a 3.0 that upgrades 2.7 only, over the installed 1.1
        File refused = new File(TemplateFixture.servedFolder(), "refused");
        // A copy inside the served folder gets its own URL under serve(), so it can be parsed
        // beside the original.
        FileUtils.copyDirectory(TemplateFixture.TEMPLATE, refused);
        File ovf = new File(refused, "demo-suite.ovf");
        // Version becomes 3.0 and the upgrade-from productVersion changes from 1.0 to 2.7, which
        // is not the installed 1.1.
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(ovf, "UTF-8").replace("<Version>1.1</Version>",
            "<Version>3.0</Version>").replace("productVersion=\"1.0\"", "productVersion=\"2.7\""), "UTF-8");
        // Deleted after the edit, as in step3. The parse is expected to get as far as the version
        // check.
        new File(refused, "demo-suite.mf").delete();
        // This flow keeps the cid from loadConfig for all later posts; parse, by contrast, takes a
        // new one from the search answer.
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=templateSearch", "action=loadConfig"), "cid");
        browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch", "set.selectedMedia=http",
            "set.templateLocationURL=" + TemplateFixture.serve(), "action=searchForTemplates");
        List<String> answer = browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateParse",
            "set.selectedTemplate=" + TemplateFixture.serve() + "refused/demo-suite.ovf", "action=parseTemplate");
        // outcome must be present, but its value is not checked; the refusal is read from the
        // ERROR message.
        assertTrue(answer.toString(), answer.contains("outcome: "));
        assertTrue(answer.toString(), answer.contains("message: ERROR The installed template's product and version "
            + "are not among those the template upgrades from."));
    }

    @Test
    public void step3UpgradeAsksBeforeShuttingTheVmsDownAndRollsBack() throws Exception {
        File served = TemplateFixture.servedFolder();
        File upgrade = new File(served, "upgrade");
        FileUtils.copyDirectory(TemplateFixture.TEMPLATE, upgrade);
        File ovf = new File(upgrade, "demo-suite.ovf");
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(ovf, "UTF-8").replace("<Version>1.1</Version>",
            "<Version>1.2</Version>").replace("productVersion=\"1.0\"", "productVersion=\"1.1\""), "UTF-8");
        new File(upgrade, "demo-suite.mf").delete();

        String cid = parse("upgrade");
        // Asking for confirmation holds the workflow before the VMs are shut down. The same post
        // also reads upgradeInProgress.
        List<String> answer = browser.post(DISPLAY_PAGE, "cid=" + cid, "component=templateInstall",
            "set.userConfirmationBeforeShuttingDownVMsRequested=true", "action=installAfterConfig",
            "get=" + WORKFLOW + ".upgradeInProgress");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains(WORKFLOW + ".upgradeInProgress: true"));
        // The task at index 2 is running while index 0 has not started, and no backup volume
        // exists yet: the workflow is held at the question.
        assertEquals("RUNNING", value(WORKFLOW + ".progress[2].stateString"));
        assertTrue("nothing is backed up before the answer", !new File(LVM, "demoweb_root_backup").exists());
        assertEquals("no image is downloaded before the answer", "NOT_STARTED", value(WORKFLOW + ".progress[0].stateString"));
        // The answer to the question. The backup volume appears only after it, as checked after
        // the next wait.
        browser.post(STATUS_PAGE, "component=templateInstall", "action=confirmVMShutdown");

        // After the upgrade tasks the workflow waits for a commit or rollback decision, and cancel
        // is no longer offered.
        waitFor(WORKFLOW + ".commitOrRollbackProvider.waitingForUserCommitRollbackDecision", "true");
        assertEquals("false", value(WORKFLOW + ".cancelAvailable"));
        assertTrue(new File(LVM, "demoweb_root_backup").isFile());
        // Rolling back brings back the old volume and config, removes the _backup volume and keeps
        // the installed OVF at 1.1.
        browser.post(STATUS_PAGE, "component=templateInstall", "action=rollback");
        waitFor(WORKFLOW + ".state", "ROLLED_BACK");
        // the old VMs are back and the backups gone
        assertTrue(new File(LVM, "demoweb_root").isFile());
        assertFalse(new File(LVM, "demoweb_root_backup").exists());
        assertTrue(new File(DOM0, "etc/xen/demoweb").isFile());
        assertTrue(FileUtils.readFileToString(new File("/vspdata/template/demo-suite.ovf"), "UTF-8").contains("<Version>1.1</Version>"));
    }

    @Test
    public void step4GuiExtensionsOfTheInstalledTemplate() throws Exception {
        // extension returns the outcome value, which is the extension text for the given page,
        // anchor and markup type.
        assertEquals("Back up the Demo Suite database first.", extension("BACKUP", "BEFORE_CONTENT", "TEXT"));
        assertEquals("The *web* server answers on avpublic.", extension("NETWORK", "AFTER_CONTENT", "SEAMTEXT"));
        // Without a page id the answer is empty.
        assertEquals("", extension(null, "AFTER_CONTENT", "SEAMTEXT"));
        // markup that does not validate is left out, and the page gets an error before its content
        assertEquals("", extension("RESTORE", "AFTER_CONTENT", "SEAMTEXT"));
        assertTrue(extension("RESTORE", "BEFORE_CONTENT", "SEAMTEXT").contains("Invalid HTML found."));
    }

    @Test
    public void step5EnvironmentIsoIsReattached() throws Exception {
        File attached = new File("/var/lib/vsp-stubs/env-guests/demodb");
        // Deleted first, so the file's presence afterwards can come only from this call.
        attached.delete();
        assertEquals(200, status("/EnvironmentISOReattach?vmname=demodb"));
        assertTrue(attached.isFile());
        // Without vmname the servlet answers 500.
        assertEquals(500, status("/EnvironmentISOReattach"));
    }

    @Test
    public void step6LastInstallLogIsShownAndDeleted() throws Exception {
        // The last workflow is step3's upgrade, so its state is ROLLED_BACK, not step1's COMPLETE.
        List<String> answer = browser.post(SEARCH_PAGE, "component=templateSearch",
            "get=templateSearch.showLastInstallLogButton,templateInstallationWorkflowLocator.lastWorkflow.state");
        assertTrue(answer.toString(), answer.contains("templateSearch.showLastInstallLogButton: true"));
        assertTrue(answer.toString(), answer.contains("templateInstallationWorkflowLocator.lastWorkflow.state: ROLLED_BACK"));
        // Deleting the log hides the button in the same answer.
        answer = browser.post(SEARCH_PAGE, "component=templateSearch", "action=deleteLastInstallLog",
            "get=templateSearch.showLastInstallLogButton");
        assertTrue(answer.toString(), answer.contains("templateSearch.showLastInstallLogButton: false"));
    }

    @Test
    public void step7DeleteLeavesDom0AsItWas() throws Exception {
        // Removes the 1.1 install from step1, which is still in place because step3 rolled back.
        List<String> answer = browser.post(SEARCH_PAGE, "component=templateSearch", "action=deleteTemplate");
        assertTrue(answer.toString(), answer.contains("message: INFO Template deleted successfully"));
        assertFalse(new File("/vspdata/template/demo-suite.ovf").exists());
        for (String vm : new String[] { "demoweb", "demodb" }) {
            assertFalse(vm, new File(DOM0, "etc/xen/" + vm).exists());
            assertFalse(vm, new File(DOM0, "template-env/" + vm + ".iso").exists());
        }
        for (String lv : new String[] { "demoweb_root", "demodb_root", "demodb_data" }) {
            assertFalse(lv, new File(LVM, lv).exists());
        }
        assertFalse(new File(DOM0, "etc/sysconfig/network-scripts/ifcfg-demonet").exists());
        // The template-wide environment ISO is removed too, not only the per-VM ones.
        assertFalse(new File(DOM0, "template-env/tmpl-env.iso").exists());
        // nothing installed: deleting again fails
        answer = browser.post(SEARCH_PAGE, "component=templateSearch", "action=deleteTemplate");
        assertTrue(answer.toString(), answer.contains("message: ERROR Template deletion failed"));
    }

    /**
     * Runs loadConfig, then searchForTemplates at the served HTTP location, then parseTemplate on
     * <folder>/demo-suite.ovf. The cid from the search answer replaces the first one. The parse
     * answer is not checked, so a failed parse shows up only in the caller's next post.
     */
    private static String parse(String folder) throws Exception {
        String cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "component=templateSearch",
            "action=loadConfig"), "cid");
        cid = ConsoleServer.value(browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateSearch",
            "set.selectedMedia=http", "set.templateLocationURL=" + TemplateFixture.serve(), "action=searchForTemplates"), "cid");
        browser.post(SEARCH_PAGE, "cid=" + cid, "component=templateParse", "set.selectedTemplate=" + TemplateFixture.serve()
            + folder + "/demo-suite.ovf", "action=parseTemplate");
        return cid;
    }

    /**
     * The expression is also the name looked up in the answer's 'name: value' lines.
     */
    private static String value(String expression) throws Exception {
        return ConsoleServer.value(browser.post(STATUS_PAGE, "component=templateInstall", "get=" + expression),
            expression);
    }

    /**
     * Polls once a second, up to 120 reads (about two minutes), and stops as soon as the value
     * equals expected. The sleep comes before each read, so even a ready value costs one second.
     * Because actual starts as null, at least one read always happens, and a timeout reports the
     * last value read.
     */
    private static void waitFor(String expression, String expected) throws Exception {
        String actual = null;
        for (int i = 0; i < 120 && !expected.equals(actual); i++) {
            Thread.sleep(1000);
            actual = value(expression);
        }
        assertEquals(expression, expected, actual);
    }

    private static String extension(String page, String anchor, String type) throws Exception {
        // When page is null, the first parameter repeats component=ovfGUIExtension in place of
        // PAGE_ID, so no page id is sent. Anchor and type go as two positional arg parameters.
        List<String> answer = browser.post("/sysmaint/vspbackup.action", page == null ? "component=ovfGUIExtension"
            : "PAGE_ID=" + page, "component=ovfGUIExtension", "action=getExtension", "arg=" + anchor, "arg=" + type);
        return ConsoleServer.value(answer, "outcome");
    }

    /**
     * @return "<status> <answer>" of a GET of the console path, as a VM or the plug-in calls it
     */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(console.replace("localhost", "127.0.0.1") + path).openConnection();
        // HttpURLConnection throws when asked for the input stream of an error response, so for
        // codes of 400 and up the body is left empty. A 404 then gives "404 ", with its trailing
        // space.
        String body = connection.getResponseCode() < 400
            ? org.apache.commons.io.IOUtils.toString(connection.getInputStream(), "UTF-8") : "";
        return connection.getResponseCode() + " " + body.trim();
    }

    private static int status(String path) throws Exception {
        // Takes the code before the first space; for example, "500 " gives 500.
        return Integer.parseInt(get(path).split(" ")[0]);
    }
}
