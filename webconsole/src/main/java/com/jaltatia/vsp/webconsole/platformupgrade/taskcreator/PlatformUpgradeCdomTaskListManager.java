/*
 * Builds and keeps the ordered list of progress entries for a console-domain platform upgrade,
 * keyed by task ID, and publishes it through a change multicaster. On construction it first tries
 * to load a persisted list; if one comes back it is restored and completed reboot, wait-for-user
 * and commit-or-rollback entries are added as after-reboot state, otherwise a fresh list is built
 * whose download entry depends on the data container. The constructor then fires an added event
 * with a snapshot of all entries. Later, changeList edits one entry's description and fires a
 * changed event, and each new listener triggers another added event.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.TaskListChangeMulticaster;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class PlatformUpgradeCdomTaskListManager {


    // define UUID for each task type
    public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID = UUID.randomUUID().toString();
    /**
     * Each task has a DESC string and a DEF string, both handed to the TaskProgressInfo
     * constructor, plus in most cases an estimated duration.
     */
    public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC = "platform_upgrade_task_desc_verify_version_and_manifest_info";
    public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC_DEF = "Verifying version and manifest information.";
    /**
     * Durations appear to be seconds: the reboot estimate is multiplied by 1000 to get
     * milliseconds when back-dating the reboot start time.
     */
    public static final long VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ESTIMATED_TIME_DURATION = 5L;

    public static final String VERIFY_AVAILABLE_DISKSPACE_TASK_ID = UUID.randomUUID().toString();
    public static final String VERIFY_AVAILABLE_DISKSPACE_TASK_DESC = "platform_upgrade_task_desc_verify_available_diskspace";
    public static final String VERIFY_AVAILABLE_DISKSPACE_TASK_DESC_DEF = "Making sure that enough disk space is available.";
    public static final long VERIFY_AVAILABLE_DISKSPACE_TASK_ESTIMATED_TIME_DURATION = 3L;

    public static final String DOWNLOAD_FILE_TASK_ID = UUID.randomUUID().toString();
    public static final String DOWNLOAD_FILE_TASK_DESC = "platform_upgrade_task_desc_download_file";
    public static final String DOWNLOAD_FILE_TASK_DESC_DEF = "Downloading the console domain's image.";
    /**
     * Used instead of the normal download description when the data container reports no download
     * is needed; the same DOWNLOAD_FILE_TASK_ID is kept so the entry's slot in the list does not
     * change.
     */
    public static final String DOWNLOAD_FILE_TASK_DESC_SKIPPED =  "platform_upgrade_task_desc_download_file_skipped";
    public static final String DOWNLOAD_FILE_TASK_DESC_SKIPPED_DEF = "Console domain's image was uploaded.  Skipping download";
    public static final long DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION = 16L;
    public static final long DOWNLOAD_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION = 1L;


    public static final String PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID = UUID.randomUUID().toString();
    public static final String PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_DESC = "platform_upgrade_task_desc_prepare_to_install_cdom_upgrade_image";
    public static final String PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_DESC_DEF = "Preparing to install console domain's upgrade image.";
    public static final long PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ESTIMATE_TIME_DURATION = 12L;

    public static final String COPY_CDOM_IMAGE_TASK_ID = UUID.randomUUID().toString();
    public static final String COPY_CDOM_IMAGE_TASK_DESC = "platform_upgrade_task_desc_copy_cdom_image";
    public static final String COPY_CDOM_IMAGE_TASK_DESC_DEF = "Installing cdom upgrade image.";
    public static final long COPY_CDOM_IMAGE_TASK_ESTIMATE_TIME_DURATION = 60L;

    public static final String PREPARE_TO_START_NEW_CDOM_TASK_ID = UUID.randomUUID().toString();
    public static final String PREPARE_TO_START_NEW_CDOM_TASK_DESC = "platform_upgrade_task_desc_prepare_to_start_new_cdom";
    public static final String PREPARE_TO_START_NEW_CDOM_TASK_DESC_DEF = "Preparing to start the new console domain. There will be a need to relogin.";
    public static final long PREPARE_TO_START_NEW_CDOM_ESTIMATE_TIME_DURATION = 5L;

    public static final String REBOOT_TASK_ID = UUID.randomUUID().toString();
    public static final String REBOOT_TASK_DESC = "platform_upgrade_task_desc_reboot";
    public static final String REBOOT_TASK_DESC_DEF = "Reboot Console Domain.";
    public static final String REBOOT_REBOOTING_TASK_DESC = "platform_upgrade_task_desc_reboot_rebooting";
    public static final String REBOOT_REBOOTING_TASK_DESC_DEF = "REBOOTING Console Domain...";
    /**
     * Also used to back-date the completed reboot entry's start time on recovery, 60 seconds
     * before the list was rebuilt.
     */
    public static final long REBOOT_TASK_ESTIMATE_TIME_DURATION = 60L;

    public static final String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID = UUID.randomUUID().toString();
    public static final String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC = "platform_upgrade_task_desc_wait_for_user_commit_or_rollback";
    public static final String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Wait for user input to Commit or Rollback upgrade.";

    public static final String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_AFTER_REBOOT = "platform_upgrade_task_desc_wait_for_user_commit_or_rollback_after_reboot";
    public static final String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_AFTER_REBOOT_DEF = "Back after reboot. Waiting for user input to Commit or Rollback upgrade.";

    public static final String COMMIT_OR_ROLLBACK_TASK_ID = UUID.randomUUID().toString();
    public static final String COMMIT_OR_ROLLBACK_TASK_DESC = "platform_upgrade_task_desc_commit_or_rollback";
    public static final String COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Commit or Rollback.";
    public static final long COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION = 5L;

    public static final String COMMIT_PLATFORM_UPGRADE_TASK_DESC = "platform_upgrade_task_desc_commit_platform_upgrade";
    public static final String COMMIT_PLATFORM_UPGRADE_TASK_DESC_DEF = "Committing   Platform Upgrade.";

    public static final String ROLLBACK_PLATFORM_UPGRADE_TASK_DESC = "platform_upgrade_task_desc_rollback_platform_upgrade";
    public static final String ROLLBACK_PLATFORM_UPGRADE_TASK_DESC_DEF = "Rollback   Platform Upgrade.";




    /**
     * Insertion order of a LinkedHashMap is the order of the list sent to listeners; putting a key
     * that already exists replaces the value but keeps its original position.
     */
    private LinkedHashMap<String, TaskProgressInfo> linkedHashMapForTaskList;
    private PlatformUpgradeWorkflowDataContainer dataContainer;
    private TaskListChangeMulticaster taskListChangeMulticaster;

    private WorkflowPersistenceManager persistenceManager;

    /**
     * Number of entries loaded from persistence, taken before the after-reboot entries are added;
     * zero when load threw IOException or returned an empty list.
     */
    private  int numberOfTasksInRecoveredList;
    private static Logger logger = LoggerHelper.getLogger(PlatformUpgradeCdomTaskListManager.class);

    /**
     * All three dependencies must be non-null or a RuntimeException is thrown; they are stored
     * before the list is built because building it reads both the persistence manager and the data
     * container.
     */
    public PlatformUpgradeCdomTaskListManager(PlatformUpgradeWorkflowDataContainer dataContainer,
                                         TaskListChangeMulticaster taskListChangeMulticaster,
                                         WorkflowPersistenceManager persistenceManager){
        if (dataContainer == null) {
            throw new RuntimeException("dataContainer  is null");
        }

        if (persistenceManager  == null) {
            throw new RuntimeException("persistence manager is null");
        }

        if (taskListChangeMulticaster  == null) {
            throw new RuntimeException("task list change multicaster is null");
        }

        this.dataContainer = dataContainer;
        this.taskListChangeMulticaster = taskListChangeMulticaster;
        this.persistenceManager = persistenceManager;

        // Created before initialization, which fills it in place.
        linkedHashMapForTaskList = new  LinkedHashMap<String,TaskProgressInfo>();

        initializeLinkedHashmapForTaskList();
        // The values are copied into a new ArrayList so the event carries a snapshot rather than a
        // view of the live map.
        taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values())));

    }

    /**
     * Fills the map either from the persisted list plus after-reboot entries, or, when nothing was
     * recovered, from the fresh initial list; it also sets numberOfTasksInRecoveredList.
     */
    private void initializeLinkedHashmapForTaskList() {
        List<TaskProgressInfo>  recoveredList = new ArrayList<TaskProgressInfo>();
        try  {
            // If load throws IOException, recoveredList stays the empty list created above, which
            // leads to the fresh-list branch below.
            recoveredList = persistenceManager.load();
        }

        catch (IOException e) {
            logger.info("got IOException. Assuming there is no workflow file to recover from." +
                    "We are not in recovery mode for PlatformUpgradeWorkflow", e);
        }

        numberOfTasksInRecoveredList = recoveredList.size();
        for (TaskProgressInfo taskProgressInfo : recoveredList) {
            // Restored entries are keyed by their own saved IDs and go into the map in the order
            // load returned them.
            linkedHashMapForTaskList.put(taskProgressInfo.getTaskId(), taskProgressInfo) ;
        }

        // this is the case of being called after reboot
        // we need to add (for UI) reboot completed, wait for user, and commit|rollback tasks
        if (recoveredList.size() > 0) {
            // Back-dates the reboot start by its estimate: 60 * 1000 = 60000 ms, so at 10:05:30
            // the shown start time is 10:04:30. SimpleDateFormat uses the default time zone and a
            // 24-hour clock.
            Date date = new Date(System.currentTimeMillis() - (PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION * 1000L));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String startTime = sdf.format(date);
            // The reboot entry is created as already COMPLETE at 100 percent, with no estimated
            // end time and no child tasks.
            linkedHashMapForTaskList.put( PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ID,
                    new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ID,
                            PlatformUpgradeCdomTaskListManager.REBOOT_TASK_DESC,
                            PlatformUpgradeCdomTaskListManager.REBOOT_TASK_DESC_DEF,
                            startTime,
                            Task.TaskStatus.COMPLETE.toString(),
                            100,
                            (new Long(0)),
                            PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION,
                            "",  // no estimated end time
                            null)) ;  // no children tasks

            // The wait entry uses the three-argument constructor, so no estimated duration is
            // given.
            linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                    new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                            PlatformUpgradeCdomTaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC,
                            PlatformUpgradeCdomTaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF)) ;
            // The commit-or-rollback entry comes last, after the wait entry, matching its place in
            // the fresh list.
            linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                    new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                            PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_DESC,
                            PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_DESC_DEF,
                            (new Long(PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION)))) ;
        }
        // this is case of being called from constructor when recovered task list is empty.
        if (linkedHashMapForTaskList.size() == 0) {
            // Reached only when nothing was recovered, since a non-empty recovered list also adds
            // at least three entries above; the returned list is ignored because the entries are
            // added to the map directly.
            getInitialTaskList();
        }
    }


    /**
     * Puts eight entries into the shared map in display order, from version/manifest check through
     * commit-or-rollback, and returns a copy of all values.
     */
    private List<TaskProgressInfo> getInitialTaskList() {

        linkedHashMapForTaskList.put(VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID,
                new TaskProgressInfo(VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID,
                        VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC,
                        VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC_DEF)) ;

        // Example: if a download is needed the entry has the normal description and a 16 estimate;
        // if not it has the skipped description and a 1 estimate.
        if (dataContainer.isDownloadNecessary()) {
            linkedHashMapForTaskList.put(DOWNLOAD_FILE_TASK_ID,
                    new TaskProgressInfo(DOWNLOAD_FILE_TASK_ID, DOWNLOAD_FILE_TASK_DESC,
                            DOWNLOAD_FILE_TASK_DESC_DEF,
                            new Long(DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION)));
        }
        else {
            linkedHashMapForTaskList.put(DOWNLOAD_FILE_TASK_ID ,
                    new TaskProgressInfo(DOWNLOAD_FILE_TASK_ID,
                            DOWNLOAD_FILE_TASK_DESC_SKIPPED,
                            DOWNLOAD_FILE_TASK_DESC_SKIPPED_DEF,
                            new Long(DOWNLOAD_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION))) ;
        }

        linkedHashMapForTaskList.put(PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
                new TaskProgressInfo(PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
                        PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_DESC,
                        PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_DESC_DEF,
                        new Long(PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ESTIMATE_TIME_DURATION))) ;

        linkedHashMapForTaskList.put(COPY_CDOM_IMAGE_TASK_ID,
                new TaskProgressInfo(COPY_CDOM_IMAGE_TASK_ID,
                        COPY_CDOM_IMAGE_TASK_DESC,
                        COPY_CDOM_IMAGE_TASK_DESC_DEF,
                        new Long(COPY_CDOM_IMAGE_TASK_ESTIMATE_TIME_DURATION))) ;

        linkedHashMapForTaskList.put(PREPARE_TO_START_NEW_CDOM_TASK_ID,
                new TaskProgressInfo(PREPARE_TO_START_NEW_CDOM_TASK_ID,
                        PREPARE_TO_START_NEW_CDOM_TASK_DESC,
                        PREPARE_TO_START_NEW_CDOM_TASK_DESC_DEF,
                        new Long(PREPARE_TO_START_NEW_CDOM_ESTIMATE_TIME_DURATION))) ;

        // The reboot estimate is passed as a primitive long here and boxed by the compiler, unlike
        // the explicit new Long used elsewhere.
        linkedHashMapForTaskList.put(REBOOT_TASK_ID,
                new TaskProgressInfo(REBOOT_TASK_ID,
                        REBOOT_TASK_DESC,
                        REBOOT_TASK_DESC_DEF,
                        REBOOT_TASK_ESTIMATE_TIME_DURATION)) ;

        linkedHashMapForTaskList.put(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                new TaskProgressInfo(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                        WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC,
                        WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF)) ;

        linkedHashMapForTaskList.put(COMMIT_OR_ROLLBACK_TASK_ID,
                new TaskProgressInfo( COMMIT_OR_ROLLBACK_TASK_ID,
                        COMMIT_OR_ROLLBACK_TASK_DESC,
                        COMMIT_OR_ROLLBACK_TASK_DESC_DEF,
                        new Long(COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION) )) ;


        // Returns a fresh ArrayList, so callers changing it do not touch the map.
        return new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values());

    }

    /**
     * Throws RuntimeException when taskId is not a key. The entry is changed in place, so its
     * position in the list stays the same; a changed event with a Vector snapshot of all entries
     * follows.
     */
    public void changeList(String taskId, String taskDesc){
        if (linkedHashMapForTaskList.get(taskId) == null) {
            throw  new RuntimeException ("no value for id " + taskId);
        }
        TaskProgressInfo tpi =  linkedHashMapForTaskList.get(taskId);
        tpi.setDescription(taskDesc);
        Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo>(linkedHashMapForTaskList.values());
        taskListChangeMulticaster.fireTaskListChangedEvent(new TaskListEvent(taskProgressInfoList));
    }

    /**
     * The snapshot is taken before registration, then an added event with the full current list is
     * fired through the multicaster so the new listener receives it; the multicaster's addListener
     * result is returned whatever it is.
     */
    public boolean addListener(TaskListChangeListener listener){
        Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo>(linkedHashMapForTaskList.values());
        boolean result =  taskListChangeMulticaster.addListener(listener);
        taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(taskProgressInfoList));
        return(result);
    }

    /**
     * Delegates directly to the multicaster and returns its result.
     */
    public boolean clearAllListeners(){
        return( taskListChangeMulticaster.clearAllListeners()  );
    }

    /**
     * A value above zero means the list was restored from persistence and the after-reboot entries
     * were added.
     */
    public int getNumberOfTasksInRecoveredList() {
        return numberOfTasksInRecoveredList;
    }
}
