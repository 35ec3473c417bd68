/*
 * Tests replacing the console certificate through the certificates page. setUp runs openssl to
 * make two self-signed certificate and key pairs in a temporary directory. Each test loads the
 * page to get a conversation id (cid), uploads files against it and saves. A matching pair
 * replaces the certificate file under CONF, a key from the other pair is refused, and a save with
 * nothing or only the certificate uploaded is refused. The Snapshot is built over the live
 * certificate and key paths; tearDown restores it and removes the temporary files.
 */
package com.jaltatia.vsp.webconsole.action.certificates;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.action.MaintenancePages;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Replacing the console's HTTPS certificate with one uploaded with its key, which Debian's
 * openssl makes here and certificate-management-script's stand-in checks and installs.
 */
public class CertificateActionTest {

    private static final String PAGE = "/sysmaint/certificates.action";
    private static final String CONF = "/opt/jaltatia/vsp/tomcat/conf/";

    private MaintenancePages.Snapshot snapshot;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Taken before any upload, so tearDown can put the live certificate and key back even
        // after a successful save has replaced them.
        snapshot = new MaintenancePages.Snapshot(CONF + "Jaltatia.crt", CONF + "Jaltatia.key");
        dir = Files.createTempDirectory("certificates").toFile();
        // Two independent pairs make other.key a well-formed key that does not match console.crt.
        for (String name : new String[] { "console", "other" }) {
            // -nodes leaves the key unencrypted so it uploads without a pass phrase, and
            // directory(dir) makes the relative output names land in dir.
            Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                "-subj", "/CN=" + name + ".example", "-keyout", name + ".key", "-out", name + ".crt").directory(dir)
                .redirectErrorStream(true).start();
            // A non-zero exit fails setUp at once, instead of letting the tests upload files that
            // were never made.
            assertEquals(0, openssl.waitFor());
        }
    }

    @After
    public void tearDown() throws Exception {
        snapshot.restore();
        // The directory holds only the generated files, so deleting them lets dir.delete() succeed
        // on the emptied directory.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    @Test
    public void replacesTheCertificate() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        // Every later post carries this cid, so the uploads and the save act on one conversation's
        // certificate action.
        String cid = value(browser.post(PAGE, "component=certificateAction", "action=load"), "cid");
        browser.postFile(PAGE, new File(dir, "console.crt"), "cid=" + cid, "component=certificateAction",
            "upload=richCertificateUploadListener");
        browser.postFile(PAGE, new File(dir, "console.key"), "cid=" + cid, "component=certificateAction",
            "upload=richPrivateKeyUploadListener");
        // The subject DN read after the save must come from the uploaded certificate, whose CN was
        // set by -subj in setUp.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=certificateAction", "action=save",
            "get=certificateAction.certificate.subjectDN");
        assertTrue(answer.toString(), answer.contains("message: INFO The certificate has been replaced. The web server restarts."));
        assertEquals("CN=console.example", value(answer, "certificateAction.certificate.subjectDN"));
        // Comparing the installed file with the upload shows that the file itself was written, not
        // only the page's state.
        assertEquals(new String(Files.readAllBytes(new File(dir, "console.crt").toPath())),
            new String(Files.readAllBytes(new File(CONF + "Jaltatia.crt").toPath())));
    }

    @Test
    public void refusesAKeyOfAnotherCertificate() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=certificateAction", "action=load",
            "get=certificateAction.certificate.subjectDN"), "cid");
        browser.postFile(PAGE, new File(dir, "console.crt"), "cid=" + cid, "component=certificateAction",
            "upload=richCertificateUploadListener");
        // The key of the other pair: the save must refuse it and leave the installed certificate
        // different from console.crt.
        browser.postFile(PAGE, new File(dir, "other.key"), "cid=" + cid, "component=certificateAction",
            "upload=richPrivateKeyUploadListener");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=certificateAction", "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR The private key does not belong to the certificate."));
        assertTrue(!new String(Files.readAllBytes(new File(CONF + "Jaltatia.crt").toPath()))
            .equals(new String(Files.readAllBytes(new File(dir, "console.crt").toPath()))));
    }

    @Test
    public void refusesASaveWithoutTheCertificateOrItsKey() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=certificateAction", "action=load"), "cid");
        // With nothing uploaded the certificate check fails first; once only the certificate is
        // uploaded, the missing key is reported as not belonging to it.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=certificateAction", "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR The uploaded file is not a valid certificate."));
        browser.postFile(PAGE, new File(dir, "console.crt"), "cid=" + cid, "component=certificateAction",
            "upload=richCertificateUploadListener");
        answer = browser.post(PAGE, "cid=" + cid, "component=certificateAction", "action=save");
        assertTrue(answer.toString(), answer.contains("message: ERROR The private key does not belong to the certificate."));
    }
}
