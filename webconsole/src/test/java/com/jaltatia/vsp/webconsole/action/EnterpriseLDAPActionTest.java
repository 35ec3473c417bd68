/*
 * Drives the enterprise LDAP page: a load call gives the conversation id, cid, settings builds the
 * full form for each save or connection test, and read loads the saved settings back from the XML
 * properties file. keepTheSettings and restore put that file back as it was, or delete it when
 * there was none, so each test can save freely. Connection tests reach the LDAP server on
 * localhost, at port 10389 in the clear and 10636 with TLS. The certificate test checks both the
 * copied certificate file and the JKS trust store the console uses, under the alias
 * enterpriseldap.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The enterprise LDAP settings and its CA certificate through their page, against the
 * enterprise LDAP server stubs/install starts (ldap://localhost:10389, ldaps://localhost:10636).
 */
public class EnterpriseLDAPActionTest {

    private static final String PAGE = "/useradmin/enterprise-ldap.action";
    /**
     * Written as an XML properties file; read loads it with loadFromXML.
     */
    private static final File SETTINGS = new File("/vspdata/certs/enterpriseLdap.cnf");
    private static final File CERTIFICATE = new File("/vspdata/certs/enterpriseLdap.crt");
    /**
     * The CA certificate of the test LDAP server, posted as the upload.
     */
    private static final File CA = new File("/var/lib/vsp-stubs/entldap/ca.crt");

    /**
     * Copy of the settings taken before the test; it does not exist when there were no settings.
     */
    private File saved;

    @Before
    public void keepTheSettings() throws Exception {
        saved = File.createTempFile("enterpriseLdap", ".cnf");
        // Only the unique name is wanted: the empty file is deleted so that its existence
        // afterwards means settings were copied, which restore relies on.
        saved.delete();
        if (SETTINGS.exists()) {
            Files.copy(SETTINGS.toPath(), saved.toPath());
        }
    }

    @After
    public void restore() throws Exception {
        if (saved.exists()) {
            Files.move(saved.toPath(), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            SETTINGS.delete();
        }
    }

    @Test
    public void settingsAreSavedTestedAndTurnedOff() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=enterpriseLDAP", "action=load"), "cid");
        // Plain LDAP on 10389, bind DN cn=admin and base DN ou=People. The save stores the switch
        // as ON and keeps the fixed fields, such as providerURL and the craft filter.
        List<String> answer = browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example",
            "EntLdap123", "ou=People,dc=corp,dc=example", "action=saveEnterpriseLDAPConfig"));
        assertTrue(answer.toString(), answer.contains("message: INFO Configuration for Enterprise LDAP has been saved "
            + "successfully, To test your configuration works correctly click on the Test Connection"));
        Properties saved = read(SETTINGS);
        assertEquals("ON", saved.getProperty("entLDAPONOFF"));
        assertEquals("localhost", saved.getProperty("providerURL"));
        assertEquals("(employeeType=vsp-craft)", saved.getProperty("adAdminAttrs"));
        // Only cid is sent, with no form, so the test connection runs on the settings just saved
        // in this conversation.
        answer = browser.post(PAGE, "cid=" + cid, "component=enterpriseLDAP", "action=testEntLdapConnection");
        assertTrue(answer.toString(), answer.contains("message: INFO Test Connection successful."));

        // with TLS, through the certificate the console's JVM trusts
        browser.post(PAGE, settings(cid, "true", "10636", "cn=admin,dc=corp,dc=example", "EntLdap123",
            "ou=People,dc=corp,dc=example", "action=saveEnterpriseLDAPConfig"));
        // Saving with tlsEnabled=true and port 10636 stores tlsONOFF as ON.
        assertEquals("ON", read(SETTINGS).getProperty("tlsONOFF"));
        answer = browser.post(PAGE, "cid=" + cid, "component=enterpriseLDAP", "action=testEntLdapConnection");
        assertTrue(answer.toString(), answer.contains("message: INFO Test Connection successful."));

        // Only the switch is posted; the other settings stay in the file, so providerURL is still
        // localhost while entLDAPONOFF is OFF.
        answer = browser.post(PAGE, "cid=" + cid, "component=enterpriseLDAP",
            "set.ldapConfiguration.enterpriseLDAPEnabled=false", "action=saveEnterpriseLDAPConfig");
        assertTrue(answer.toString(), answer.contains("message: INFO Enterprise LDAP has been turned off successfully."));
        assertEquals("OFF", read(SETTINGS).getProperty("entLDAPONOFF"));
        assertEquals("localhost", read(SETTINGS).getProperty("providerURL"));
    }

    @Test
    public void turningOffTakesTheSettingsOutOfTheTemplateEnvironment() throws Exception {
        // an installed template whose environment gets the settings
        File env = new File("/template-env/ovf-env.txt");
        // installSample returns the ISO it replaced; the finally block hands that ISO back, so the
        // sample template is removed even when an assertion fails.
        byte[] oldIso = TemplateFixture.installSample("templateConfigVersion=1\ntemplateGuests=guest1\n");
        try {
            ConsoleServer.Client browser = login();
            String cid = ConsoleServer.value(browser.post(PAGE, "component=enterpriseLDAP", "action=load"), "cid");
            // An extra currentLdapSearchScope setting goes after the fixed form. After the save,
            // the template environment holds ent_ldap_ lines, among them the provider URL built
            // from host and port.
            browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example", "EntLdap123",
                "ou=People,dc=corp,dc=example", "set.ldapConfiguration.currentLdapSearchScope=2",
                "action=saveEnterpriseLDAPConfig"));
            assertTrue(FileUtils.readFileToString(env, "UTF-8").contains("ent_ldap_providerURL=ldap://localhost:10389\n"));

            List<String> answer = browser.post(PAGE, "cid=" + cid, "component=enterpriseLDAP",
                "set.ldapConfiguration.enterpriseLDAPEnabled=false", "action=saveEnterpriseLDAPConfig");
            assertTrue(answer.toString(), answer.contains("message: INFO Enterprise LDAP has been turned off successfully."));
            assertEquals("OFF", read(SETTINGS).getProperty("entLDAPONOFF"));
            String after = FileUtils.readFileToString(env, "UTF-8");
            // Turning LDAP off removes every line with the ent_ldap_ prefix.
            assertFalse(after, after.contains("ent_ldap_"));
        } finally {
            TemplateFixture.removeSample(oldIso);
        }
    }

    @Test
    public void settingsAreCheckedBeforeTheyAreSavedAndAgainstTheServer() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=enterpriseLDAP", "action=load"), "cid");
        // Five faults in one form: port 70000, above 65535; a bind DN of just admin; an empty
        // password; a provider address containing spaces and a mark; and an admin filter without
        // parentheses. All are reported together, and outcome is false.
        List<String> answer = browser.post(PAGE, settings(cid, "false", "70000", "admin", "",
            "ou=People,dc=corp,dc=example", "set.ldapConfiguration.providerURL=not a host!",
            "set.ldapConfiguration.adminAttrs=vsp-admin", "action=saveEnterpriseLDAPConfig"));
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains("message: ERROR User password is missing"));
        assertTrue(answer.toString(), answer.contains("message: ERROR LDAP Server address is not valid"));
        assertTrue(answer.toString(), answer.contains("message: ERROR LDAP port must be assigned an integer value. "
            + "It cannot be negative or greater than 65535."));
        assertTrue(answer.toString(), answer.contains("message: ERROR User DN is not in valid format"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Administrator filter is not valid."));
        // The refused port must not reach the settings file, whether or not a file already exists.
        assertFalse(SETTINGS.exists() && "70000".equals(read(SETTINGS).getProperty("port")));

        browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example", "EntLdap123",
            "ou=People,dc=corp,dc=example", "action=saveEnterpriseLDAPConfig"));
        // saving the same settings again changes nothing
        answer = browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example", "EntLdap123",
            "ou=People,dc=corp,dc=example", "action=saveEnterpriseLDAPConfig"));
        // An unchanged save still answers outcome true rather than being treated as a failure.
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // The test connection uses the posted form, not the saved file: a wrong password gives a
        // connection failure, and a base DN the server does not hold gives a base DN error.
        answer = browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example", "wrong",
            "ou=People,dc=corp,dc=example", "action=testEntLdapConnection"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Connection to Enterprise LDAP Server failed."));
        answer = browser.post(PAGE, settings(cid, "false", "10389", "cn=admin,dc=corp,dc=example", "EntLdap123",
            "ou=Nobody,dc=corp,dc=example", "action=testEntLdapConnection"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Base DN is not valid."));
    }

    @Test
    public void caCertificateUploadInstallsItForTheConsole() throws Exception {
        // Remembers whether a certificate was already installed, so finally deletes the file only
        // when this test put it there.
        boolean installed = CERTIFICATE.exists();
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=enterpriseLDAP", "action=load"), "cid");
        try {
            // The file goes through the certificate upload listener, then save installs it: it is
            // copied byte for byte and added to the console's trust store.
            List<String> answer = browser.postFile(PAGE, CA, "cid=" + cid, "component=enterpriseLDAP",
                "upload=richCertificateUploadListener", "action=save");
            assertTrue(answer.toString(),
                answer.contains("message: INFO The Enterprise LDAP certificate has been replaced successfully."));
            assertArrayEquals(Files.readAllBytes(CA.toPath()), Files.readAllBytes(CERTIFICATE.toPath()));
            KeyStore trusted = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream("/opt/jaltatia/vsp/tomcat/conf/cacerts.jks");
            // A null password loads the JKS store without checking its integrity.
            trusted.load(in, null);
            in.close();
            // Certificate equality compares the encoded form, so the stored entry must be exactly
            // the uploaded certificate.
            assertEquals(trusted.getCertificate("enterpriseldap"),
                java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(CA)));

            // A file that does not parse as a certificate is refused, and the installed
            // certificate stays byte for byte the same.
            File notACertificate = File.createTempFile("notacertificate", ".crt");
            Files.write(notACertificate.toPath(), "not a certificate".getBytes());
            answer = browser.postFile(PAGE, notACertificate, "cid=" + cid, "component=enterpriseLDAP",
                "upload=richCertificateUploadListener", "action=save");
            notACertificate.delete();
            assertTrue(answer.toString(), answer.contains("message: ERROR The uploaded file is not a valid certificate."));
            assertArrayEquals(Files.readAllBytes(CA.toPath()), Files.readAllBytes(CERTIFICATE.toPath()));
        } finally {
            if (!installed) {
                CERTIFICATE.delete();
            }
        }
    }

    @Test
    public void savingWithoutAnUploadedCertificateIsRefused() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=enterpriseLDAP", "action=load"), "cid");
        // A save with no upload in the conversation gives the same message as an invalid file.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=enterpriseLDAP", "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR The uploaded file is not a valid certificate."));
    }

    /** The page's form: TLS, port, bind DN and password, base DN, the fixed rest, then more. */
    private static String[] settings(String cid, String tls, String port, String userName, String password,
        String baseDN, String... more) {
        // Fixed entries are the enable switch, providerURL localhost, uid as the user attribute,
        // both filters and a single search base; TLS, port, bind DN, password and base DN come
        // from the arguments. Entries in more are posted after these, so an extra providerURL or
        // adminAttrs follows the fixed one.
        String[] form = { "cid=" + cid, "component=enterpriseLDAP", "set.ldapConfiguration.enterpriseLDAPEnabled=true",
            "set.ldapConfiguration.providerURL=localhost", "set.ldapConfiguration.userAttribute=uid",
            "set.ldapConfiguration.adminAttrs=(employeeType=vsp-admin)",
            "set.ldapConfiguration.adAdminAttrs=(employeeType=vsp-craft)",
            "set.ldapConfiguration.differentSearchBaseForGroupSearchEnabled=false",
            "set.ldapConfiguration.differentSearchBaseForGroupSearch=", "set.ldapConfiguration.tlsEnabled=" + tls,
            "set.ldapConfiguration.port=" + port, "set.ldapConfiguration.userName=" + userName,
            "set.ldapConfiguration.userPassword=" + password, "set.ldapConfiguration.baseDN=" + baseDN };
        // Joins form and more into one array, for the post's varargs.
        String[] all = new String[form.length + more.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }

    private static Properties read(File file) throws Exception {
        // loadFromXML expects the XML properties format, so a plain key=value file would not load.
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        properties.loadFromXML(in);
        in.close();
        return properties;
    }
}
