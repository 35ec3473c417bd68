/*
 * Each test switches the enterprise directory on by writing the config file before it runs.
 * Afterwards it puts back the file's earlier bytes, or deletes the file if there was none. Logins
 * take the two posts of the login page, and roles are checked with a hasRole action on the same
 * session. The two role filters in the config decide the role: one gives administrator and the
 * other advancedadministrator. A user matching neither is refused.
 */
package com.jaltatia.vsp.security.jaas.loginmodules;

import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An enterprise LDAP user's login against the enterprise directory stubs/install starts
 * (ldap://localhost:10389, dc=corp,dc=example): the user is found by uid, bound with its password,
 * and its role comes from the role filters on its own entry.
 */
public class EnterpriseLdapLoginModuleTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final File CONFIG = new File(TemplateConfig.ENTERPRISE_LDAP_CONFIG_FILE);

    /**
     * Holds the config file's bytes from before the test, or null when the file did not exist;
     * restoreConfig deletes on null instead of rewriting.
     */
    private byte[] config;

    @Before
    public void pointAtEnterpriseDirectory() throws Exception {
        config = CONFIG.exists() ? FileUtils.readFileToByteArray(CONFIG) : null;
        // The old bytes are saved before this write, so the earlier file can always be put back.
        writeConfig("ON");
    }

    @After
    public void restoreConfig() throws Exception {
        if (config == null) {
            CONFIG.delete();
        } else {
            FileUtils.writeByteArrayToFile(CONFIG, config);
        }
    }

    @Test
    public void directoryUserLogsInWithTheRoleOfItsEntry() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        List<String> answer = login(browser, "entcraft", "EntCraft123");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        assertTrue(answer.toString(), answer.contains("identity.enterpriseLdapUser: true"));
        // The role check runs on the same client, so it sees the session the login just made.
        answer = browser.post(LOGIN_PAGE, "component=identity", "action=hasRole", "arg=advancedadministrator");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
    }

    @Test
    public void noRoleWrongPasswordOrDisabledDirectoryRefuseTheLogin() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        assertTrue(login(browser, "entadmin", "EntAdmin123").contains("outcome: loggedIn"));
        assertTrue(browser.post(LOGIN_PAGE, "component=identity", "action=hasRole", "arg=administrator")
            .contains("outcome: true"));

        // This user's entry matches neither role filter, so a correct password still gives a null
        // outcome.
        assertTrue(login(browser, "entguest", "EntGuest123").contains("outcome: null"));
        // A known user with a password that belongs to another test user: the bind fails and the
        // outcome is null.
        assertTrue(login(browser, "entadmin", "EntCraft123").contains("outcome: null"));
        // The test expects the OFF switch to count on the very next login on the running server,
        // with no restart in between.
        writeConfig("OFF");
        assertTrue(login(browser, "entadmin", "EntAdmin123").contains("outcome: null"));
    }

    /**
     * Runs both login posts and returns the second answer, which includes enterpriseLdapUser so
     * callers can tell a directory login from a local one.
     */
    private static List<String> login(ConsoleServer.Client browser, String user, String password) throws Exception {
        browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + user, "action=startAuthentication");
        return browser.post(LOGIN_PAGE, "component=identity", "set.password=" + password, "action=login",
            "get=identity.enterpriseLdapUser");
    }

    /**
     * Writes enterpriseLdap.cnf as the enterprise LDAP page saves it, for the directory on or off.
     */
    private static void writeConfig(String onOff) throws Exception {
        // Properties take string values, so the ON/OFF switch and the port go in as text;
        // storeToXML writes the XML properties format.
        Properties properties = new Properties();
        properties.put("entLDAPONOFF", onOff);
        properties.put("tlsONOFF", "OFF");
        properties.put("providerURL", "localhost");
        properties.put("port", "10389");
        properties.put("baseDN", "ou=People,dc=corp,dc=example");
        properties.put("userName", "cn=admin,dc=corp,dc=example");
        properties.put("userPassword", "EntLdap123");
        properties.put("userAttribute", "uid");
        properties.put("differentGroupSearchBaseOnOff", "false");
        // This filter gives the administrator role, and the next one gives advancedadministrator,
        // as the hasRole assertions for the two users show.
        properties.put("adminAttrs", "(employeeType=vsp-admin)");
        properties.put("adAdminAttrs", "(employeeType=vsp-craft)");
        OutputStream out = new FileOutputStream(CONFIG);
        // The stream is closed in finally so that a failed write does not leave the file open when
        // the next test rewrites it.
        try {
            properties.storeToXML(out, null);
        } finally {
            out.close();
        }
    }
}
