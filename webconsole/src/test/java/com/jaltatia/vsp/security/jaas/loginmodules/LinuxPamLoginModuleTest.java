package com.jaltatia.vsp.security.jaas.loginmodules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;

/**
 * A local user's login: the password checked over SSH to this machine's sshd, the roles taken
 * from the user's Linux groups (id -Gn) through authroles.properties.
 */
public class LinuxPamLoginModuleTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";

    @Test
    public void localUserGetsTheRoleOfItsGroup() throws Exception {
        ConsoleServer.Client browser = login("vspcraft", "VspCraft123");
        assertTrue(hasRole(browser, "advancedadministrator"));
        assertFalse(hasRole(browser, "administrator"));

        browser = login("vspadmin", "VspAdmin123");
        assertTrue(hasRole(browser, "administrator"));
        assertFalse(hasRole(browser, "advancedadministrator"));
    }

    @Test
    public void loginsLeaveNoSshSessionOpen() throws Exception {
        int sshd = sshdProcesses();
        for (int i = 1; i < 50; i++) {
            ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
            browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=vspadmin", "action=startAuthentication");
            browser.post(LOGIN_PAGE, "component=identity", "set.password=" + (i % 10 == 5 ? "wrong" : "VspAdmin123"),
                "action=login");
        }
        login("vspadmin", "VspAdmin123");
        // sessions of earlier tests may still be ending when the first count is taken
        assertTrue(sshdProcesses() <= sshd);
    }

    private static ConsoleServer.Client login(String user, String password) throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + user, "action=startAuthentication");
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + password, "action=login");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        return browser;
    }

    /**
     * @return the number of sshd processes (pgrep -c sshd) once it stays the same for a second: the
     *         sessions of logins just done take a moment to end
     */
    private static int sshdProcesses() throws Exception {
        int count = -1;
        for (int wait = 0; wait < 10; wait++) {
            Process pgrep = new ProcessBuilder("pgrep", "-c", "sshd").start();
            int now = Integer.parseInt(new BufferedReader(new InputStreamReader(pgrep.getInputStream())).readLine().trim());
            pgrep.waitFor();
            if (now == count) {
                break;
            }
            count = now;
            Thread.sleep(1000);
        }
        return count;
    }

    private static boolean hasRole(ConsoleServer.Client browser, String role) throws Exception {
        return browser.post(LOGIN_PAGE, "component=identity", "action=hasRole", "arg=" + role).contains("outcome: true");
    }
}
