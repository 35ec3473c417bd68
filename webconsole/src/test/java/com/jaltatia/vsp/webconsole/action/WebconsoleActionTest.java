/*
 * Drives the console's landing logic over HTTP with a logged-in client. The redirectUserIfLoggedIn
 * phase is checked before and after the EULA is accepted, and again after logout. The
 * beforeActionListener phase is checked first with a template install and then with a platform
 * upgrade reported in progress. The tests change process-wide state (the EULA marker file, the
 * static TemplateInstallWorkflowLocator.workflow and the PlatformUpgrade entry of the
 * AllWorkflowsStatus singleton), so login() records all three and restore() puts them back,
 * keeping the tests independent of their order.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowStatus;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowType;
import com.jaltatia.vsp.security.license.EulaLicensePageManagerImpl;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The landing page: a logged-in user who opens a login page is sent to the first page, which
 * is the licence page until the EULA is accepted (through its page); and the page template's
 * beforePhase listener turns form posts away while a template install or a platform upgrade runs.
 */
public class WebconsoleActionTest {

    /**
     * Paths are relative to the console; the Location headers checked below carry a /webconsole
     * prefix in front of them.
     */
    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final String LICENSE_PAGE = "/vmmanager/platform-license.action";
    private static final String GUARDED_PAGE = "/sysmaint/vspstatistics.action";
    /**
     * The tests delete this marker or recreate it through the licence page, so its state at the
     * start is kept in wasAccepted.
     */
    private static final File ACCEPTED = new File(EulaLicensePageManagerImpl.EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);

    private boolean wasAccepted;
    private TemplateInstallWorkflow installWorkflow;
    private WorkflowStatus upgradeStatus;
    private ConsoleServer.Client browser;

    @Before
    public void login() throws Exception {
        // Recorded before any test touches the marker, so restore() deletes it only when it was
        // absent at the start.
        wasAccepted = ACCEPTED.exists();
        // Kept so the test can swap in its own workflow and restore() can put this one back.
        installWorkflow = TemplateInstallWorkflowLocator.workflow;
        upgradeStatus = AllWorkflowsStatus.getInstance().getWorkflowStatus(WorkflowType.PlatformUpgrade);
        browser = ConsoleServer.login();
    }

    @After
    public void restore() {
        // Restored even when a test fails midway, since the static field and the status singleton
        // outlive the test.
        TemplateInstallWorkflowLocator.workflow = installWorkflow;
        AllWorkflowsStatus.getInstance().setWorkflowStatus(WorkflowType.PlatformUpgrade, upgradeStatus);
        if (!wasAccepted) {
            ACCEPTED.delete();
        }
    }

    @Test
    public void loggedInUserIsSentFromTheLoginPageToTheFirstPage() throws Exception {
        // With the marker gone the licence page is the first page, so the redirect below must
        // point there.
        ACCEPTED.delete();
        browser.get(LOGIN_PAGE + "?beforePhase=webconsoleAction.redirectUserIfLoggedIn");
        assertEquals(302, browser.getStatus());
        // Location is absolute, so only its ending is compared.
        assertTrue(browser.getHeader("Location"), browser.getHeader("Location").endsWith("/webconsole" + LICENSE_PAGE));

        // Accepting through the licence page recreates the marker, which moves the first page off
        // the licence page, as the last assertion of this block checks.
        browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseAccepted");
        // Element 1 of the answer is read as the first page the action reports; the redirect that
        // follows must end with the same path.
        String firstPage = browser.post(LOGIN_PAGE, "component=webconsoleAction", "get=webconsoleAction.firstPage").get(1);
        browser.get(LOGIN_PAGE + "?beforePhase=webconsoleAction.redirectUserIfLoggedIn");
        assertEquals(302, browser.getStatus());
        // Splitting at /webconsole keeps the path inside the console; for example
        // .../webconsole/a/b.action gives /a/b.action, which must end firstPage.
        assertTrue(browser.getHeader("Location"), firstPage.endsWith(browser.getHeader("Location").split("/webconsole")[1]));
        assertTrue(firstPage, !firstPage.endsWith(LICENSE_PAGE));

        browser.post(LOGIN_PAGE, "component=identity", "action=logout");
        browser.get(LOGIN_PAGE + "?beforePhase=webconsoleAction.redirectUserIfLoggedIn");
        // After logout the phase leaves the login page alone, so it renders with 200 instead of
        // redirecting.
        assertEquals(200, browser.getStatus());
    }

    @Test
    public void formPostsAreTurnedAwayWhileAnInstallOrUpgradeRuns() throws Exception {
        browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseAccepted");
        // This anonymous workflow always reports an install in progress; restore() puts the real
        // one back.
        TemplateInstallWorkflowLocator.workflow = new TemplateInstallWorkflow() {
            public boolean isWorkflowInProgress() {
                return true;
            }
        };
        // A form post with the listener phase; after the refusal it asks which first page applies
        // during an install and whether the menu is disabled.
        List<String> answer = browser.post(GUARDED_PAGE, "beforePhase=webconsoleAction.beforeActionListener",
            "component=webconsoleAction", "get=webconsoleAction.firstPage,webconsoleAction.disableMenu");
        // The refusal comes back as a server error naming InstallationInProgressException.
        assertEquals(500, browser.getStatus());
        assertTrue(answer.toString(), answer.contains(
            "exception: com.jaltatia.vsp.webconsole.action.InstallationInProgressException: null"));
        assertTrue(answer.toString(), answer.contains("webconsoleAction.firstPage: /sysmaint/vsptemplatecomplete.action"));
        assertTrue(answer.toString(), answer.contains("webconsoleAction.disableMenu: true"));
        // the install's progress poller still gets through
        browser.post(GUARDED_PAGE, "beforePhase=webconsoleAction.beforeActionListener", "pollForm=pollForm");
        assertEquals(200, browser.getStatus());

        // With no install workflow, only the upgrade is in progress, so the refusal switches to
        // PlatformUpgradeInProgressException.
        TemplateInstallWorkflowLocator.workflow = null;
        AllWorkflowsStatus.getInstance().setWorkflowStatus(WorkflowType.PlatformUpgrade, WorkflowStatus.InProgress);
        answer = browser.post(GUARDED_PAGE, "beforePhase=webconsoleAction.beforeActionListener");
        assertTrue(answer.toString(), answer.contains(
            "exception: com.jaltatia.vsp.webconsole.action.PlatformUpgradeInProgressException: null"));
        // A GET with the same phase still renders during the upgrade; only the post is refused.
        browser.get(GUARDED_PAGE + "?beforePhase=webconsoleAction.beforeActionListener");
        assertEquals(200, browser.getStatus());
    }
}
