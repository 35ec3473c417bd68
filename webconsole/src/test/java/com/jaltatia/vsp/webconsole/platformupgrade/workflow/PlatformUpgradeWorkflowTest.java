/*
 * Runs the platform upgrade workflows end to end through the upgrade and status pages of a console
 * server. Upgrade media is copied into the template repository, and progress is read from the host
 * commands logged in calls.log, the state files under /vspdata/workflow and the status page's
 * answers. A console reboot is simulated by cancelling any running workflow, restoring the Dom0
 * state file and removing puWorkflow from the application context, so the next login builds the
 * workflow anew from the state files. Each test records the calls-log offset, the archive names
 * and the Xen configuration first, and @After removes or restores everything the upgrades leave.
 * The final tests call the dummy task creators, a dummy task and the descriptor-properties task
 * directly, without the pages.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.common.vspworkflow.PercentComplete;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.persistence.impl.WorkflowPersistenceManagerImpl;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask3;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.SaveDescriptorPropertiesTask;
import com.jaltatia.vsp.webconsole.platformupgrade.taskcreator.PUExternalInputTestDummyTaskCreator;
import com.jaltatia.vsp.webconsole.platformupgrade.taskcreator.PlatformUpgradeTaskCreatorForDummyTasks;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.MediaServer;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.ajax4jsf.event.PushEventListener;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jboss.seam.contexts.Contexts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The platform upgrade workflows run from the upgrade pages with upgrade media of our
 * own, on the Dom0 and console stand-ins: the Dom0 upgrade up to its reboot, the console's restart
 * after it (the dead-man switch disarmed at login), the commit or rollback, the rollback notice,
 * a cancel, the console domain's upgrade on its new logical volume (attached to this machine, which
 * plays the console domain) up to its reboot and commit, a cancel just before that reboot, the
 * console domain and combined upgrades stopping when their new logical volume does not fit, the
 * services VM's descriptor properties written to Dom0, and the new console domain keeping the
 * current one's memory when the descriptor gives none; and, without the pages, the dummy tasks'
 * creators and progress reports.
 */
public class PlatformUpgradeWorkflowTest {

    /**
     * The upgrade pages share this prefix and differ only in the trailing search, select or
     * display action.
     */
    private static final String PAGES = "/sysmaint/platformupgrade/vsp-upgrade-descriptor-";
    private static final String STATUS_PAGE = "/common/workflow-display-status.action";
    /**
     * Holds one media folder per case (dom0, cdom, cdom-large, both), copied into FOLDER by a
     * test.
     */
    private static final File MEDIA = new File("src/test/resources/platformupgrade");
    private static final File REPOSITORY = new File("/vsp-template");
    private static final File FOLDER = new File(REPOSITORY, "upgrade-workflow-test");
    private static final File STATE = new File("/vspdata/workflow");
    /**
     * Holds a rollback_reason= line while a rollback notice is pending.
     */
    private static final File ROLLBACK_FLAG = new File(STATE, "RollbackPlatformUpgrade.wfs");
    /**
     * The Dom0 upgrade's state file of completed tasks, used to resume after the reboot.
     */
    private static final File DOM0_STATE = new File(STATE, "PlatformUpgradeDom0Workflow.wfs");
    private static final File STUBS = new File("/var/lib/vsp-stubs");
    /** Dom0's Xen configuration of the console domain */
    private static final File UDOM_XEN_CONFIG = new File(STUBS, "dom0/etc/xen/udom");

    private ConsoleServer.Client browser;
    /**
     * Byte offset into calls.log at the start of the test, so calls() returns only the commands
     * logged afterwards; tests move it forward to check just a later phase.
     */
    private long callsSeen;
    /**
     * Names already in the archive folder before the test; cleanup and archive() touch only the
     * files added after them.
     */
    private List<String> archived;
    private byte[] udomXenConfig;

    @Before
    public void login() throws Exception {
        // Taken before the server starts, so commands logged during startup are counted as this
        // test's calls.
        callsSeen = new File(STUBS, "calls.log").length();
        archived = Arrays.asList(new File(STATE, "archive").list());
        udomXenConfig = FileUtils.readFileToByteArray(UDOM_XEN_CONFIG);
        String url = ConsoleServer.start();
        // each test begins with the upgrade workflow of a console just started
        Contexts.getApplicationContext().remove("puWorkflow");
        browser = login(url);
    }

    @After
    public void removeWhatTheUpgradesLeft() throws Exception {
        // Every .wfs state file is removed, so the next test's workflow finds no upgrade to
        // resume.
        for (File file : STATE.listFiles()) {
            if (file.getName().endsWith(".wfs")) {
                file.delete();
            }
        }
        for (File file : new File(STATE, "archive").listFiles()) {
            if (!archived.contains(file.getName())) {
                file.delete();
            }
        }
        FileUtils.deleteQuietly(FOLDER);
        for (String name : new String[] { "vsp-dom0-upgrade", "vsp-cdom-upgrade", "vsp-cdom-large-upgrade",
            "vsp-both-upgrade" }) {
            FileUtils.deleteQuietly(new File(REPOSITORY, name));
            FileUtils.deleteQuietly(new File(REPOSITORY, name + ".mf"));
        }
        // The contents of dom0/upg are removed, but the folder itself stays.
        FileUtils.cleanDirectory(new File(STUBS, "dom0/upg"));
        new File(STUBS, "dom0/root/setup_dom0_upgrade.log").delete();
        new File(STUBS, "lvm/VolGroup00/udom1").delete();
        FileUtils.deleteQuietly(new File(STUBS, "lvm/VolGroup00/udom1.fs"));
        // Only a symbolic link is removed here, so a real /dev/xvdh would be left in place.
        if (FileUtils.isSymlink(new File("/dev/xvdh"))) {
            new File("/dev/xvdh").delete();
        }
        FileUtils.writeByteArrayToFile(UDOM_XEN_CONFIG, udomXenConfig);
        new File(STUBS, "dom0/opt/jaltatia/vsp/xen/udom").delete();
        new File(STUBS, "dom0/etc/cron.d/deadman-cdom").delete();
        new File("/tmp/dom0.tgz").delete();
        new File("/tmp/udom").delete();
        new File("/tmp/swap_xen.log").delete();
        new File("/vspdata/backup/archive/backup_cdom_for_upgrade.tgz").delete();
        new File("/vspdata/alc").mkdirs();
        // The push listener is dropped so it cannot receive events from the next test's workflow.
        Contexts.getApplicationContext().remove("upgradePushListener");
    }

    @Test
    public void theDom0IsUpgradedRebootedAndCommitted() throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, "dom0"), FOLDER);
        String cid = select(new File(FOLDER, "vsp-dom0-upgrade.ovf").getPath());
        List<String> answer = browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade",
            "action=upgrade");
        // Starting the upgrade moves the browser to the workflow status page.
        assertTrue(answer.toString(), answer.contains("outcome: " + STATUS_PAGE));
        final List<EventObject> pushed = new ArrayList<EventObject>();
        // The listener is bound under a name in the application context so the status page can
        // reach it through the EL argument below.
        Contexts.getApplicationContext().set("upgradePushListener", new PushEventListener() {
            public void onEvent(EventObject event) {
                pushed.add(event);
            }
        });
        browser.post(STATUS_PAGE, "component=puWorkflow", "action=addListener", "arg=#{upgradePushListener}");

        // the status page follows the tasks up to the reboot
        waitFor("puWorkflow.workflowProgressSummary[5].state: COMPLETE",
            "get=puWorkflow.workflowProgressSummary[5].description,puWorkflow.workflowProgressSummary[5].state");
        answer = browser.post(STATUS_PAGE, "component=puWorkflow", "get=puWorkflow.workflowStatusMessage");
        assertTrue(answer.toString(), answer.contains("puWorkflow.workflowStatusMessage: PlatformUpgrade InProgress"));
        // At least one progress event reached the pushed listener while the tasks ran.
        assertFalse(pushed.isEmpty());
        answer = browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade", "action=viewLogs");
        assertTrue(answer.toString(), answer.contains("outcome: /sysmaint/platformupgrade/view-logs.xhtml"));
        String calls = calls();
        assertTrue(calls, calls.contains("tar -zxf '/tmp/dom0.tgz' -C '/upg'"));
        assertTrue(calls, calls.contains("dom0 setup_dom0_during_upgrade.sh"));
        assertTrue(calls, calls.contains("dom0 activate_image.sh"));
        assertTrue(new File(STUBS, "dom0/upg/etc/cron.d/deadman-dom0").isFile());
        // Before the reboot, the flag holds reason BOOT; after the commit it is gone.
        assertEquals("rollback_reason=BOOT", FileUtils.readFileToString(ROLLBACK_FLAG, "UTF-8"));

        rebootConsole();

        // the first login after the reboot disarms the dead-man switch
        browser = login(ConsoleServer.start());
        calls = calls();
        assertTrue(calls, calls.contains("ssh root@dom0.vsp rm -f /etc/cron.d/deadman-dom0;"));
        // The task name is given without the description prefix: "dom0_wait_..." is matched as
        // "platform_upgrade_task_desc_dom0_wait_...".
        waitForCommitOrRollback("dom0_wait_for_user_commit_or_rollback_task_after_reboot");

        // commit
        browser.post(STATUS_PAGE, "component=puWorkflow", "action=externalInput", "arg=COMMIT");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Complete", "get=puWorkflow.workflowStatusMessage");
        // The commit copies grub.confbak back over grub.conf and reinstalls GRUB.
        assertTrue(calls(), calls().contains("/bin/cp /boot/grub/grub.confbak /boot/grub/grub.conf; /sbin/grub-install hd0;"));
        assertFalse(DOM0_STATE.exists());
        assertFalse(ROLLBACK_FLAG.exists());
        assertTrue(archive().contains("WorkflowState=Complete"));
        // Dom0's reboot is logged after the workflow reports Complete, so it is polled for up to
        // 30 × 500 ms = 15 s.
        for (int i = 0; i < 30 && !calls().contains("dom0 shutdown -r now Dom0 rebooting for upgrade"); i++) {
            Thread.sleep(500);
        }
        assertTrue(calls(), calls().contains("dom0 shutdown -r now Dom0 rebooting for upgrade"));
    }

    @Test
    public void aRollbackAfterTheRebootIsShownUntilItIsAcknowledged() throws Exception {
        // as the Dom0 upgrade leaves its state when Dom0 reboots
        writeState(DOM0_STATE, "download_file_task", "copy_dom0_image_task", "backup_dom0_task",
            "prepare_to_start_new_dom0_task", "activate_image_task", "reboot_rebooting_task");
        FileUtils.writeStringToFile(ROLLBACK_FLAG, "rollback_reason=BOOT", "UTF-8");
        rebootConsole();
        browser = login(ConsoleServer.start());
        waitForCommitOrRollback("dom0_wait_for_user_commit_or_rollback_task_after_reboot");
        // the tasks read back from the state file carry no error
        List<String> answer = browser.post(STATUS_PAGE, "component=puWorkflow",
            "get=puWorkflow.workflowProgressSummary[0].state,puWorkflow.workflowProgressSummary[0].errorMsg");
        assertTrue(answer.toString(), answer.contains("puWorkflow.workflowProgressSummary[0].state: COMPLETE"));
        assertTrue(answer.toString(), answer.contains("puWorkflow.workflowProgressSummary[0].errorMsg: null"));

        browser.post(STATUS_PAGE, "component=puWorkflow", "action=externalInput", "arg=ROLLBACK");
        // The rollback is done when puWorkflow.condition turns false.
        answer = waitFor("puWorkflow.condition: false",
            "get=puWorkflow.workflowStatusMessage,puWorkflow.condition");
        assertTrue(answer.toString(), answer.contains("puWorkflow.workflowStatusMessage: PlatformUpgrade InRollback"));
        String calls = calls();
        assertTrue(calls, calls.contains("ssh root@dom0.vsp /sbin/grub-install --root-directory=/upg hd0 --no-floppy"));
        assertFalse(DOM0_STATE.exists());
        assertTrue(archive().contains("WorkflowState=RolledBack"));
        // A rollback chosen by the user rewrites the flag's reason as MANUAL.
        assertEquals("rollback_reason=MANUAL", FileUtils.readFileToString(ROLLBACK_FLAG, "UTF-8"));

        // after the reboot the notice is shown with its reason until it is acknowledged
        rebootConsole();
        browser = login(ConsoleServer.start());
        answer = browser.post(STATUS_PAGE, "component=puWorkflow",
            "get=puWorkflow.condition,puWorkflow.rollback,puWorkflow.rollbackType");
        assertTrue(answer.toString(), answer.contains("puWorkflow.condition: false"));
        assertTrue(answer.toString(), answer.contains("puWorkflow.rollback: true"));
        assertTrue(answer.toString(), answer.contains("puWorkflow.rollbackType: MANUAL"));
        // The acknowledgement clears the rollback shown on the page and deletes the flag file.
        answer = browser.post(STATUS_PAGE, "component=puWorkflow", "action=ackRollback", "get=puWorkflow.rollback");
        assertTrue(answer.toString(), answer.contains("puWorkflow.rollback: false"));
        assertFalse(ROLLBACK_FLAG.exists());
    }

    @Test
    public void theConsoleDomainIsUpgradedOnItsNewVolumeRebootedAndCommitted() throws Exception {
        upgrade("cdom", "vsp-cdom-upgrade.ovf");

        // the new volume appears here as /dev/xvdh, takes the image, runs its setup script and goes
        // again, and Dom0 starts the console domain on it
        waitFor("puWorkflow.workflowProgressSummary[5].state: IN_PROGRESS",
            "get=puWorkflow.workflowProgressSummary[5].state");
        // The console domain's restart is logged only after step 5 starts running, so it is polled
        // for up to 15 s.
        String reboot = "ssh root@dom0.vsp xm shutdown -w udom;xm start udom;";
        for (int i = 0; i < 30 && !calls().contains(reboot); i++) {
            Thread.sleep(500);
        }
        String calls = calls();
        assertTrue(calls, calls.contains("dom0 xm block-attach udom phy://dev/VolGroup00/udom1 /dev/xvdh w"));
        assertTrue(calls, calls.contains("cdom mount /dev/xvdh /cdom-upgrade"));
        assertTrue(calls, calls.contains("cdom setup_udom_during_upgrade.sh vsp-cdom-upgrade"));
        assertTrue(calls, calls.contains("dom0 xm block-detach udom /dev/xvdh"));
        assertTrue(calls, calls.contains(reboot));
        // The image was unpacked into the folder behind the new logical volume udom1.
        assertTrue(new File(STUBS, "lvm/VolGroup00/udom1.fs/opt/jaltatia/vsp/platformupgrade/scripts").isDirectory());
        assertFalse(new File("/dev/xvdh").exists());
        // Dom0's Xen configuration now boots the console domain from udom1.
        assertTrue(FileUtils.readFileToString(UDOM_XEN_CONFIG, "UTF-8").contains("phy:/dev/VolGroup00/udom1,xvda,w"));
        assertTrue(new File(STUBS, "dom0/etc/cron.d/deadman-cdom").isFile());

        // the console domain reboots: the new console makes its upgrade workflow anew (the old one
        // waits for the reboot in a step that takes no cancel, so it is left waiting)
        callsSeen = new File(STUBS, "calls.log").length();
        // The old workflow is dropped so the new login builds one from the state files.
        Contexts.getApplicationContext().remove("puWorkflow");
        browser = login(ConsoleServer.start());
        waitForCommitOrRollback("wait_for_user_commit_or_rollback_after_reboot");
        assertTrue(calls(), calls().contains("ssh root@dom0.vsp rm -f /etc/cron.d/deadman-cdom"));

        browser.post(STATUS_PAGE, "component=puWorkflow", "action=externalInput", "arg=COMMIT");
        List<String> answer = waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Complete",
            "get=puWorkflow.workflowStatusMessage,puWorkflow.condition");
        assertTrue(answer.toString(), answer.contains("puWorkflow.condition: false"));
        assertFalse(calls(), calls().contains("setup_udom_during_upgrade.sh"));
        assertTrue(archive().contains("WorkflowState=Complete"));
    }

    @Test
    public void theNewConsoleDomainKeepsTheMemoryOfTheCurrentOneWhenTheDescriptorGivesNone() throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, "cdom"), FOLDER);
        File ovf = new File(FOLDER, "vsp-cdom-upgrade.ovf");
        // The memory element is removed from the descriptor, so it gives no memory for the new
        // domain.
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(ovf, "UTF-8").replace(
            "<rasd:VirtualQuantity>1024</rasd:VirtualQuantity>", ""), "UTF-8");
        File manifest = new File(FOLDER, "vsp-cdom-upgrade.mf");
        // The manifest's SHA1 line for the descriptor is replaced with the digest of the edited
        // file, otherwise the changed descriptor would not match its manifest.
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, "UTF-8").replaceFirst(
            "SHA1\\(vsp-cdom-upgrade.ovf\\)= \\w+",
            "SHA1(vsp-cdom-upgrade.ovf)= " + DigestUtils.sha1Hex(FileUtils.readFileToByteArray(ovf))), "UTF-8");
        String cid = select(ovf.getPath());
        browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade", "action=upgrade");
        waitFor("puWorkflow.workflowProgressSummary[4].state: COMPLETE", "get=puWorkflow.workflowProgressSummary[4].state");

        // the current console domain has 2097152 KiB in libvirt
        String config = FileUtils.readFileToString(UDOM_XEN_CONFIG, "UTF-8");
        assertTrue(config, config.contains("phy:/dev/VolGroup00/udom1,xvda,w"));
        // 2097152 KiB / 1024 = 2048 MiB, which is written as both maxmem and memory.
        assertTrue(config, config.contains("maxmem = 2048\n"));
        assertTrue(config, config.contains("memory = 2048\n"));
        // The upgrade is cancelled once the configuration has been checked.
        browser.post(STATUS_PAGE, "component=puWorkflow", "action=cancel");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Cancelled", "get=puWorkflow.workflowStatusMessage");
    }

    @Test
    public void consoleDomainAndCombinedUpgradesStopWhenTheNewVolumeDoesNotFit() throws Exception {
        upgrade("cdom-large", "vsp-cdom-large-upgrade.ovf");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Failed", "get=puWorkflow.workflowStatusMessage");
        String calls = calls();
        // The volume is created first, and the failure comes when it does not fit.
        assertTrue(calls, calls.contains("dom0 lv_create udom1 102400"));
        assertTrue(calls, calls.contains("dom0 xm block-detach udom /dev/xvdh"));
        // The upgrade stops before the new volume is ever attached.
        assertFalse(calls, calls.contains("block-attach"));
        assertTrue(archive().contains("WorkflowState=Failed"));

        // The combined media is copied into the same folder beside the left-over cdom-large files.
        FileUtils.copyDirectory(new File(MEDIA, "both"), FOLDER);
        callsSeen = new File(STUBS, "calls.log").length();
        String cid = select(new File(FOLDER, "vsp-both-upgrade.ovf").getPath());
        browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade",
            "set.configurationBeansForGUI[0].selected=false", "set.configurationBeansForGUI[1].selected=true",
            "action=upgrade");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Failed", "get=puWorkflow.workflowStatusMessage");
        // All four images were downloaded into the repository before the combined upgrade stopped.
        for (String image : new String[] { "common.tgz", "udom.tgz", "dom0.tgz", "svm-disk.img.gz" }) {
            assertTrue(image, new File(REPOSITORY, "vsp-both-upgrade/" + image).isFile());
        }
        assertTrue(calls(), calls().contains("dom0 lv_create udom1 102400"));
        assertFalse(calls(), calls().contains("block-attach"));
    }

    @Test
    public void aRunningUpgradeIsCancelled() throws Exception {
        // Serves the dom0 media over HTTP, so select() picks the http media type.
        MediaServer web = new MediaServer(new File(MEDIA, "dom0"), "dom0.tgz");
        try {
            String cid = select(web.getUrl() + "vsp-dom0-upgrade.ovf");
            browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade", "action=upgrade");
            // The cancel is sent while the first task is still running.
            waitFor("puWorkflow.workflowProgressSummary[0].state: IN_PROGRESS",
                "get=puWorkflow.workflowProgressSummary[0].state");

            browser.post(STATUS_PAGE, "component=puWorkflow", "action=cancel");
            List<String> answer = waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Cancelled",
                "get=puWorkflow.workflowStatusMessage,puWorkflow.workflowInRollbackOrCancelledOrFailedOrCompleted");
            assertTrue(answer.toString(),
                answer.contains("puWorkflow.workflowInRollbackOrCancelledOrFailedOrCompleted: true"));
            // no task ended, so there is no state to keep
            assertFalse(DOM0_STATE.exists());
            // Dom0's image was never unpacked.
            assertFalse(calls(), calls().contains("tar -zxf '/tmp/dom0.tgz'"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            web.stop();
        }
    }

    @Test
    public void aCancelInThePauseBeforeTheConsoleDomainsRebootRollsBack() throws Exception {
        upgrade("cdom", "vsp-cdom-upgrade.ovf");
        // the step before the reboot ends, and the reboot step is built after a 10 s pause
        waitFor("puWorkflow.workflowProgressSummary[4].state: COMPLETE", "get=puWorkflow.workflowProgressSummary[4].state");
        assertTrue(new File(STUBS, "dom0/etc/cron.d/deadman-cdom").isFile());

        // The cancel lands before the reboot step exists, so the workflow rolls back instead.
        browser.post(STATUS_PAGE, "component=puWorkflow", "action=cancel");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Cancelled", "get=puWorkflow.workflowStatusMessage");
        assertFalse(calls(), calls().contains("xm shutdown -w udom"));
        // The Xen configuration is back exactly as it was before the upgrade.
        assertEquals(new String(udomXenConfig, "UTF-8"), FileUtils.readFileToString(UDOM_XEN_CONFIG, "UTF-8"));
        assertFalse(new File(STUBS, "dom0/etc/cron.d/deadman-cdom").exists());
        assertTrue(archive().contains("WorkflowState=Cancelled"));

        // a new upgrade starts (and stops, its volume not fitting)
        upgrade("cdom-large", "vsp-cdom-large-upgrade.ovf");
        waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Failed", "get=puWorkflow.workflowStatusMessage");
    }

    @Test
    public void theDummyTasksCreatorHandsOutItsStepsInTheirEventingTasks() throws Exception {
        final List<TaskEvent> events = new ArrayList<TaskEvent>();
        TaskListener progress = new TaskListener() {
            public void notify(TaskEvent event) {
                events.add(event);
            }
        };
        // A no-op task-list listener; only the task events passed to progress are checked.
        PlatformUpgradeTaskCreatorForDummyTasks creator = new PlatformUpgradeTaskCreatorForDummyTasks(
            new PlatformUpgradeWorkflowDataContainer(), new TaskListChangeListener() {
                public void taskListChanged(TaskListEvent event) {
                }

                public void taskListAdded(TaskListEvent event) {
                }
            }, progress);
        assertTrue(creator.getNextTask()[0] instanceof EventingTask);
        assertTrue(creator.getNextTask()[0] instanceof EventingTask);
        // The third task is taken and not run, so the next call hands out the wait.
        creator.getNextTask();

        // the wait for the user's commit takes the input and reports its start and end
        final Callable[] wait = creator.getNextTask();
        ((ListenerRegistry) wait[0]).addListener(progress);
        // The wait blocks in call() until the input arrives, so it runs on its own thread while
        // the test sends the input.
        Thread waiting = new Thread() {
            public void run() {
                try {
                    wait[0].call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        waiting.start();
        ExternalInputEvent commit = new ExternalInputEvent();
        commit.setData("COMMIT");
        ((ExternalEventListener) wait[0]).notify(commit);
        // At most 5 s for the wait to end after COMMIT.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        // Exactly two events: IN_PROGRESS when the wait starts and COMPLETE when the input ends
        // it.
        assertEquals(2, events.size());
        assertEquals(Task.TaskStatus.IN_PROGRESS, events.get(0).getTaskStatus());
        assertEquals(Task.TaskStatus.COMPLETE, events.get(1).getTaskStatus());
        assertEquals(PlatformUpgradeTaskCreatorForDummyTasks.WAIT_FOR_USER_COMMIT_TASK_ID, events.get(1).getTaskId());
    }

    @Test
    public void theExternalInputDummyTasksCreatorListsItsTasksWithOrWithoutAStateFile() throws Exception {
        final List<TaskListEvent> lists = new ArrayList<TaskListEvent>();
        TaskListChangeListener listener = new TaskListChangeListener() {
            public void taskListChanged(TaskListEvent event) {
            }

            public void taskListAdded(TaskListEvent event) {
                lists.add(event);
            }
        };
        // A .wfs file, so @After removes it.
        File state = new File(STATE, "PUExternalInputTestWorkflow.wfs");
        new PUExternalInputTestDummyTaskCreator(new PlatformUpgradeWorkflowDataContainer(), listener,
            new WorkflowPersistenceManagerImpl(state.getPath(), null));
        // With no state file, the creator adds a list of all four tasks.
        assertEquals(4, lists.get(0).getTaskProgressInfoList().size());

        // with its first two tasks done, it goes on with the wait for external input
        writeState(state, "dummy_task_3", "dummy_task_2");
        PUExternalInputTestDummyTaskCreator creator = new PUExternalInputTestDummyTaskCreator(
            new PlatformUpgradeWorkflowDataContainer(), listener, new WorkflowPersistenceManagerImpl(state.getPath(), null));
        // The second creator also reports one list, giving two in total.
        assertEquals(2, lists.size());
        assertTrue(creator.getNextTask()[0] instanceof ExternalEventListenerTask);
    }

    @Test
    public void theThirdDummyTaskReportsItsProgressToItsObservers() throws Exception {
        final List<Object> reports = new ArrayList<Object>();
        final DummyTask3 task = new DummyTask3();
        task.addObserver(new Observer() {
            public void update(Observable observable, Object report) {
                reports.add(((PercentComplete) report).getPercentComplete());
            }
        });
        Thread running = new Thread() {
            public void run() {
                try {
                    task.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        running.start();
        // each interrupt cuts one of its pauses short
        while (running.isAlive()) {
            running.interrupt();
            running.join(50);
        }
        // Five reports, in steps of 25 from 0 to 100.
        assertEquals(Arrays.asList((Object) 0, 25, 50, 75, 100), reports);
    }

    /** The services VM's descriptor properties are written to Dom0's file as they read. */
    @Test
    public void theServicesVmPropertiesAreWrittenToDom0AsTheyRead() throws Exception {
        TemplateBean descriptor = new TemplateBean();
        descriptor.setProductSectionBean(new ProductSectionBean());
        for (String[] property : new String[][] { { "name", "Services VM (small)" }, { "vendor", "Example Inc." } }) {
            PropertyBean bean = new PropertyBean();
            bean.setKey(property[0]);
            bean.setValue(property[1]);
            descriptor.getProductSectionBean().getPropertyBeans().add(bean);
        }
        // The path is given as Dom0 sees it; the file lands under the dom0 folder in STUBS.
        new SaveDescriptorPropertiesTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), descriptor,
            "/upg/services_vm.conf").call();
        // One key=value line per property, in the order they were added.
        assertEquals("name=Services VM (small)\nvendor=Example Inc.\n",
            FileUtils.readFileToString(new File(STUBS, "dom0/upg/services_vm.conf"), "UTF-8"));
    }

    /**
     * Puts the media's folder where the console finds it, selects its descriptor and starts the
     * upgrade, as the display page's button does.
     */
    private void upgrade(String media, String descriptor) throws Exception {
        FileUtils.copyDirectory(new File(MEDIA, media), FOLDER);
        String cid = select(new File(FOLDER, descriptor).getPath());
        browser.post(PAGES + "display.action", "cid=" + cid, "component=platformUpgrade", "action=upgrade");
    }

    /**
     * Finds the upgrade descriptor's folder, then downloads and parses the descriptor, as the
     * search and select pages do.
     *
     * @return the conversation of the upgrade pages
     */
    private String select(String descriptor) throws Exception {
        List<String> answer = browser.post(PAGES + "search.action", "component=platformUpgrade", "action=load");
        // The conversation id comes from the last answer line, which starts with "cid: ".
        String cid = answer.get(answer.size() - 1).substring("cid: ".length());
        // HTTP URLs use the http media type; anything else is taken as a path on the console
        // server.
        boolean web = descriptor.startsWith("http:");
        // The search gets the descriptor's folder up to its last slash:
        // ".../upgrade-workflow-test/vsp-dom0-upgrade.ovf" becomes ".../upgrade-workflow-test/".
        answer = browser.post(PAGES + "search.action", "cid=" + cid, "component=platformUpgrade",
            "set.selectedMedia=" + (web ? "http" : "vspserver"),
            "set.platformUpgradeURL=" + descriptor.substring(0, descriptor.lastIndexOf('/') + 1),
            "action=searchForPlatformUpgradeDescriptors");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        answer = browser.post(PAGES + "select.action", "cid=" + cid, "component=platformUpgrade",
            "set.selectedUpgradeDescriptor=" + descriptor, "action=downloadAndParseUpgradeDescriptorAndManifest");
        // A successful parse moves the browser on to the display page.
        assertTrue(answer.toString(), answer.contains("outcome: " + PAGES + "display.action"));
        return cid;
    }

    /**
     * What a reboot does to the console: the JVM of the old one ends (its workflow stopped here
     * by a cancel, whose archiving of the state file the reboot would not do, so the state file is
     * put back) and the new one makes its upgrade workflow anew, which looks at the state files.
     */
    private void rebootConsole() throws Exception {
        // Read before the cancel, which could remove it from the state folder.
        byte[] state = DOM0_STATE.exists() ? FileUtils.readFileToByteArray(DOM0_STATE) : null;
        List<String> before = Arrays.asList(new File(STATE, "archive").list());
        List<String> answer = browser.post(STATUS_PAGE, "component=puWorkflow", "get=puWorkflow.workflowInProgress");
        // Only a running workflow is cancelled; a finished or rolled-back one is left as is.
        if (answer.contains("puWorkflow.workflowInProgress: true")) {
            browser.post(STATUS_PAGE, "component=puWorkflow", "action=cancel");
            waitFor("puWorkflow.workflowStatusMessage: PlatformUpgrade Cancelled", "get=puWorkflow.workflowStatusMessage");
            // Archive files made by this cancel are deleted, since a real reboot would not archive
            // anything.
            for (File file : new File(STATE, "archive").listFiles()) {
                if (!before.contains(file.getName())) {
                    file.delete();
                }
            }
        }
        if (state != null) {
            FileUtils.writeByteArrayToFile(DOM0_STATE, state);
        }
        // With the workflow gone, the next request builds a new one from the state files.
        Contexts.getApplicationContext().remove("puWorkflow");
    }

    /**
     * Writes a workflow state file as the persistence manager does: one properties block per
     * completed task, with the given task description keys.
     */
    private static void writeState(File file, String... tasks) throws Exception {
        StringBuilder state = new StringBuilder();
        // A file name containing "Dom0", such as PlatformUpgradeDom0Workflow.wfs, gets the dom0
        // description prefix.
        String prefix = file.getName().contains("Dom0") ? "platform_upgrade_task_desc_dom0_" : "platform_upgrade_task_desc_";
        for (String task : tasks) {
            // Each task block begins with "#" and holds a random id, the prefixed description and
            // a complete state at 100 percent.
            state.append("#\ntaskId=").append(UUID.randomUUID()).append("\ntaskDesc=").append(prefix).append(task)
                .append("\nstartTime=00:00:00\nstate=COMPLETE\npercentComplete=100\neta=0\ntaskDurationEstimateInSeconds=5\n");
        }
        FileUtils.writeStringToFile(file, state.toString(), "UTF-8");
    }

    private static ConsoleServer.Client login(String url) throws Exception {
        ConsoleServer.Client client = new ConsoleServer.Client(url);
        // The login takes two posts: the user name starts the authentication, then the password
        // completes it.
        client.post("/vmmanager/login.action", "component=identity", "set.userNameEntered=vspadmin",
            "action=startAuthentication");
        client.post("/vmmanager/login.action", "component=identity", "set.password=VspAdmin123", "action=login");
        return client;
    }

    /**
     * Asks the status page until its answer holds the expected line (20 s at most).
     */
    private List<String> waitFor(String expected, String get) throws Exception {
        List<String> answer = null;
        // 80 tries at 250 ms each gives at most 20 s.
        for (int i = 0; i < 80; i++) {
            answer = browser.post(STATUS_PAGE, "component=puWorkflow", get);
            if (answer.contains(expected)) {
                return answer;
            }
            Thread.sleep(250);
        }
        // The last answer is included in the failure to show how far the workflow got.
        throw new AssertionError("no " + expected + " in " + answer);
    }

    /**
     * Asks the status page until the task waiting for the user's commit or rollback runs (20 s at
     * most).
     */
    private void waitForCommitOrRollback(String task) throws Exception {
        StringBuilder get = new StringBuilder("get=puWorkflow.workflowStatusMessage");
        // Rows 5 to 8 are asked for, where the commit-or-rollback task appears in both the Dom0
        // and the console domain workflows.
        for (int i = 5; i < 9; i++) {
            get.append(",puWorkflow.workflowProgressSummary[").append(i).append("].description");
            get.append(",puWorkflow.workflowProgressSummary[").append(i).append("].state");
        }
        List<String> answer = null;
        for (int i = 0; i < 80; i++) {
            answer = browser.post(STATUS_PAGE, "component=puWorkflow", get.toString());
            for (int row = 5; row < 9; row++) {
                String prefix = "puWorkflow.workflowProgressSummary[" + row + "].";
                // The row must name the task and show it running; a task that has already
                // completed does not match.
                if (answer.contains(prefix + "description: platform_upgrade_task_desc_" + task)
                    && answer.contains(prefix + "state: IN_PROGRESS")) {
                    assertTrue(answer.toString(),
                        answer.contains("puWorkflow.workflowStatusMessage: PlatformUpgrade InProgress"));
                    return;
                }
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no " + task + " running in " + answer);
    }

    /**
     * @return the calls of the host stand-ins since the test began
     */
    private String calls() throws Exception {
        RandomAccessFile log = new RandomAccessFile(new File(STUBS, "calls.log"), "r");
        try {
            // Reads from the saved offset to the current end of the log.
            log.seek(callsSeen);
            byte[] bytes = new byte[(int) (log.length() - callsSeen)];
            log.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            log.close();
        }
    }

    /**
     * @return the state files the test's workflows archived, one after the other
     */
    private String archive() throws Exception {
        StringBuilder text = new StringBuilder();
        // Appends the contents of every archive file not present before the test; the order is the
        // listing order.
        for (File file : new File(STATE, "archive").listFiles()) {
            if (!archived.contains(file.getName())) {
                text.append(FileUtils.readFileToString(file, "UTF-8"));
            }
        }
        return text.toString();
    }
}
