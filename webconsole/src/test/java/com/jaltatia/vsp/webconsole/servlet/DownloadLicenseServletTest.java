/*
 * Checks the license download servlet on a freshly started console, with no login first. One test
 * fetches a known EULA and expects a download attachment whose lines equal the file on disk. The
 * other test writes a temporary translated document into the EULA directory and fetches it by its
 * own name. It then asks for a path that climbs out of that directory.
 */
package com.jaltatia.vsp.webconsole.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Downloading a EULA document from /opt/jaltatia/vsp/eula, without logging in.
 */
public class DownloadLicenseServletTest {

    @Test
    public void eulaIsDownloadedAsAttachment() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        List<String> answer = browser.get("/DownloadLicense?filename=eula.html");
        assertEquals("application/x-download", browser.getHeader("Content-Type"));
        assertEquals("attachment; filename=eula.html", browser.getHeader("Content-disposition"));
        // The expected lines are read from the EULA directory at run time, so the test follows
        // whatever eula.html holds on this machine.
        assertEquals(FileUtils.readLines(new File(DownloadLicenseServlet.EULA_DIRECTORY + "eula.html")), answer);
    }

    @Test
    public void translationsKeepTheirNamesAndOtherFoldersAreOutOfReach() throws Exception {
        File french = new File(DownloadLicenseServlet.EULA_DIRECTORY + "JaltatiaGlobalEULAFrench.doc");
        FileUtils.writeStringToFile(french, "contrat\n");
        try {
            ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
            List<String> answer = browser.get("/DownloadLicense?filename=JaltatiaGlobalEULAFrench.doc");
            assertEquals("attachment; filename=JaltatiaGlobalEULAFrench.doc", browser.getHeader("Content-disposition"));
            assertTrue(answer.toString(), answer.contains("contrat"));

            // A name that climbs with parent segments still answers status 200, but with an empty
            // body, so the file outside the EULA directory is not served.
            answer = browser.get("/DownloadLicense?filename=../../../../../etc/hostname");
            assertEquals(200, browser.getStatus());
            assertTrue(answer.toString(), answer.isEmpty());
        } finally {
            // Deleted in finally so the created document leaves the EULA directory even when an
            // assertion fails.
            french.delete();
        }
    }
}
