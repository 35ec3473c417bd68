/*
 * Drives the security maintenance page through a logged-in console client and checks both the
 * page's answer lines and the files its actions write. setUp hands a Snapshot every file and
 * folder that the save and delete actions can touch, and tearDown restores it, so the two tests do
 * not see each other's changes. Each post names the component and the action, may set fields with
 * set.* parameters, and asks for properties back with a get= list. The assertions then look for
 * "name: value" or "message: LEVEL text" lines in the answer.
 */
package com.jaltatia.vsp.webconsole.action.security;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.action.MaintenancePages;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Security hardening (GRUB password, hosts allow/deny, password rules, debugging tools) and the
 * login banner on the security page: Dom0's files change under /var/lib/vsp-stubs/dom0, the
 * console domain's own (/etc/issue, tcp wrappers) are read only. JITC is not switched on (it
 * reboots Dom0).
 */
public class SecurityActionTest {

    private static final String PAGE = "/sysmaint/security.action";
    private static final String DOM0 = "/var/lib/vsp-stubs/dom0";
    /**
     * Prefix of the page properties read back; S + ".hasGrubPassword" asks for
     * securityAction.securityConfiguration.hasGrubPassword.
     */
    private static final String S = "securityAction.securityConfiguration";

    private MaintenancePages.Snapshot snapshot;

    @Before
    public void setUp() throws Exception {
        // Every path that savesTheHardening or the banner delete writes is listed here, so that
        // tearDown can put it back.
        snapshot = new MaintenancePages.Snapshot(DOM0 + "/boot/grub/grub.conf", DOM0 + "/etc/hosts.allow",
            DOM0 + "/etc/hosts.deny", DOM0 + "/etc/issue", "/var/lib/vsp-stubs/jitc", "/var/lib/vsp-stubs/cdom/etc",
            "/vspdata/security", "/tmp/temp_login_banner.txt");
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
    }

    @Test
    public void savesTheHardening() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // A load first, so the page holds the current settings before anything is saved; both
        // flags read false on the restored files.
        List<String> answer = browser.post(PAGE, "component=securityAction", "action=load",
            "get=" + S + ".hasGrubPassword," + S + ".removedDebuggingTools");
        assertEquals(answer.toString(), "false", value(answer, S + ".hasGrubPassword"));
        assertEquals("false", value(answer, S + ".removedDebuggingTools"));

        // One save carries every hardening field at once, with a matching GRUB password pair and
        // the correct Dom0 root password, so no validation error stops it.
        answer = browser.post(PAGE, "component=securityAction", "set.securityConfiguration.grubPassword=Grub123",
            "set.securityConfiguration.grubPasswordConfirm=Grub123", "set.securityConfiguration.rootPassword=Dom0Root123",
            "set.securityConfiguration.dom0HostsDeny=ALL:ALL", "set.securityConfiguration.enabledAdvancedPasswords=true",
            "set.securityConfiguration.disableDebugging=true",
            "set.securityConfiguration.loginBannerHeader=Authorized use only",
            "set.securityConfiguration.loginBanner=This system is monitored.", "action=save",
            "get=" + S + ".hasGrubPassword," + S + ".removedDebuggingTools");
        // The outcome "same" keeps the browser on this page rather than moving to another.
        assertEquals(answer.toString(), "same", value(answer, "outcome"));
        assertTrue(answer.toString(), answer.contains("message: INFO System added slapd:ALL to Dom0 hosts allow list"));
        assertTrue(answer.toString(), answer.contains("message: INFO Security configuration saved successfully"));
        assertEquals("true", value(answer, S + ".hasGrubPassword"));
        assertEquals("true", value(answer, S + ".removedDebuggingTools"));
        // The GRUB password is stored as an MD5-crypt hash, so only its "$1$" prefix can be
        // checked, not the password itself.
        assertTrue(FileUtils.readFileToString(new File(DOM0 + "/boot/grub/grub.conf"), "UTF-8").contains("password --md5 $1$"));
        assertTrue(FileUtils.readFileToString(new File(DOM0 + "/etc/hosts.deny"), "UTF-8").contains("ALL:ALL"));
        // The check is for ALL:cdom.vsp in hosts.allow, beside the deny-all rule, even though the
        // message reports slapd:ALL.
        assertTrue(FileUtils.readFileToString(new File(DOM0 + "/etc/hosts.allow"), "UTF-8").contains("ALL:cdom.vsp"));
        assertTrue(new File("/vspdata/security/enabledAdvancedPasswords.flag").exists());
        // The banner file holds the header and the text, each ended by a newline.
        assertEquals("Authorized use only\nThis system is monitored.\n",
            FileUtils.readFileToString(new File("/tmp/temp_login_banner.txt"), "UTF-8"));
    }

    @Test
    public void checksTheGrubPasswordAndTheBanner() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        browser.post(PAGE, "component=securityAction", "action=load");
        // Two different faults in one save, mismatched GRUB passwords and a wrong root password,
        // are both reported in the same answer.
        List<String> answer = browser.post(PAGE, "component=securityAction", "set.securityConfiguration.grubPassword=Grub123",
            "set.securityConfiguration.grubPasswordConfirm=Grub124", "set.securityConfiguration.rootPassword=wrong",
            "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR Grub passwords don't match"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Root password is not correct"));

        // Both GRUB fields are empty here, so only the banner rules can fail: the header holds a
        // newline, and repeating "line\n" 20 times gives twenty lines, one more than the nineteen
        // allowed.
        answer = browser.post(PAGE, "component=securityAction", "set.securityConfiguration.grubPassword=",
            "set.securityConfiguration.grubPasswordConfirm=", "set.securityConfiguration.loginBannerHeader=Authorized\nuse",
            "set.securityConfiguration.loginBanner=" + StringUtils.repeat("line\n", 20), "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR Login banner header cannot be more than one line."));
        assertTrue(answer.toString(), answer.contains("message: ERROR Login banner cannot be more than nineteen lines long."));
        // Neither rejected save may reach grub.conf, so no password line appears in it.
        assertTrue(!FileUtils.readFileToString(new File(DOM0 + "/boot/grub/grub.conf"), "UTF-8").contains("password"));

        answer = browser.post(PAGE, "component=securityAction", "action=deleteLoginBanner");
        assertTrue(answer.toString(), answer.contains("message: INFO Login Banner deleted successfully."));
        // The delete removes Dom0's /etc/issue itself rather than emptying it.
        assertTrue(!new File(DOM0 + "/etc/issue").exists());
    }
}
