/*
 * Drives the authentication-file page through a logged-in ConsoleServer client. A load call
 * returns a conversation id, cid, and the current AFID; each upload posts a file in that
 * conversation and reads back the AFID the page then shows. The tests inspect the disabled file on
 * the console and its copy on the Xen host side. Before each test, the existing disabled file is
 * saved to a temporary file and replaced with the default one. Afterwards, the saved file is moved
 * back, and both lacfile and the host copy are deleted, so every test starts from the default
 * AFID.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Installing an ASG authentication file through its page, with the loadauth stand-in on the
 * console domain and the Xen host; ASG stays disabled (the file is kept as lacfile.disabled).
 */
public class AuthFileActionTest {

    private static final String PAGE = "/useradmin/authfile.action";
    /**
     * authFile replaces the AFID 7000000001 and the date 2010-01-01 in this file's text.
     */
    private static final File DEFAULT_FILE = new File("/opt/jaltatia/vsp/asg/asg_auth_file.xml");
    private static final File LACFILE = new File("/etc/asg/lacfile");
    private static final File DISABLED = new File("/etc/asg/lacfile.disabled");
    /**
     * Where the Xen host's copy of the disabled file ends up; it is deleted after each test.
     */
    private static final File DOM0_DISABLED = new File("/var/lib/vsp-stubs/dom0/etc/asg/lacfile.disabled");

    /**
     * Holds the disabled file found before the test, so restore can put it back.
     */
    private File saved;

    @Before
    public void installTheDefaultFile() throws Exception {
        saved = File.createTempFile("lacfile", ".disabled");
        // The order matters: the old file is copied away before the default overwrites it.
        Files.copy(DISABLED.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(DEFAULT_FILE.toPath(), DISABLED.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void restore() throws Exception {
        Files.move(saved.toPath(), DISABLED.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // ASG stays disabled, so lacfile should not exist; deleting it also clears any file a
        // failing test left behind.
        LACFILE.delete();
        DOM0_DISABLED.delete();
    }

    @Test
    public void uploadedFileIsInstalledOnTheConsoleAndTheXenHost() throws Exception {
        ConsoleServer.Client browser = login();
        List<String> answer = browser.post(PAGE, "component=authFileAction", "action=load",
            "get=authFileAction.afid,authFileAction.ASGEnabled");
        assertTrue(answer.toString(), answer.contains("authFileAction.afid: 7000000001"));
        assertTrue(answer.toString(), answer.contains("authFileAction.ASGEnabled: false"));

        // The upload carries the cid from the load answer, so it acts on the same page state;
        // 7000000002, dated 2024-05-01, replaces the default file.
        answer = upload(browser, ConsoleServer.value(answer, "cid"), authFile("7000000002", "2024-05-01"));
        assertTrue(answer.toString(), answer.contains("message: INFO Authentication file loaded"));
        assertTrue(answer.toString(), answer.contains("authFileAction.afid: 7000000002"));
        assertTrue(new String(Files.readAllBytes(DISABLED.toPath())).contains("<AFID>7000000002</AFID>"));
        assertTrue(new String(Files.readAllBytes(DOM0_DISABLED.toPath())).contains("<AFID>7000000002</AFID>"));
        assertFalse(LACFILE.exists());
    }

    @Test
    public void fileMustMatchTheInstalledOneUnlessForced() throws Exception {
        // The installed file gets AFID 7000000002, dated 2024-05-01, so each case below differs
        // from it in one respect: another AFID with a later date, then the same AFID with an
        // earlier date.
        Files.write(DISABLED.toPath(), new String(Files.readAllBytes(authFile("7000000002", "2024-05-01").toPath())).getBytes());
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=authFileAction", "action=load"), "cid");
        String[][] cases = {
            { "7000000003", "2024-06-01", "message: ERROR AFID of the authentication file does not match AFID of the "
                + "existing authentication file" },
            { "7000000002", "2020-06-01", "message: ERROR Generation date and time of the authentication file is "
                + "earlier than the generation date and time of the existing authentication file" } };
        for (String[] c : cases) {
            List<String> answer = upload(browser, cid, authFile(c[0], c[1]));
            assertTrue(answer.toString(), answer.contains(c[2]));
            // A refused upload leaves the page showing the installed AFID.
            assertTrue(answer.toString(), answer.contains("authFileAction.afid: 7000000002"));
        }
        // With set.force=true, the mismatching AFID is accepted and becomes the shown one.
        List<String> answer = upload(browser, cid, authFile("7000000003", "2024-06-01"), "set.force=true");
        assertTrue(answer.toString(), answer.contains("message: INFO Authentication file loaded"));
        assertTrue(answer.toString(), answer.contains("authFileAction.afid: 7000000003"));
    }

    @Test
    public void failedInstallOnTheXenHostEndsTheProcessing() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = ConsoleServer.value(browser.post(PAGE, "component=authFileAction", "action=load"), "cid");
        File file = authFile("7000000002", "2024-05-01");
        // The file is altered by replacing a piece of its text so that the install on the Xen host
        // fails. The answer asks for processing instead of the AFID, which is why postFile is
        // called here directly rather than through upload.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replace("SP System Platform", "Other").getBytes());
        List<String> answer = browser.postFile(PAGE, file, "cid=" + cid, "component=authFileAction",
            "upload=richUploadListener", "action=processUploadedFile", "get=authFileAction.processing");
        file.delete();
        assertTrue(answer.toString(), answer.contains("authFileAction.processing: false"));
    }

    /**
     * Sends set.force=false unless a force entry is given, and only the first such entry is used.
     * It asks back the AFID and deletes the temporary file before returning, even though the
     * caller created it.
     */
    private static List<String> upload(ConsoleServer.Client browser, String cid, File file, String... force)
        throws Exception {
        List<String> answer = browser.postFile(PAGE, file, "cid=" + cid, "component=authFileAction",
            force.length > 0 ? force[0] : "set.force=false", "upload=richUploadListener", "action=processUploadedFile",
            "get=authFileAction.afid");
        file.delete();
        return answer;
    }

    /** The default file with another AFID and generation date. */
    private static File authFile(String afid, String genDate) throws Exception {
        // A plain text replace of every occurrence of both values; the caller is responsible for
        // deleting the file.
        File file = File.createTempFile("authfile", ".xml");
        String text = new String(Files.readAllBytes(DEFAULT_FILE.toPath()));
        Files.write(file.toPath(), text.replace("7000000001", afid).replace("2010-01-01", genDate).getBytes());
        return file;
    }
}
