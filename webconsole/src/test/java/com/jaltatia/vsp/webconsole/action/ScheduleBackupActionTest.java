/*
 * Runs the backup page end to end against live peers: immediate backups to the local folder, by
 * SFTP and by e-mail, the history rows they leave, the reporting of a failed script or transfer,
 * and the Quartz schedule (arming, cancelling, firing, re-arming by WebContextListener at start).
 * setUp records the backup config, the failure marker and the archives already present, then
 * clears the config and makes an empty SFTP folder. tearDown puts each of these back and removes
 * the job, so tests don't depend on their order. newArchives, awaitBackup, row and takeMail read
 * results back from the archive folder, the page and the mailbox.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.login;
import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.common.backup.BackupTask;
import com.jaltatia.vsp.common.backup.QuartzSchedulerWrapper;
import com.jaltatia.vsp.webconsole.bean.ScheduleBackupBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.WebContextListener;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorImpl;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;

/**
 * Backing up, the schedule and the backup history through the backup page,
 * with the real peers: backup.sh's stand-in makes the archive, Debian's sshd takes it by SFTP into a
 * folder of the test user, the SMTP sink of stubs/install takes it by e-mail, Quartz runs the
 * schedule. Each test removes the archives, history lines, mails and jobs it made.
 */
public class ScheduleBackupActionTest {

    static final String PAGE = "/sysmaint/backup-restore/schedule-backup.action";
    /**
     * The SMTP sink writes each message here as one file; takeMail parses them and deletes the one
     * it returns.
     */
    static final File MAILS = new File("/var/lib/vsp-stubs/mail/new");
    /**
     * tearDown deletes this marker only when it was absent at setUp, since a failing test run may
     * create it.
     */
    private static final File FAILURE = new File(BackupRestoreUtils.FAILURE_FILE);

    /**
     * The config's bytes as found, or null when there was no file; tearDown rewrites or deletes it
     * to match.
     */
    private byte[] config;
    private boolean failureMarked;
    /**
     * Names in the archive folder before the test; newArchives reports only names outside this
     * set.
     */
    private Set<String> archivesBefore;
    /** an empty folder of the test user vspadmin, the SFTP destination */
    File sftpFolder;

    @Before
    public void setUp() throws Exception {
        File file = new File(TemplateConfig.VSP_BACKUP_CONFIG_FILE);
        // The config is removed so each test starts with no saved schedule;
        // scheduleRefusesAnIncompleteForm checks it is still absent at the end.
        config = file.exists() ? FileUtils.readFileToByteArray(file) : null;
        file.delete();
        failureMarked = FAILURE.exists();
        archivesBefore = new HashSet<String>(Arrays.asList(archiveDir().list()));
        Path folder = Files.createTempDirectory(Paths.get("/home/vspadmin"), "backups");
        // The folder is created by the user running the test, so its owner is changed to vspadmin,
        // the account the SFTP login uses to write into it.
        Files.setOwner(folder, folder.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("vspadmin"));
        sftpFolder = folder.toFile();
    }

    @After
    public void tearDown() throws Exception {
        // Run after every test, so a job armed by one test can't fire during the next.
        QuartzSchedulerWrapper.getInstance().removeScheduleJob(QuartzSchedulerWrapper.BackupSch_JOB_NAME,
            QuartzSchedulerWrapper.BackupSch_JOB_GROUP);
        File file = new File(TemplateConfig.VSP_BACKUP_CONFIG_FILE);
        if (config == null) {
            file.delete();
        } else {
            FileUtils.writeByteArrayToFile(file, config);
        }
        // Every archive made during the test is deleted along with its history lines, before the
        // status is reloaded below.
        for (String archive : newArchives()) {
            forget(archive);
        }
        if (!failureMarked) {
            FAILURE.delete();
        }
        // Reloaded last so the status the page shows comes from the history and marker files as
        // restored.
        BackupRestoreUtils.reloadLastBackupRestoreStatus();
        FileUtils.deleteDirectory(sftpFolder);
    }

    /** The archive arrives by SFTP and by e-mail; a wrong SFTP password is refused first. */
    @Test
    public void backupNowSendsTheArchiveBySftpAndByEmail() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");

        // This first post sets every SFTP field; later posts in the same conversation send only
        // what changes, as the form keeps the other values.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "set.backupMenu=BACKUP_NOW", "set.scheduleBackup.method=SFTP", "set.scheduleBackup.sftpHostname=localhost",
            "set.scheduleBackup.sftpDirectory=" + sftpFolder, "set.scheduleBackup.sftpUsername=vspadmin",
            "set.scheduleBackup.sftpPassword=wrong", "action=backupNow");
        // With a wrong password the connection check fails and no backup is started.
        assertTrue(answer.toString(), answer.contains("outcome: false"));
        assertTrue(answer.toString(),
            answer.contains("message: ERROR An error occurred while trying to connect to the sftp server localhost"));

        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "set.scheduleBackup.sftpPassword=VspAdmin123", "action=backupNow");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        // backupNow returns at once; awaitBackup polls until the backup has ended and then fetches
        // its result message.
        answer = awaitBackup(browser, cid);
        assertTrue(answer.toString(), answer.contains("message: INFO The backup has been executed successfully."));
        // Only one backup has run so far, so the single new archive is the one sent by SFTP.
        String archive = newArchives().get(0);
        assertArrayEquals(FileUtils.readFileToByteArray(archiveFile(archive)),
            FileUtils.readFileToByteArray(new File(sftpFolder, archive)));

        // Switching the method to EMAIL leaves the SFTP fields set, but the archive now goes by
        // mail.
        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "set.scheduleBackup.method=EMAIL",
            "set.scheduleBackup.emailAddress=backup@cdom.vsp", "set.scheduleBackup.emailMailServer=localhost",
            "action=backupNow");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        answer = awaitBackup(browser, cid);
        assertTrue(answer.toString(), answer.contains("message: INFO The backup has been executed successfully."));
        // With two new archives sorted by name, the last one is taken as the one the second backup
        // made.
        String mailed = newArchives().get(newArchives().size() - 1);
        MimeMessage mail = takeMail("SP Backup Archive - " + mailed);
        assertEquals("backup@cdom.vsp", mail.getAllRecipients()[0].toString());
        // The archive is the first body part; its bytes must equal the local file's.
        byte[] attached = IOUtils.toByteArray(((Multipart) mail.getContent()).getBodyPart(0).getInputStream());
        assertArrayEquals(FileUtils.readFileToByteArray(archiveFile(mailed)), attached);
    }

    /** A backup appears in the history and among the local archives, with where it was sent. */
    @Test
    public void backupHistoryShowsEachBackupAndItsDestination() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");
        browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "set.scheduleBackup.method=LOCAL",
            "action=backupNow");
        awaitBackup(browser, cid);
        String archive = newArchives().get(0);

        // A load without cid opens a new conversation, so the cid is read again from this answer.
        List<String> answer = browser.post(PAGE, "component=scheduleBackupAction", "action=load",
            "get=scheduleBackupAction.selectedTab,scheduleBackupAction.archiveManager.archivesList[0].fileName");
        cid = value(answer, "cid");
        assertTrue(answer.toString(), answer.contains("scheduleBackupAction.selectedTab: tab_backup"));
        assertTrue(answer.toString(),
            answer.contains("scheduleBackupAction.archiveManager.archivesList[0].fileName: " + archive));
        // The history row is located by archive name, because other lines of the history may come
        // before it.
        String row = "scheduleBackupAction.backupsHistory["
            + row(browser, PAGE, cid, "scheduleBackupAction.backupsHistory", "archiveFile", archive) + "]";
        answer = browser.post(PAGE, "cid=" + cid, "get=" + row + ".success," + row + ".backupSendingStatus," + row + ".CSSClass");
        assertTrue(answer.toString(), answer.contains(row + ".success: true"));
        // A LOCAL backup sends nothing, so the reply shows no sending status.
        assertTrue(answer.toString(), answer.contains(row + ".backupSendingStatus: null"));
        assertTrue(answer.toString(), answer.contains(row + ".CSSClass: black"));
    }

    /** A failed script or transfer is reported after the backup, and the history tab opens first. */
    @Test
    public void failuresOfTheLastBackupAreReported() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");
        // The task runs on the test thread with an executor that never runs anything and gives
        // exit value 1 for every command, so the backup script counts as failed and no archive is
        // made.
        new BackupTask(null, new DomUCommandExecutorImpl() {
            public CommandExecutorOutput runCommand(String cmd) {
                CommandExecutorOutput out = new CommandExecutorOutput();
                out.setExitValue(1);
                return out;
            }
        }).run();
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "action=reloadAfterBackup");
        assertTrue(answer.toString(), answer.contains("message: ERROR An error occurred during the backup execution. "
            + "See log file /vspdata/backup/backup.log on CDom for details."));

        // The second run sends by SFTP to a subfolder that does not exist, so the archive is made
        // but its transfer fails.
        ScheduleBackupBean missingFolder = new ScheduleBackupBean(false);
        missingFolder.setMethod(ScheduleBackupBean.BACKUP_METHOD_SFTP);
        missingFolder.setSftpHostname("localhost");
        missingFolder.setSftpDirectory(sftpFolder + "/missing");
        missingFolder.setSftpUsername("vspadmin");
        missingFolder.setSftpPassword("VspAdmin123");
        new BackupTask(missingFolder).run();
        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "action=reloadAfterBackup");
        assertTrue(answer.toString(), answer.contains("message: ERROR An error occurred while trying to send the "
            + "archive. See log file /var/log/vsp/vsp-all.log on CDom for details."));
        // The failed script run left no archive, so the first new one comes from the failed
        // transfer.
        String archive = newArchives().get(0);
        // After a failed backup, a fresh load opens on the history tab instead of the backup tab.
        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "action=load",
            "get=scheduleBackupAction.selectedTab");
        assertTrue(answer.toString(), answer.contains("scheduleBackupAction.selectedTab: tab_history"));
        String row = "scheduleBackupAction.backupsHistory["
            + row(browser, PAGE, cid, "scheduleBackupAction.backupsHistory", "archiveFile", archive) + "]";
        answer = browser.post(PAGE, "cid=" + cid, "get=" + row + ".CSSClass," + row + ".backupSendingStatus.destinationMsg");
        // The row shows red for the failed transfer and names host and folder in its message.
        assertTrue(answer.toString(), answer.contains(row + ".CSSClass: red"));
        assertTrue(answer.toString(),
            answer.contains(row + ".backupSendingStatus.destinationMsg: Failed to send to localhost:" + sftpFolder + "/missing"));
    }

    /** A schedule arms the Quartz job with its cron expression and is saved; cancelling undoes both. */
    @Test
    public void scheduleArmsTheJobAndCancelRemovesIt() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "set.scheduleBackup.method=LOCAL", "set.scheduleBackup.maxArchives=5",
            "set.scheduleBackup.scheduleTime.scheduleType=WEEKLY", "set.scheduleBackup.scheduleTime.weeklyDay=SUN",
            "set.scheduleBackup.scheduleTime.startTime.hours=3", "set.scheduleBackup.scheduleTime.startTime.minutes=33",
            "action=schedule");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(answer.toString(), answer.contains("message: INFO The backup has been scheduled successfully."));
        // Quartz's cron fields are seconds, minutes, hours, day of month, month, day of week: 0 s,
        // minute 33, hour 03 (written with two digits), "?" for day of month, every month,
        // Sundays.
        assertEquals("0 33 03 ? * SUN", backupTrigger().getCronExpression());
        // A fresh bean read back from the config file shows what the action saved.
        ScheduleBackupBean saved = new ScheduleBackupBean(false);
        saved.loadFromFile();
        assertEquals("WEEKLY", saved.getScheduleTime().getScheduleType());
        assertEquals(Integer.valueOf(5), saved.getMaxArchives());

        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "action=cancelSchedule",
            "get=scheduleBackup.scheduleActive");
        assertTrue(answer.toString(), answer.contains("message: INFO The backup schedule has been cancelled successfully."));
        assertTrue(answer.toString(), answer.contains("scheduleBackup.scheduleActive: false"));
        // Cancelling removes the trigger, so the lookup returns null.
        assertNull(backupTrigger());
        saved.loadFromFile();
        assertFalse(saved.isScheduleActive());
    }

    /** An incomplete schedule or an unreachable folder is refused with a message per fault. */
    @Test
    public void scheduleRefusesAnIncompleteForm() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");
        // Nothing but maxArchives = 100 (outside 1 to 99) and the SFTP method: the list equality
        // checks each error, their order, and the cid as the last line.
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "set.scheduleBackup.maxArchives=100", "set.scheduleBackup.method=SFTP", "action=schedule");
        assertEquals(Arrays.asList("outcome: false", "message: ERROR The frequency is required.",
            "message: ERROR The maximum of archives must be between 1 and 99.",
            "message: ERROR The hostname is required.", "message: ERROR The directory is required.",
            "message: ERROR The username is required.", "message: ERROR The password is required.", "cid: " + cid),
            answer);

        // Every field is now valid, but the folder is missing; the schedule action checks the
        // folder on the server before saving.
        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "set.scheduleBackup.maxArchives=1",
            "set.scheduleBackup.scheduleTime.scheduleType=DAILY", "set.scheduleBackup.sftpHostname=localhost",
            "set.scheduleBackup.sftpDirectory=" + sftpFolder + "/missing", "set.scheduleBackup.sftpUsername=vspadmin",
            "set.scheduleBackup.sftpPassword=VspAdmin123", "action=schedule");
        assertTrue(answer.toString(), answer.contains("message: ERROR The directory " + sftpFolder
            + "/missing cannot be reached on the server localhost"));
        // An address with no domain part is refused.
        answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "set.scheduleBackup.method=EMAIL",
            "set.scheduleBackup.emailAddress=backup", "set.scheduleBackup.emailMailServer=localhost", "action=schedule");
        assertTrue(answer.toString(), answer.contains("message: ERROR The email address backup is invalid."));
        // None of the refused attempts armed the job or wrote the config file.
        assertNull(backupTrigger());
        assertFalse(new File(TemplateConfig.VSP_BACKUP_CONFIG_FILE).exists());
    }

    /**
     * When the schedule fires (here at once, through Quartz's own trigger), the backup runs and
     * goes to the destination the schedule saved.
     */
    @Test
    public void scheduledBackupGoesToTheSavedDestination() throws Exception {
        ConsoleServer.Client browser = login();
        String cid = value(browser.post(PAGE, "component=scheduleBackupAction", "action=load"), "cid");
        List<String> answer = browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction",
            "set.scheduleBackup.method=SFTP", "set.scheduleBackup.sftpHostname=localhost",
            "set.scheduleBackup.sftpDirectory=" + sftpFolder, "set.scheduleBackup.sftpUsername=vspadmin",
            "set.scheduleBackup.sftpPassword=VspAdmin123", "set.scheduleBackup.scheduleTime.scheduleType=MONTHLY",
            "set.scheduleBackup.scheduleTime.monthlyDay=28", "action=schedule");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        Scheduler scheduler = QuartzSchedulerWrapper.getInstance().getScheduler();
        assertTrue(scheduler.isStarted());
        // triggerJob fires the job now instead of on the 28th of the month.
        scheduler.triggerJob(QuartzSchedulerWrapper.BackupSch_JOB_NAME, QuartzSchedulerWrapper.BackupSch_JOB_GROUP);

        // Polls for up to 100 × 100 ms = 10 s, until a file has arrived and no backup is still
        // running.
        for (int i = 0; i < 100 && (sftpFolder.list().length == 0 || BackupTask.isBackupInProgress); i++) {
            Thread.sleep(100);
        }
        // The folder must hold exactly the archives made during the test, so the fired job used
        // the saved SFTP settings.
        assertEquals(newArchives(), Arrays.asList(sftpFolder.list()));
    }

    /** At start the listener arms the saved schedule again, and nothing when none is saved. */
    @Test
    public void savedScheduleIsArmedAgainAtStart() throws Exception {
        ScheduleBackupBean schedule = new ScheduleBackupBean(false);
        // The default configuration has no active schedule, so starting the listener must arm
        // nothing.
        schedule.setDefaultConfiguration();
        schedule.saveIntoFile();
        // The method is private, so it is called by reflection, under the name it has in
        // WebContextListener.
        Method startScheduleBackup = WebContextListener.class.getDeclaredMethod("startSheduleBackup");
        startScheduleBackup.setAccessible(true);
        startScheduleBackup.invoke(new WebContextListener());
        assertNull(backupTrigger());

        schedule.getScheduleTime().setScheduleType("DAILY");
        schedule.getScheduleTime().getStartTime().setHours(2);
        schedule.saveIntoFile();
        startScheduleBackup.invoke(new WebContextListener());
        // Daily at 02:00 becomes seconds 0, minute 00, hour 02, every day of every month, "?" for
        // day of week.
        assertEquals("0 00 02 * * ?", backupTrigger().getCronExpression());
        assertTrue(QuartzSchedulerWrapper.getInstance().getScheduler().isStarted());
    }

    static File archiveDir() {
        return new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
    }

    static File archiveFile(String archive) {
        return new File(archiveDir(), archive);
    }

    /**
     * Removes an archive of the archive folder and the history lines that name it (a history left
     * empty goes too).
     */
    static void forget(String archive) throws Exception {
        archiveFile(archive).delete();
        // Three history files sit in the archive folder's parent; a line is dropped when any of
        // its space-separated words equals the archive name.
        String[] histories = { "BACKUP_STATUS", "BACKUP_DESTINATION", "RESTORE_STATUS" };
        for (String history : histories) {
            File file = new File(archiveDir().getParentFile(), history);
            if (file.exists()) {
                List<String> lines = new ArrayList<String>();
                for (String line : FileUtils.readLines(file)) {
                    // Whole words are compared, so forgetting "a.tgz" keeps a line that names only
                    // "a.tgz.1".
                    if (!Arrays.asList(line.split(" ")).contains(archive)) {
                        lines.add(line);
                    }
                }
                // A history with no lines left is deleted instead of written out empty.
                if (lines.isEmpty()) {
                    file.delete();
                } else {
                    FileUtils.writeLines(file, lines);
                }
            }
        }
    }

    /**
     * @return the archives made since the test began, oldest first
     */
    private List<String> newArchives() {
        List<String> archives = new ArrayList<String>();
        for (String archive : archiveDir().list()) {
            if (!archivesBefore.contains(archive)) {
                archives.add(archive);
            }
        }
        // Sorted by name, which the tests take as the order the archives were made.
        Collections.sort(archives);
        return archives;
    }

    /**
     * Waits until the backup launched in the conversation has ended.
     *
     * @return the answer of reloadAfterBackup
     */
    private List<String> awaitBackup(ConsoleServer.Client browser, String cid) throws Exception {
        // Gives the backup up to 100 × 100 ms = 10 s to end.
        for (int i = 0; i < 100; i++) {
            List<String> answer = browser.post(PAGE, "cid=" + cid, "get=scheduleBackupAction.backupInProgress");
            if (answer.contains("scheduleBackupAction.backupInProgress: false")) {
                // reloadAfterBackup makes the page report the outcome of the backup that just
                // ended.
                return browser.post(PAGE, "cid=" + cid, "component=scheduleBackupAction", "action=reloadAfterBackup");
            }
            Thread.sleep(100);
        }
        // fail throws, so the null return is never reached.
        fail("the backup did not end");
        return null;
    }

    /**
     * @return the first of the list's rows (of at most 20) whose property has the value
     */
    static int row(ConsoleServer.Client browser, String page, String cid, String list, String property, String value)
            throws Exception {
        // Asks for the property of rows 0 to 19 in one post, for example
        // "get=list[0].archiveFile,list[1].archiveFile,…".
        StringBuilder rows = new StringBuilder("get=");
        for (int i = 0; i < 20; i++) {
            rows.append(i == 0 ? "" : ",").append(list + "[" + i + "]." + property);
        }
        List<String> answer = browser.post(page, "cid=" + cid, rows.toString());
        for (int i = 0; i < 20; i++) {
            // The expected value comes first in equals, so a row the answer doesn't show (null)
            // just doesn't match.
            if (value.equals(value(answer, list + "[" + i + "]." + property))) {
                return i;
            }
        }
        fail(value + " is not in " + answer);
        return -1;
    }

    /**
     * Takes the mail with the subject out of the SMTP sink's mailbox.
     */
    static MimeMessage takeMail(String subject) throws Exception {
        for (File file : MAILS.listFiles()) {
            FileInputStream in = new FileInputStream(file);
            // Each file holds one raw message; an empty session is enough for parsing.
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
            in.close();
            if (subject.equals(mail.getSubject())) {
                // The matched file is deleted so later lookups can't find the same mail again.
                file.delete();
                return mail;
            }
        }
        fail("no mail " + subject);
        return null;
    }

    private static CronTrigger backupTrigger() throws Exception {
        // Returns null when no backup trigger is armed, which the tests check for after a cancel
        // or a refusal.
        return (CronTrigger) QuartzSchedulerWrapper.getInstance().getScheduler().getTrigger(
            QuartzSchedulerWrapper.BackupSch_JOB_NAME, QuartzSchedulerWrapper.BackupSch_JOB_GROUP);
    }
}
