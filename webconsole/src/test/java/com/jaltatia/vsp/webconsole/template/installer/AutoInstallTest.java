/*
 * Runs the console's AutoInstall on a copy of the demo-suite template placed in the Dom0 appliance
 * folder. In the first test it runs on its own thread through a full install, with the pre-install
 * plug-in answered from a logged-in client, and the template is then deleted again. In the second
 * it runs synchronously over an already installed template and must leave everything where it is.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The auto-install the console starts at its start: a template left in Dom0's
 * /jaltatia/appliance is copied over, installed with the values of its ks-props.txt and removed from
 * Dom0, unless a template is installed already.
 */
public class AutoInstallTest {

    private static final File APPLIANCE = new File("/var/lib/vsp-stubs/dom0/jaltatia/appliance");

    @After
    public void removeTraces() throws Exception {
        // Deletes the parent of the appliance folder, so the whole jaltatia folder goes, whatever
        // a test left in it.
        FileUtils.deleteQuietly(APPLIANCE.getParentFile());
        TemplateFixture.removeInstallTraces();
    }

    @Test
    public void aTemplateLeftOnDom0IsInstalledWithItsProperties() throws Exception {
        // Starts with no installed template, since AutoInstall leaves the Dom0 copy alone over an
        // installed one, as the second test shows.
        TemplateFixture.removeInstallTraces();
        ConsoleServer.Client browser = ConsoleServer.login();
        FileUtils.copyDirectory(TemplateFixture.TEMPLATE, APPLIANCE);
        FileUtils.writeStringToFile(new File(APPLIANCE, "ks-props.txt"), "admin.email=auto@example.com\n", "UTF-8");
        long startupSleep = AutoInstall.INSTALL_STARTUP_SLEEP;
        // The startup delay is a static shared by every AutoInstall, so it is cut to one second
        // here and put back in the finally block even when an assertion fails.
        AutoInstall.INSTALL_STARTUP_SLEEP = 1000;
        List<String> answer;
        try {
            AutoInstall autoInstall = new AutoInstall();
            autoInstall.start();
            // its pre-install plug-in is waited for as in any install, until it reports completion
            for (int i = 0; i < 30 && !pluginShown(); i++) {
                Thread.sleep(1000);
            }
            // this time through the plug-in's page (the component) rather than its servlet
            answer = browser.post("/vmmanager/precomplete.action", "component=preInstallPluginCompleted",
                "action=precomplete");
            assertTrue(answer.toString(), answer.contains("outcome: request processed"));
            // Waits up to two minutes for the install thread; join returns after that even if it
            // still runs, and the file checks below decide the outcome.
            autoInstall.join(120000);
        } finally {
            AutoInstall.INSTALL_STARTUP_SLEEP = startupSleep;
        }
        assertFalse("the Dom0 copy is removed", APPLIANCE.exists());
        assertTrue(new File("/vspdata/template/demo-suite.ovf").isFile());
        String env = FileUtils.readFileToString(new File("/template-env/ovf-env.txt"), "UTF-8");
        assertTrue(env, env.contains("admin.email=auto@example.com\n"));

        // Deleting the template through the maintenance page undoes the install before the @After
        // clean-up removes the files that remain.
        answer = browser.post("/sysmaint/vsptemplatesearch.action", "component=templateSearch", "action=deleteTemplate");
        assertTrue(answer.toString(), answer.contains("message: INFO Template deleted successfully"));
    }

    private static boolean pluginShown() {
        // The provider stays null until the workflow has one, so the null check keeps the poll
        // from throwing.
        PreinstallPluginProvider plugin = new TemplateInstallWorkflowLocator().getWorkflow().getPreinstallPluginProvider();
        return plugin != null && plugin.isShouldShowPreinstallPopUp();
    }

    @Test
    public void nothingIsAutoInstalledOverAnInstalledTemplate() throws Exception {
        ConsoleServer.start();
        FileUtils.copyDirectory(TemplateFixture.TEMPLATE, APPLIANCE);
        File installed = new File("/vspdata/template/demo-suite.ovf");
        FileUtils.copyFile(new File(TemplateFixture.TEMPLATE, "demo-suite.ovf"), installed);
        // run is called on this thread, not start, so the checks below see its finished result.
        new AutoInstall().run();
        assertTrue("left on Dom0", new File(APPLIANCE, "demo-suite.ovf").isFile());
        assertFalse(new File("/vsp-template/demo-suite").exists());
    }
}
