package com.jaltatia.vsp.webconsole.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.bean.UserDisplay;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

/**
 * The LDAP groups reconciled when the console starts, on the Xen host's directory
 * (ldaps://dom0.vsp, stubs/install).
 */
public class LdapManagerTest {

    @Test
    public void startLoadsTheGroupIdsAndMakesAdminAndCustMembersOfTheirPrimaryGroups() throws Exception {
        // Every test calls start, so each one can run alone; the static id fields are read only
        // after it.
        ConsoleServer.start();
        assertEquals("501", LdapManager.VSP_SUSERS_GROUP_ID);
        assertEquals("100", LdapManager.VSP_USERS_GROUP_ID);
        assertEquals("502", LdapManager.VSP_CRAFT_GROUP_ID);
        assertEquals("503", LdapManager.VSP_ADMIN_GROUP_ID);
        assertEquals("504", LdapManager.VSP_PROF18_GROUP_ID);
        assertEquals("505", LdapManager.VSP_PROF19_GROUP_ID);
        assertEquals("506", LdapManager.VSP_SECURITYADMIN_GROUP_ID);
        assertTrue(members("susers").contains("admin"));
        assertTrue(members("users").contains("cust"));
    }

    @Test
    public void reconcilingAddsOnlyMissingMemberships() throws Exception {
        ConsoleServer.start();
        // Removing both memberships first gives the call below something to add for each user.
        modify("susers", DirContext.REMOVE_ATTRIBUTE, "admin");
        modify("users", DirContext.REMOVE_ATTRIBUTE, "cust");
        try {
            // True once both missing memberships are added again.
            assertTrue(LdapManager.assignSusersAndUsersAlsoAsSecondaryGroupsToAdminAndCust());
            assertTrue(members("susers").contains("admin"));
            assertTrue(members("users").contains("cust"));
            // both are members already: the directory refuses the second value
            assertFalse(LdapManager.assignSusersAndUsersAlsoAsSecondaryGroupsToAdminAndCust());
        } finally {
            // Restores only what is missing, since adding a value already present is refused, as
            // the second call above shows.
            if (!members("susers").contains("admin")) {
                modify("susers", DirContext.ADD_ATTRIBUTE, "admin");
            }
            if (!members("users").contains("cust")) {
                modify("users", DirContext.ADD_ATTRIBUTE, "cust");
            }
        }
    }

    /** The user management list carries each user's stored password, which the directory returns as bytes. */
    @Test
    public void userListCarriesTheStoredPasswords() throws Exception {
        ConsoleServer.start();
        String passwords = "";
        for (UserDisplay user : LdapManager.getAllUsers()) {
            // Each entry ends with a space, so contains matches the whole 'uid:password' and not
            // the start of a longer password.
            passwords += user.getUid() + ":" + user.getUserPwd() + " ";
        }
        assertTrue(passwords, passwords.contains("admin:Admin123 "));
    }

    private static String members(String group) throws Exception {
        DirContext directory = directory();
        try {
            // Only memberUid is requested. String.valueOf turns a missing attribute into "null";
            // otherwise it gives the attribute's text, which callers search by substring.
            Attribute members = directory.getAttributes("cn=" + group, new String[] { "memberUid" }).get("memberUid");
            return String.valueOf(members);
        } finally {
            directory.close();
        }
    }

    private static void modify(String group, int operation, String member) throws Exception {
        DirContext directory = directory();
        try {
            // A single item on memberUid: REMOVE_ATTRIBUTE with a value removes just that value,
            // and ADD_ATTRIBUTE adds it.
            directory.modifyAttributes("cn=" + group, new ModificationItem[] {
                new ModificationItem(operation, new BasicAttribute("memberUid", member)) });
        } finally {
            directory.close();
        }
    }

    /** The group context, bound as the Xen host's LDAP manager. */
    private static DirContext directory() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // With the group branch as the URL's path, names like cn=susers resolve relative to
        // ou=Group.
        env.put(Context.PROVIDER_URL, "ldaps://dom0.vsp/ou=Group,dc=vsp");
        env.put(Context.SECURITY_PRINCIPAL, "cn=Manager,dc=vsp");
        env.put(Context.SECURITY_CREDENTIALS,
            new String(Files.readAllBytes(Paths.get("/var/lib/vsp-stubs/dom0/etc/ldap.secret"))));
        return new InitialDirContext(env);
    }
}
