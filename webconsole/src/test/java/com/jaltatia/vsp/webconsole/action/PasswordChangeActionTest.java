/*
 * Exercises the console's password changes against the real system account of a test user. It
 * covers a change while logged in, the field and old-password checks, the rules text chosen by a
 * flag file, and the expired-password flow before login. The login helper logs in with two posts:
 * startAuthentication, then login. The run helper calls system commands with optional stdin and
 * requires exit status 0. After every test chpasswd sets the known password back, so a test may
 * leave it changed or expired; the tests therefore need the rights to run chpasswd and chage.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.util.PamUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Changing the test user vspcraft's own password (logged in) and its expired password before
 * login: the real passwd of this machine, run as the user; the password is set back with
 * chpasswd after each test.
 */
public class PasswordChangeActionTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final String PASSWORD_PAGE = "/useradmin/vsp-password-change.action";
    private static final String EXPIRED_PASSWORD_PAGE = "/vmmanager/password-change.action";
    private static final String USER = "vspcraft";
    private static final String PASSWORD = "VspCraft123";
    private static final String NEW_PASSWORD = "Qz7!tPx-Kr4w";
    /**
     * Whether this flag file exists decides which password rules the page shows; the test records
     * its state and puts it back.
     */
    private static final File ADVANCED_PASSWORDS = new File("/vspdata/security/enabledAdvancedPasswords.flag");

    @After
    public void restorePassword() throws Exception {
        // chpasswd reads "user:password" lines from stdin; as an @After step it also runs after a
        // failed test, so the next test starts with the known password.
        run(USER + ":" + PASSWORD + "\n", "chpasswd");
    }

    @Test
    public void ownPasswordIsChangedWhileLoggedIn() throws Exception {
        ConsoleServer.Client browser = login(PASSWORD);
        List<String> answer = browser.post(PASSWORD_PAGE, "component=passChangeAction", "set.oldPassword=" + PASSWORD,
            "set.newPassword=" + NEW_PASSWORD, "set.confirmNewPassword=" + NEW_PASSWORD, "action=changePassword");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains("message: INFO Password Change Succeeded for: " + USER));
        // PamUtils checks the new password against the system itself, beyond the outcome the page
        // reports.
        assertTrue(PamUtils.validatePassword(USER, NEW_PASSWORD, false));
    }

    @Test
    public void entriesAreCheckedAndTheOldPasswordGuardsTheChange() throws Exception {
        ConsoleServer.Client browser = login(PASSWORD);
        List<String> answer = browser.post(PASSWORD_PAGE, "component=passChangeAction", "set.oldPassword=" + PASSWORD,
            "set.newPassword=", "set.confirmNewPassword=" + NEW_PASSWORD, "action=changePassword");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains("message: ERROR New Password is required."));
        assertTrue(answer.toString(), answer.contains("message: ERROR New Password and Confirm Password do not match."));

        answer = browser.post(PASSWORD_PAGE, "component=passChangeAction", "set.oldPassword=wrong",
            "set.newPassword=" + NEW_PASSWORD, "set.confirmNewPassword=" + NEW_PASSWORD, "action=changePassword");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains(
            "message: ERROR Password change failed for user: " + USER + ".  Please click the Password Rules button to view the rules."));
        // After the refused change, the account still accepts the original password.
        assertTrue(PamUtils.validatePassword(USER, PASSWORD, false));

        // The flag's state is remembered before it is deleted, so the machine's setting can be
        // restored after the two reads.
        boolean advanced = ADVANCED_PASSWORDS.exists();
        ADVANCED_PASSWORDS.delete();
        answer = browser.post(PASSWORD_PAGE, "component=passChangeAction", "get=passChangeAction.passwdRules");
        // answer.get(1) is expected to hold the requested passwdRules value; with the flag absent
        // the shorter length rule is shown.
        assertTrue(answer.toString(), answer.get(1).contains("Password must be at least 8 characters long."));
        ADVANCED_PASSWORDS.createNewFile();
        answer = browser.post(PASSWORD_PAGE, "component=passChangeAction", "get=passChangeAction.passwdRules");
        // The flag is removed again only if it was absent at the start; this happens before the
        // assertion, so a failing check still leaves the machine as it was.
        if (!advanced) {
            ADVANCED_PASSWORDS.delete();
        }
        assertTrue(answer.toString(), answer.get(1).contains("Password length should be at least fifteen characters."));
    }

    @Test
    public void expiredPasswordIsChangedBeforeLogin() throws Exception {
        // chage -d 0 sets the last password change to day zero, which forces the user to change
        // the password at the next login.
        run(null, "chage", "-d", "0", USER);
        // A fresh client is used instead of login(), because login() asserts a successful login.
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + USER, "action=startAuthentication");
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + PASSWORD, "action=login");
        assertTrue(answer.toString(), answer.contains("outcome: login_failed_password_expired"));
        // The identity component then reports that the page should redirect to the
        // expired-password page.
        answer = browser.post(LOGIN_PAGE, "component=identity", "get=identity.passwdExpiredRedirect");
        assertTrue(answer.toString(), answer.contains("identity.passwdExpiredRedirect: true"));

        // The standalone change page takes the user name as a field because the session is not
        // logged in; a wrong old password is refused first.
        answer = browser.post(EXPIRED_PASSWORD_PAGE, "component=passChangeStandaloneAction", "set.userName=" + USER,
            "set.oldPassword=wrong", "set.newPassword=" + NEW_PASSWORD, "set.confirmNewPassword=" + NEW_PASSWORD,
            "action=changePassword");
        assertTrue(answer.toString(), answer.contains("message: ERROR Old Password value is incorrect."));
        answer = browser.post(EXPIRED_PASSWORD_PAGE, "component=passChangeStandaloneAction", "set.userName=" + USER,
            "set.oldPassword=" + PASSWORD, "set.newPassword=" + NEW_PASSWORD, "set.confirmNewPassword=" + NEW_PASSWORD,
            "action=changePassword");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // Once the change succeeds, the same session no longer asks for the redirect.
        answer = browser.post(LOGIN_PAGE, "component=identity", "get=identity.passwdExpiredRedirect");
        assertTrue(answer.toString(), answer.contains("identity.passwdExpiredRedirect: false"));

        // the new password logs in, in the same session
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + USER, "action=startAuthentication");
        answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + NEW_PASSWORD, "action=login");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
    }

    /**
     * @return a browser logged in as the user with the password
     */
    private static ConsoleServer.Client login(String password) throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + USER, "action=startAuthentication");
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + password, "action=login");
        // The test fails here if the password does not log in, so callers only ever receive a
        // logged-in client.
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        return browser;
    }

    /**
     * Runs a command of this machine (as root, like stubs/install) with the input on its stdin.
     */
    private static void run(String input, String... command) throws Exception {
        // Error output is merged into standard output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        OutputStream stdin = process.getOutputStream();
        if (input != null) {
            stdin.write(input.getBytes("UTF-8"));
        }
        // stdin is closed even without input, so commands that read it, such as chpasswd, reach
        // end of input instead of waiting.
        stdin.close();
        // A non-zero exit status fails the calling test.
        assertEquals(0, process.waitFor());
    }
}
