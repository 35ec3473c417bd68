/*
 * Tests the restore page. The page lists .tgz archives over SFTP from a folder under
 * /home/vspadmin, takes an uploaded archive, restores a chosen archive and shows a failed restore
 * in its history. setUp records whether the failure file and the tomcat flag existed, makes an
 * SFTP folder owned by vspadmin, logs in and opens a conversation whose cid later posts reuse.
 * makeArchive builds real tar archives and records their names. tearDown uses those names to
 * forget the archives and delete the restored files, removes the two flags only if they were
 * absent before, reloads the backup status and deletes the SFTP folder. A restore finishes after
 * its post returns, so tests wait for it with awaitRestore.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.action.ScheduleBackupActionTest.archiveFile;
import static com.jaltatia.vsp.webconsole.action.ScheduleBackupActionTest.forget;
import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static com.jaltatia.vsp.webconsole.action.ScheduleBackupActionTest.row;
import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Restoring through the restore page: archives found on Debian's sshd by SFTP in a folder
 * of the test user, uploaded, or already in the archive folder, read and restored by restore.sh's
 * stand-in (which restores under /var/lib/vsp-stubs/restored). Each test removes the archives,
 * history lines and restored files it made.
 */
public class RestoreActionTest {

    private static final String PAGE = "/sysmaint/backup-restore/restore-archive.action";
    private static final File RESTORED = new File("/var/lib/vsp-stubs/restored/vspdata/conf");
    /**
     * A test may create this file; tearDown deletes it only when it was absent at setUp.
     */
    private static final File FAILURE = new File(BackupRestoreUtils.FAILURE_FILE);
    private static final File TOMCAT = new File("/var/lib/vsp-stubs/services/cdom-tomcat");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are the names of every archive a test made or wrote; tearDown forgets each one and
     * deletes its restored text file.
     */
    private List<String> archives = new ArrayList<String>();
    private boolean failureMarked;
    private boolean tomcatFlagged;
    private File sftpFolder;
    private ConsoleServer.Client browser;
    private String cid;

    @Before
    public void setUp() throws Exception {
        // Both states are recorded before the test runs, so tearDown removes only what the test
        // itself created.
        failureMarked = FAILURE.exists();
        tomcatFlagged = TOMCAT.exists();
        // The folder sits in the SFTP user's home and is handed to that user so the SFTP login can
        // read it; changing the owner needs the tests to run with enough rights.
        Path folder = Files.createTempDirectory(Paths.get("/home/vspadmin"), "archives");
        Files.setOwner(folder, folder.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("vspadmin"));
        sftpFolder = folder.toFile();
        browser = login();
        // The cid from load ties later posts to this conversation, which keeps search results
        // between posts.
        cid = value(browser.post(PAGE, "component=restoreAction", "action=load"), "cid");
    }

    @After
    public void tearDown() throws Exception {
        for (String archive : archives) {
            forget(archive);
            new File(RESTORED, archive + ".txt").delete();
        }
        if (!failureMarked) {
            FAILURE.delete();
        }
        if (!tomcatFlagged) {
            TOMCAT.delete();
        }
        // The status is reloaded after the marker files are put back, so it is read from the files
        // as they are after cleanup.
        BackupRestoreUtils.reloadLastBackupRestoreStatus();
        FileUtils.deleteDirectory(sftpFolder);
    }

    /** The archives (.tgz) of an SFTP folder are listed, those with a date in the name first. */
    @Test
    public void sftpSearchListsTheArchivesOfAFolder() throws Exception {
        // The non-.tgz file in the same folder must not be listed.
        makeArchive(sftpFolder, "manual.tgz");
        makeArchive(sftpFolder, "restore_2031_01_02_03_04_05.tgz");
        FileUtils.write(new File(sftpFolder, "notes.txt"), "not an archive");
        List<String> answer = searchSftp(sftpFolder.getPath(),
            "get=restoreAction.archivesList[0].fileName,restoreAction.archivesList[1].fileName,"
            + "restoreAction.archivesList[2]");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains("restoreAction.archivesList[0].fileName: restore_2031_01_02_03_04_05.tgz"));
        assertTrue(answer.toString(), answer.contains("restoreAction.archivesList[1].fileName: manual.tgz"));
        // Reading a third row answers with a value starting with "exception", which shows that
        // only two archives were listed.
        assertTrue(answer.toString(), value(answer, "restoreAction.archivesList[2]").startsWith("exception"));
    }

    /** A search without its fields, of a missing folder or of a folder without archives says so. */
    @Test
    public void sftpSearchReportsEachFault() throws Exception {
        // Without the SFTP fields, each missing one is reported in this fixed order, and the
        // answer holds nothing else but the cid.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction",
            "set.restoreParameters.method=SFTP", "action=sftpSearch");
        assertEquals(Arrays.asList("outcome: false", "message: ERROR The hostname is required.",
            "message: ERROR The directory is required.", "message: ERROR The username is required.",
            "message: ERROR The password is required.", "cid: " + cid), answer);

        answer = searchSftp(sftpFolder + "/missing");
        assertTrue(answer.toString(), answer.contains(
            "message: ERROR An error occurred while trying to get the files from the directory " + sftpFolder + "/missing"));
        answer = searchSftp(sftpFolder.getPath());
        assertTrue(answer.toString(), answer.contains(
            "message: ERROR There is no archive under the directory " + sftpFolder + " on localhost."));
    }

    /** An uploaded archive is kept in the archive folder and restored; another file is refused. */
    @Test
    public void uploadedArchiveIsKeptAndRestored() throws Exception {
        File notes = tmp.newFile("notes.txt");
        // The method is set to UPLOAD with the file post itself; refreshAfterUpload then checks
        // the uploaded file's extension.
        browser.postFile(PAGE, notes, "cid=" + cid, "component=restoreAction", "set.restoreParameters.method=UPLOAD",
            "upload=listener");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction", "action=refreshAfterUpload");
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(), answer.contains("message: ERROR Archive file must have the extension .tgz"));

        // makeArchive records the name, so tearDown cleans up both the archive copy and its
        // restored file.
        File upload = makeArchive(tmp.getRoot(), "upload_2031_01_02_03_04_05.tgz");
        browser.postFile(PAGE, upload, "cid=" + cid, "component=restoreAction", "upload=listener");
        answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction", "action=refreshAfterUpload");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains("message: INFO The restore has been launched."));
        awaitRestore();
        // The archive folder holds a byte-for-byte copy of the upload, and the restored text file
        // shows that its content was extracted.
        assertArrayEquals(FileUtils.readFileToByteArray(upload), FileUtils.readFileToByteArray(archiveFile(upload.getName())));
        assertEquals(upload.getName(), FileUtils.readFileToString(new File(RESTORED, upload.getName() + ".txt")));
    }

    /** The archive chosen on the SFTP server is fetched, restored, and the web server restarted. */
    @Test
    public void restoreFetchesTheChosenArchiveAndRestoresIt() throws Exception {
        File archive = makeArchive(sftpFolder, "restore_2031_01_02_03_04_05.tgz");
        searchSftp(sftpFolder.getPath());
        // The lines already in the calls log are counted first, so only the calls made during this
        // restore are searched for the tomcat restart.
        int calls = FileUtils.readLines(new File("/var/lib/vsp-stubs/calls.log")).size();
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction",
            "set.archivesList[0].selected=true", "action=restore");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        awaitRestore();
        assertArrayEquals(FileUtils.readFileToByteArray(archive), FileUtils.readFileToByteArray(archiveFile(archive.getName())));
        assertEquals(archive.getName(), FileUtils.readFileToString(new File(RESTORED, archive.getName() + ".txt")));
        List<String> lines = FileUtils.readLines(new File("/var/lib/vsp-stubs/calls.log"));
        assertTrue(lines.subList(calls, lines.size()).contains("cdom service tomcat restart"));
    }

    /** The local archives and the restore history, where a failed restore shows first. */
    @Test
    public void restoreHistoryShowsAFailedRestore() throws Exception {
        String broken = "broken_2031_01_02_03_04_05.tgz";
        // This archive is recorded by hand because makeArchive does not make it.
        archives.add(broken);
        // Plain text under a .tgz name makes the restore of this archive fail.
        FileUtils.write(archiveFile(broken), "not gzip");
        browser.post(PAGE, "cid=" + cid, "component=restoreAction", "action=reload");
        // row finds the archive's index by file name, since other archives may already be in the
        // list.
        int i = row(browser, PAGE, cid, "restoreAction.archivesList", "fileName", broken);
        browser.post(PAGE, "cid=" + cid, "component=restoreAction", "set.archivesList[" + i + "].selected=true",
            "action=restore");
        awaitRestore();

        // A new load without the old cid opens a fresh conversation, which after the failed
        // restore starts on the history tab; its new cid is used from here on.
        List<String> answer = browser.post(PAGE, "component=restoreAction", "action=load",
            "get=restoreAction.selectedTab");
        assertTrue(answer.toString(), answer.contains("restoreAction.selectedTab: tab_history"));
        cid = value(answer, "cid");
        String row = "restoreAction.restoresHistory["
            + row(browser, PAGE, cid, "restoreAction.restoresHistory", "archiveFile", broken) + "]";
        // CSSClass red and success false mark the failed row.
        answer = browser.post(PAGE, "cid=" + cid, "get=" + row + ".success," + row + ".CSSClass");
        assertTrue(answer.toString(), answer.contains(row + ".success: false"));
        assertTrue(answer.toString(), answer.contains(row + ".CSSClass: red"));
    }

    /** A restore needs exactly one chosen archive. */
    @Test
    public void restoreNeedsExactlyOneArchive() throws Exception {
        makeArchive(sftpFolder, "one.tgz");
        makeArchive(sftpFolder, "two.tgz");
        searchSftp(sftpFolder.getPath());
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction", "action=restore");
        assertTrue(answer.toString(), answer.contains("message: ERROR You must select an archive to restore."));
        // Selecting both of the two archives found is refused as well.
        answer = browser.post(PAGE, "cid=" + cid, "component=restoreAction", "set.archivesList[0].selected=true",
            "set.archivesList[1].selected=true", "action=restore");
        assertTrue(answer.toString(), answer.contains("message: ERROR Only one archive must be selected."));
        assertTrue(answer.toString(), answer.contains("outcome: false"));
    }

    /**
     * Searches the SFTP folder of the test user as the restore page's SFTP tab does.
     */
    private List<String> searchSftp(String folder, String... gets) throws Exception {
        // The SFTP tab's fields point at localhost with the test user's account; the caller's gets
        // are added after the action.
        List<String> params = new ArrayList<String>(Arrays.asList("cid=" + cid, "component=restoreAction",
            "set.restoreParameters.method=SFTP", "set.restoreParameters.sftpHostname=localhost",
            "set.restoreParameters.sftpDirectory=" + folder, "set.restoreParameters.sftpUsername=vspadmin",
            "set.restoreParameters.sftpPassword=VspAdmin123", "action=sftpSearch"));
        params.addAll(Arrays.asList(gets));
        return browser.post(PAGE, params.toArray(new String[params.size()]));
    }

    /**
     * Makes an archive as backup.sh does: a file of the webconsole domain whose text is the
     * archive's name.
     */
    private File makeArchive(File folder, String name) throws Exception {
        // The name is recorded before tar runs, so tearDown cleans up even if building the archive
        // fails.
        archives.add(name);
        File content = tmp.newFolder();
        // The archive holds webconsole/vspdata/conf/<name>.txt, whose restored copy under RESTORED
        // lets a test check the content by name.
        FileUtils.write(new File(content, "webconsole/vspdata/conf/" + name + ".txt"), name);
        File archive = new File(folder, name);
        // With -C, tar works from inside the content folder, so the archive holds only the
        // webconsole tree.
        Process tar = new ProcessBuilder("tar", "-czf", archive.getPath(), "-C", content.getPath(), "webconsole").start();
        assertEquals(0, tar.waitFor());
        return archive;
    }

    private void awaitRestore() throws Exception {
        // The page is polled up to 100 times, 100 ms apart, about ten seconds, before the test
        // fails.
        for (int i = 0; i < 100; i++) {
            if (browser.post(PAGE, "cid=" + cid, "get=restoreAction.restoreInProgress")
                .contains("restoreAction.restoreInProgress: false")) {
                return;
            }
            Thread.sleep(100);
        }
        fail("the restore did not end");
    }
}
