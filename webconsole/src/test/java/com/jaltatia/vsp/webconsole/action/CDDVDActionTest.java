/*
 * Posts the eject action as a logged-in user and checks three effects: the page's info message,
 * the calls appended to calls.log during the request, and the removal of the cd-attached marker
 * file.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Ejecting the CD/DVD: the drive is detached from the console domain and ejected on Dom0.
 */
public class CDDVDActionTest {

    @Test
    public void ejectsTheDisc() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        File calls = new File("/var/lib/vsp-stubs/calls.log");
        // Only what is appended after this length belongs to this request; the substring skips
        // calls from earlier tests.
        long before = calls.length();
        List<String> answer = browser.post("/sysmaint/eject-cddvd.action", "component=cddvdaction", "action=EjectCDDVD");
        assertTrue(answer.toString(), answer.contains("message: INFO The CD/DVD has been ejected."));
        String made = FileUtils.readFileToString(calls, "UTF-8").substring((int) before);
        assertTrue(made, made.contains("dom0 udomDetachCd") && made.contains("dom0 eject"));
        assertTrue(!new File("/var/lib/vsp-stubs/cd-attached").exists());
    }
}
