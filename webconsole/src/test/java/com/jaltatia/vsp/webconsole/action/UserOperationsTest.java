/*
 * Checks the user management pages against the host's LDAP directory. The first test lists, adds,
 * edits and deletes h1tester, confirming each step through LdapManager, and the second sends forms
 * the rules reject. The third changes the manager password, checks the secret file and the
 * directory, tries two bad passwords and sets the old one back. restore runs after each test,
 * deleting h1tester if it still exists and writing back the saved manager password if the secret
 * file differs from it.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.bean.UserDisplay;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.util.LdapManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The local users and the LDAP manager password through the user management pages, on
 * the Xen host's directory (ldaps://dom0.vsp, stubs/install) and the passwd stand-in.
 */
public class UserOperationsTest {

    private static final String USERS_PAGE = "/useradmin/vsp-user-management.action";
    private static final String ADD_PAGE = "/useradmin/vsp-add-user.action";
    private static final String MANAGER_PAGE = "/useradmin/ldap-mgr-passwd-change.action";
    private static final String USER = "h1tester";
    /**
     * File holding the manager password as its whole content; the assertions compare the entire
     * file with the password set.
     */
    private static final File LDAP_SECRET = new File("/var/lib/vsp-stubs/dom0/etc/ldap.secret");

    /**
     * Saved only by the manager password test. JUnit builds a new instance per test, so in the
     * other tests it stays null and restore leaves the password alone.
     */
    private String managerPassword;

    @After
    public void restore() throws Exception {
        if (LdapManager.loadUser(USER) != null) {
            List<UserDisplay> users = new ArrayList<UserDisplay>();
            users.add(new UserDisplay(USER, null));
            LdapManager.deleteUsers(users);
        }
        // The password is reset only when the file no longer holds the saved value, for example
        // when an assertion failed between the change to Manager987 and the change back.
        if (managerPassword != null && !managerPassword.equals(new String(Files.readAllBytes(LDAP_SECRET.toPath())))) {
            LdapManager.changeManagerPassword(managerPassword);
        }
    }

    @Test
    public void localUsersAreListedAddedEditedAndDeleted() throws Exception {
        ConsoleServer.Client browser = login();
        List<String> answer = browser.post(USERS_PAGE, "component=userOperations", "action=loadUserListPage",
            "get=userOperations.userDisplayList[0].uid,userOperations.userDisplayList[1].userRoleMsg");
        // Index 0 is the existing user cust and index 1 an Advanced Administrator, so the added
        // user is expected at index 2.
        assertTrue(answer.toString(), answer.contains("userOperations.userDisplayList[0].uid: cust"));
        assertTrue(answer.toString(), answer.contains("userOperations.userDisplayList[1].userRoleMsg: Advanced Administrator"));
        String cid = ConsoleServer.value(answer, "cid");

        browser.post(ADD_PAGE, "cid=" + cid, "component=userOperations", "action=loadAddUserPage");
        answer = browser.post(ADD_PAGE, "cid=" + cid, "component=userOperations", "set.user.uid=" + USER,
            "set.user.userPwd=Tester123", "set.confirmPwd=Tester123", "set.user.userRole=user_role_administrator",
            "action=addUser", "get=userOperations.userDisplayList[2].uid");
        assertTrue(answer.toString(), answer.contains("message: INFO User has added successfully : " + USER));
        assertTrue(answer.toString(), answer.contains("userOperations.userDisplayList[2].uid: " + USER));
        // The form role user_role_administrator is stored in the directory as ADMIN_GROUP_DESC.
        assertEquals(LdapManager.ADMIN_GROUP_DESC, LdapManager.loadUser(USER).getUserRole());

        // Selecting row 2, the added user, and posting editUser loads it into the form that
        // saveUser changes next. Both the password and the role change, so two INFO messages come
        // back.
        browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "set.userDisplayList[2].selected=true",
            "action=editUser");
        answer = browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "set.user.userPwd=Tester456",
            "set.confirmPwd=Tester456", "set.user.userRole=user_role_advanced_administrator", "action=saveUser");
        assertTrue(answer.toString(), answer.contains("message: INFO Password Change Succeeded for: " + USER));
        assertTrue(answer.toString(), answer.contains("message: INFO Role changed successfully for user " + USER));
        assertEquals(LdapManager.ADV_ADMIN_GROUP_DESC, LdapManager.loadUser(USER).getUserRole());

        answer = browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations",
            "set.userDisplayList[2].selected=true", "action=deleteUsers");
        assertTrue(answer.toString(), answer.contains("message: INFO User(s) deletion successful : " + USER));
        assertNull(LdapManager.loadUser(USER));
    }

    @Test
    public void userFormsRefuseWhatTheRulesForbid() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(USERS_PAGE, "component=userOperations",
            "action=loadUserListPage"), "cid");
        // Each case lists uid, password, confirmation and expected message. All cases run in order
        // in one conversation, each after reloading the add page.
        String[][] cases = {
            { "", "Tester123", "Tester123", "message: ERROR User name and password are mandatory fields" },
            { USER, "Tester123", "Tester999", "message: ERROR User password does not match with confirm password" },
            { "admin", "Tester123", "Tester123", "message: ERROR User admin already exists." },
            // the passwd stand-in refuses a password shorter than 6: the new entry is taken back
            { USER, "abc", "abc",
                "message: ERROR User " + USER + " addition failed. Please click the Password Rules button to view the rules." } };
        for (String[] c : cases) {
            browser.post(ADD_PAGE, "cid=" + cid, "component=userOperations", "action=loadAddUserPage");
            List<String> answer = browser.post(ADD_PAGE, "cid=" + cid, "component=userOperations", "set.user.uid=" + c[0],
                "set.user.userPwd=" + c[1], "set.confirmPwd=" + c[2], "set.user.userRole=user_role_administrator",
                "action=addUser");
            assertTrue(answer.toString(), answer.contains("outcome: false") && answer.contains(c[3]));
        }
        // The refused short password must leave no h1tester entry behind.
        assertNull(LdapManager.loadUser(USER));

        List<String> answer = browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "action=editUser");
        assertTrue(answer.toString(), answer.contains("message: ERROR No user selected to edit"));
        answer = browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "action=deleteUsers");
        assertTrue(answer.toString(), answer.contains("message: ERROR No user selected for deletion"));
        browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "set.userDisplayList[0].selected=true",
            "action=editUser");
        // Empty password fields with no role given leave the selected user cust unchanged, which
        // saveUser reports as an error.
        answer = browser.post(USERS_PAGE, "cid=" + cid, "component=userOperations", "set.user.userPwd=",
            "set.confirmPwd=", "action=saveUser");
        assertTrue(answer.toString(), answer.contains("message: ERROR No change to the user cust has been made."));
    }

    @Test
    public void managerPasswordChangesOnTheXenHostAndItsDirectory() throws Exception {
        // The current password is read before any change, so both the last step and restore can
        // set it back.
        managerPassword = new String(Files.readAllBytes(LDAP_SECRET.toPath()));
        ConsoleServer.Client browser = login();
        List<String> answer = browser.post(MANAGER_PAGE, "component=userOperations", "set.managerPassword=Manager987",
            "set.confirmManagerPassword=Manager987", "action=changeManagerPassword");
        assertTrue(answer.toString(), answer.contains("message: INFO Password changed successfully"));
        assertEquals("Manager987", new String(Files.readAllBytes(LDAP_SECRET.toPath())));
        // the restarted directory takes the new password
        assertEquals(LdapManager.ADV_ADMIN_GROUP_DESC, LdapManager.loadUser("admin").getUserRole());

        // Each later post carries the cid from the previous answer.
        answer = browser.post(MANAGER_PAGE, "cid=" + ConsoleServer.value(answer, "cid"), "component=userOperations",
            "set.managerPassword=Manager987", "set.confirmManagerPassword=Manager654", "action=changeManagerPassword");
        assertTrue(answer.toString(), answer.contains("message: ERROR New Password and Confirm Password do not match."));
        answer = browser.post(MANAGER_PAGE, "cid=" + ConsoleServer.value(answer, "cid"), "component=userOperations",
            "set.managerPassword=abc", "set.confirmManagerPassword=abc", "action=changeManagerPassword");
        assertTrue(answer.toString(), answer.contains("message: ERROR Minimum password length is at least six characters."));

        // Setting the saved password through the page itself is the last check. restore then finds
        // the file matching and changes nothing.
        answer = browser.post(MANAGER_PAGE, "cid=" + ConsoleServer.value(answer, "cid"), "component=userOperations",
            "set.managerPassword=" + managerPassword, "set.confirmManagerPassword=" + managerPassword,
            "action=changeManagerPassword");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals(managerPassword, new String(Files.readAllBytes(LDAP_SECRET.toPath())));
    }
}
