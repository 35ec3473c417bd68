/*
 * Drives the identity component through ConsoleServer.Client posts. Each post names the component,
 * sets properties with set., runs an action and asks for properties with get=. The returned lines
 * carry 'outcome:', 'message:' and 'name: value' entries that the assertions match as whole lines.
 * A guarded page then shows whether the session is logged in: 200 when it is, 302 when it is not.
 */
package com.jaltatia.vsp.security.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.util.List;

import org.junit.Test;

/**
 * Logging in and out through the login page, as the test user stubs/install makes:
 * the user name first (the page asks whether to challenge), then the password (PAM over SSH).
 */
public class PamIdentityTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final String GUARDED_PAGE = "/sysmaint/vspstatistics.action";

    @Test
    public void loginSucceedsWithThePasswordOnly() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=vspadmin", "action=startAuthentication");
        // The wrong password goes through the same two posts as a real login, so only the password
        // differs from the successful try below.
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=wrong", "action=login",
            "get=identity.loggedIn");
        // A refused login has a null outcome rather than a named one, and the reason comes back as
        // an ERROR message.
        assertTrue(answer.toString(), answer.contains("outcome: null"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Login failed. Please try again."));
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: false"));

        // startAuthentication is posted again before the second password, so each attempt starts
        // with the user name.
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=vspadmin", "action=startAuthentication");
        answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=VspAdmin123", "action=login",
            "get=identity.loggedIn,identity.username");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: true"));
        assertTrue(answer.toString(), answer.contains("identity.username: vspadmin"));
        // This is posted on the same client, so it runs in the session the login just made.
        browser.post(GUARDED_PAGE);
        assertEquals(200, browser.getStatus());
    }

    @Test
    public void logoutTurnsTheSessionAwayFromGuardedPages() throws Exception {
        // ConsoleServer.login() hands back a client whose session is already logged in.
        ConsoleServer.Client browser = ConsoleServer.login();

        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "action=logout", "get=identity.loggedIn");
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: false"));
        browser.post(GUARDED_PAGE);
        // 302 is what a session without a login gets from a guarded page, here after logout.
        assertEquals(302, browser.getStatus());
    }
}
