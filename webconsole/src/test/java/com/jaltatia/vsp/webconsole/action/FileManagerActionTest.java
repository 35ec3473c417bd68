/*
 * Exercises the file manager page through a logged-in client. The template folder is shown as a
 * tree addressed by folder names in brackets, whose value lists a folder's children in braces, and
 * selected nodes can be deleted. Loading from the disc is a sequence of posts in one conversation:
 * list the disc, copy the selected files, poll until the copy is no longer in process, read the
 * result, and finalize into a folder under the template folder. setUp writes the files each test
 * looks for, and tearDown deletes them together with the folders the disc test creates.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The template folder /vsp-template (browse and delete) and loading files from the CD/DVD into
 * it: the drive is attached and mounted through the stand-ins, the disc's files are /cdrom's.
 */
public class FileManagerActionTest {

    private static final String PAGE = "/sysmaint/vspFileManager.action";
    private static final File DEMO = new File("/vsp-template/file-manager-demo");
    private static final File DISC = new File("/cdrom/file-manager-disc");

    @Before
    public void setUp() throws Exception {
        // Writing into DEMO and DISC also creates those folders, so each test finds one file in
        // the demo folder and two on the disc.
        FileUtils.writeStringToFile(new File(DEMO, "notes.txt"), "notes", "UTF-8");
        FileUtils.writeStringToFile(new File(DISC, "disc-template.ovf"), "<Envelope/>", "UTF-8");
        FileUtils.writeStringToFile(new File(DISC, "readme.txt"), "disc", "UTF-8");
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteQuietly(DEMO);
        FileUtils.deleteQuietly(DISC);
        // Both folders come from the disc test; deleting them here also clears them when that test
        // stops before finalize.
        FileUtils.deleteQuietly(new File("/vsp-template/disc-template"));
        FileUtils.deleteQuietly(new File("/vsp-template/cdrom"));
    }

    @Test
    public void deletesTheSelectedFiles() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        List<String> answer = browser.post(PAGE, "component=fileManager", "action=load",
            "get=fileManager.rootNode[vsp-template][file-manager-demo]");
        String cid = value(answer, "cid");
        assertEquals(answer.toString(), "{notes.txt}", value(answer, "fileManager.rootNode[vsp-template][file-manager-demo]"));

        // Deleting with no node selected must be refused before anything is removed.
        answer = browser.post(PAGE, "cid=" + cid, "component=fileManager", "action=deleteFiles");
        assertTrue(answer.toString(), answer.contains("message: ERROR No file was selected for deletion"));
        // Selecting the folder node itself deletes the folder with its content, after which the
        // node reads null.
        answer = browser.post(PAGE, "cid=" + cid, "component=fileManager",
            "set.rootNode[vsp-template][file-manager-demo].data.selected=true", "action=deleteFiles",
            "get=fileManager.rootNode[vsp-template][file-manager-demo]");
        assertTrue(answer.toString(), answer.contains("message: INFO Files have been deleted successfully."));
        assertEquals("null", value(answer, "fileManager.rootNode[vsp-template][file-manager-demo]"));
        assertTrue(!DEMO.exists());
    }

    @Test
    public void loadsFilesFromTheDisc() throws Exception {
        ConsoleServer.Client browser = ConsoleServer.login();
        String cid = value(browser.post(PAGE, "component=fileManager", "action=load"), "cid");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=fileManager", "action=loadCDFiles",
            "get=fileManager.diskNode[cdrom][file-manager-disc],fileManager.ovfFound");
        assertEquals(answer.toString(), "{disc-template.ovf, readme.txt}", value(answer, "fileManager.diskNode[cdrom][file-manager-disc]"));
        assertTrue(value(answer, "fileManager.ovfFound").contains("disc-template"));

        browser.post(PAGE, "cid=" + cid, "component=fileManager", "set.diskNode[cdrom][file-manager-disc][disc-template.ovf].data.selected=true",
            "set.diskNode[cdrom][file-manager-disc][readme.txt].data.selected=true", "set.userDir=disc-template", "action=copySelectedCDFiles");
        // The copy carries on after its post returns. This loop asks for fileCopyStatus.inProcess
        // every 100 ms and stops once it is no longer "true" or after 200 tries (about 20
        // seconds). If the copy never ends, the copyResult check below fails.
        for (int i = 0; i < 200 && "true".equals(value(browser.post(PAGE, "get=fileCopyStatus.inProcess"), "fileCopyStatus.inProcess")); i++) {
            Thread.sleep(100);
        }
        answer = browser.post(PAGE, "cid=" + cid, "component=fileManager", "action=updateStatus", "get=fileManager.copyResult");
        assertEquals(answer.toString(), "Files have been loaded successfully.", value(answer, "fileManager.copyResult"));

        // the target folder must be inside the template folder
        answer = browser.post(PAGE, "cid=" + cid, "component=fileManager", "set.userDir=../etc", "action=finalizeCDDVDLoad");
        assertTrue(answer.toString(), answer.contains("message: ERROR Could not create /vsp-template/../etc directory."));
        // Finalizing into disc-template puts the disc folder's files under
        // /vsp-template/disc-template, and /vsp-template/cdrom must not be left behind.
        browser.post(PAGE, "cid=" + cid, "component=fileManager", "set.userDir=disc-template", "action=finalizeCDDVDLoad");
        assertEquals("disc", FileUtils.readFileToString(new File("/vsp-template/disc-template/file-manager-disc/readme.txt"), "UTF-8"));
        assertTrue(!new File("/vsp-template/cdrom").exists());
    }
}
