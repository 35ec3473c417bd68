/*
 * Each test runs on the real EULA files. Setup notes whether the acceptance file exists and the
 * EULA's modification time, deletes the acceptance and clears the static eulaFileExist flag.
 * Teardown puts the time back and, only if an acceptance existed, makes a new one by posting
 * licenseAccepted. The tests show that an acceptance stores the EULA's modification time. They
 * also show that the two license checks compare against it and send the first page to the licence
 * page when the times differ.
 */
package com.jaltatia.vsp.security.license;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The platform EULA on a fresh install: refused until accepted on the licence page, and a
 * rejection logs the user out. Each test starts without an acceptance and leaves the acceptance as
 * it found it (given again through the licence page).
 */
public class EulaLicensePageManagerImplTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final String LICENSE_PAGE = "/vmmanager/platform-license.action";
    private static final File EULA = new File(EulaLicensePageManagerImpl.EULA_TEXT_FILENAME_WITH_FULL_PATH);
    private static final File ACCEPTED = new File(EulaLicensePageManagerImpl.EULA_ACCEPTED_FILENAME_WITH_FULL_PATH);

    /**
     * Tells whether an acceptance existed before the test, so teardown recreates it only in that
     * case.
     */
    private boolean wasAccepted;
    /**
     * Holds the EULA's modification time from before the test; it is restored because one test
     * moves it forward.
     */
    private long eulaModified;

    @Before
    public void freshInstall() {
        wasAccepted = ACCEPTED.exists();
        eulaModified = EULA.lastModified();
        // The result of delete is ignored: whether or not a file was there, no acceptance is left.
        ACCEPTED.delete();
        // what the start finds on a fresh install
        EulaLicensePageManagerImpl.eulaFileExist = false;
    }

    @After
    public void restoreAcceptance() throws Exception {
        // The time is restored before the acceptance is posted, so the new acceptance records the
        // original time and matches the EULA again.
        EULA.setLastModified(eulaModified);
        ACCEPTED.delete();
        if (wasAccepted) {
            new ConsoleServer.Client(ConsoleServer.start()).post(LICENSE_PAGE, "component=identity",
                "action=licensePageManager.licenseAccepted");
        }
    }

    @Test
    public void freshInstallIsRefusedUntilTheEulaIsAccepted() throws Exception {
        ConsoleServer.Client browser = login();
        List<String> answer = browser.post(LICENSE_PAGE, "component=identity",
            "action=licensePageManager.checkPlatformLicenseExist", "get=webconsoleAction.firstPage");
        // Refusal shows in two ways: firstPage points at the licence page, and the action ends in
        // EulaLicenseNotAcceptedException instead of an outcome.
        assertTrue(answer.toString(), answer.contains("webconsoleAction.firstPage: " + LICENSE_PAGE));
        assertTrue(answer.toString(), answer.contains(
            "exception: com.jaltatia.vsp.webconsole.action.EulaLicenseNotAcceptedException: null"));
        answer = browser.post(LICENSE_PAGE, "component=identity", "get=identity.licensePageManager.licenseText");
        // The licence text is looked for in the second answer line, where the requested property's
        // value begins.
        assertTrue(answer.toString(), answer.get(1).contains("<title>End User License Agreement</title>"));

        browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseAccepted");
        // The acceptance file holds the EULA's lastModified milliseconds as decimal text, which is
        // what the checks compare.
        assertEquals(String.valueOf(EULA.lastModified()), FileUtils.readFileToString(ACCEPTED));
        answer = browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.checkPlatformLicenseExist",
            "get=webconsoleAction.firstPage");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // Once accepted, firstPage no longer names the licence page.
        assertFalse(answer.toString(), answer.contains("webconsoleAction.firstPage: " + LICENSE_PAGE));
    }

    @Test
    public void rejectingTheEulaLogsOut() throws Exception {
        ConsoleServer.Client browser = login();
        List<String> answer = browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseRejected",
            "get=identity.loggedIn");
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: false"));
        // Rejecting writes no acceptance, so the file deleted in setup is still absent.
        assertFalse(ACCEPTED.exists());
        browser.post("/sysmaint/vspstatistics.action");
        // 302 from the guarded page confirms that the rejection ended the login.
        assertEquals(302, browser.getStatus());
    }

    @Test
    public void aChangedEulaIsRefusedUntilAcceptedAgain() throws Exception {
        ConsoleServer.Client browser = login();
        browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseAccepted");
        // Moving the EULA's time 2000 ms ahead makes it differ from the stored value, as a changed
        // EULA file would.
        EULA.setLastModified(eulaModified + 2000);
        // platformLicenseExist answers false as an outcome, where checkPlatformLicenseExist ends
        // in an exception.
        List<String> answer = browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.platformLicenseExist",
            "get=webconsoleAction.firstPage");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains("webconsoleAction.firstPage: " + LICENSE_PAGE));

        // Accepting again stores the new time, so the check passes once more.
        browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.licenseAccepted");
        answer = browser.post(LICENSE_PAGE, "component=identity", "action=licensePageManager.platformLicenseExist");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
    }
}
