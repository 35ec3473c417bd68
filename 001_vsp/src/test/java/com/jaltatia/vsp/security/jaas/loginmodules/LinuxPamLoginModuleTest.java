package com.jaltatia.vsp.security.jaas.loginmodules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.util.List;

import org.junit.Test;

/**
 * A local user's login (A3): the password checked over SSH to this machine's sshd, the roles taken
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

    private static ConsoleServer.Client login(String user, String password) throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + user, "action=startAuthentication");
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + password, "action=login");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        return browser;
    }

    private static boolean hasRole(ConsoleServer.Client browser, String role) throws Exception {
        return browser.post(LOGIN_PAGE, "component=identity", "action=hasRole", "arg=" + role).contains("outcome: true");
    }
}
