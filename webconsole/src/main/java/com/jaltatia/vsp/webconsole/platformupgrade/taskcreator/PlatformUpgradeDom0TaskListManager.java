/*
 * Builds the ordered, id-keyed list of progress entries for the Domain-0 upgrade and publishes it
 * through the change multicaster. The constructor does all of the setup. It loads any persisted
 * entries, and when some were recovered it appends reboot, wait and commit-or-rollback entries. It
 * falls back to the full eight-task list only when nothing was recovered, and then fires one added
 * event. After that, changeList edits one entry's description in place and fires a changed event
 * carrying every entry. addListener registers a listener and fires a fresh added event. The shared
 * map's insertion order is the row order every event carries.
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

/**
 * Builds and maintains the task list of the Domain-0 platform upgrade and
 * notifies the task list change multicaster about it.
 */
public class PlatformUpgradeDom0TaskListManager {
	/**
	 * Each task id is a random UUID made once when the class loads, so ids differ from one JVM run
	 * to the next; recovered entries keep the ids they were persisted with.
	 */
	public final static String DOWNLOAD_FILE_TASK_ID = UUID.randomUUID().toString();
	/**
	 * Each task pairs a DESC key-like string with a DESC_DEF readable default text, and both are
	 * handed to TaskProgressInfo together.
	 */
	public final static String DOWNLOAD_FILE_TASK_DESC      = "platform_upgrade_task_desc_dom0_download_file_task";
	public final static String DOWNLOAD_FILE_TASK_DESC_DEF  = "Downloading the Domain-0's image.";
	public final static String DOWNLOAD_FILE_TASK_DESC_SKIPPED    = "platform_upgrade_task_desc_dom0_download_file_task_skipped";
	public final static String DOWNLOAD_FILE_TASK_DESC_SKIPPED_DEF= "Domain-0's image was already uploaded.";
	/**
	 * Estimates are in seconds: the recovery path multiplies the reboot estimate by 1000 to get
	 * milliseconds.
	 */
	public final static long   DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION = 15;
	public final static long   DOWNLOAD_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION = 1;

	public final static String BACKUP_DOM0_TASK_ID       = UUID.randomUUID().toString();
	public final static String BACKUP_DOM0_TASK_DESC     = "platform_upgrade_task_desc_dom0_backup_dom0_task";
	public final static String BACKUP_DOM0_TASK_DESC_DEF = "Backing up System Platform.";
	public final static long BACKUP_DOM0_TASK_ESTIMATED_TIME_DURATION = 12;

	public final static String COPY_DOM0_IMAGE_TASK_ID       = UUID.randomUUID().toString();
	public final static String COPY_DOM0_IMAGE_TASK_DESC     = "platform_upgrade_task_desc_dom0_copy_dom0_image_task";
	public final static String COPY_DOM0_IMAGE_TASK_DESC_DEF = "Installing dom0 upgrade image.";
	public final static long COPY_DOM0_IMAGE_TASK_ESTIMATE_TIME_DURATION = 60;


	public final static String PREPARE_TO_START_NEW_DOM0_TASK_ID       = UUID.randomUUID().toString();
	public final static String PREPARE_TO_START_NEW_DOM0_TASK_DESC     = "platform_upgrade_task_desc_dom0_prepare_to_start_new_dom0_task";
	public final static String PREPARE_TO_START_NEW_DOM0_TASK_DESC_DEF = "Prepare to start new Domain-0.";
	public final static long PREPARE_TO_START_NEW_DOM0_TASK_ESTIMATE_TIME_DURATION = 5;


	public final static String ACTIVATE_IMAGE_TASK_ID = UUID.randomUUID().toString();
	public final static String ACTIVATE_IMAGE_TASK_DESC = "platform_upgrade_task_desc_dom0_activate_image_task";
	public final static String ACTIVATE_IMAGE_TASK_DESC_DEF = "Activate Domain-0 Image.";
	public static final long ACTIVATE_IMAGE_TASK_ESTIMATE_TIME_DURATION = 15;

	public final static String REBOOT_TASK_ID       = UUID.randomUUID().toString();
	public final static String REBOOT_TASK_DESC     = "platform_upgrade_task_desc_dom0_reboot_task";
	public final static String REBOOT_TASK_DESC_DEF = "Reboot Domain-0.";
	/**
	 * Alternate text for the reboot row; changeList can put such a description onto an existing
	 * entry by its id.
	 */
	public final static String REBOOT_REBOOTING_TASK_DESC = "platform_upgrade_task_desc_dom0_reboot_rebooting_task";
	public final static String REBOOT_REBOOTING_TASK_DESC_DEF = "REBOOTING Domain-0...";
	public final static long   REBOOT_TASK_ESTIMATE_TIME_DURATION = 18*60; // 18 minutes = 1080 seconds


	public final static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID       = UUID.randomUUID().toString();
	public final static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC     = "platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task";
	public final static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Wait for user input to Commit or Rollback upgrade.";
	public final static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_AFTER_REBOOT   = "platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task_after_reboot";
	public final static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_AFTER_REBOOT_DEF = "Back after reboot. Waiting for user input to Commit or Rollback upgrade.";

	public final static String COMMIT_OR_ROLLBACK_TASK_ID       = UUID.randomUUID().toString();
	public final static String COMMIT_OR_ROLLBACK_TASK_DESC     = "platform_upgrade_task_desc_dom0_commit_or_rollback_task";
	public final static String COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Commit or Rollback";
	public final static long   COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION = 5;

	/**
	 * The commit and rollback descriptions have no task id of their own, so they can only be shown
	 * by placing them on an existing row.
	 */
	public final static String COMMIT_PLATFORM_UPGRADE_TASK_DESC        = "platform_upgrade_task_desc_dom0_commit_platform_upgrade_task";
	public final static String COMMIT_PLATFORM_UPGRADE_TASK_DESC_DEF    = "Committing " + "  Platform Upgrade.";

	public final static String ROLLBACK_PLATFORM_UPGRADE_TASK_DESC        = "platform_upgrade_task_desc_dom0_rollback_platform_upgrade_task";
	public final static String ROLLBACK_PLATFORM_UPGRADE_TASK_DESC_DEF    = "Rollback " + "  Platform Upgrade.";


	/**
	 * Keyed by task id and kept in insertion order, which is the row order every event carries; a
	 * put on an existing key replaces the entry but keeps its position.
	 */
	private LinkedHashMap<String, TaskProgressInfo> linkedHashMapForTaskList;
	private PlatformUpgradeWorkflowDataContainer dataContainer;
	private TaskListChangeMulticaster taskListChangeMulticaster;

	private WorkflowPersistenceManager persistenceManager;
	/**
	 * Counts only the entries returned by the persistence manager, not the three appended during
	 * recovery; it is 0 on a fresh start or after an IOException.
	 */
	private int numberOfTasksInRecoveredList;

	private static Logger logger = LoggerHelper.getLogger(PlatformUpgradeDom0TaskListManager.class);


	/**
	 * All three dependencies are checked before any field is set, so a null argument throws a
	 * RuntimeException and no event is fired.
	 */
	public PlatformUpgradeDom0TaskListManager(PlatformUpgradeWorkflowDataContainer dataContainer, TaskListChangeMulticaster taskListChangeMulticaster, WorkflowPersistenceManager persistenceManager) {
		if (dataContainer == null) {
			throw new RuntimeException("dataContainer  is null");
		}
		if (persistenceManager == null) {
			throw new RuntimeException("persistence manager is null");
		}
		if (taskListChangeMulticaster == null) {
			throw new RuntimeException("task list change multicaster is null");
		}

		this.dataContainer      = dataContainer;
		this.taskListChangeMulticaster = taskListChangeMulticaster;
		this.persistenceManager = persistenceManager;
		linkedHashMapForTaskList= new LinkedHashMap<String, TaskProgressInfo>();

		// if we are recovering (i.e. persistence file present on disk) then use that
		// to populate.
		initializeLinkedHashmapForTaskList();

		// The values are copied into a new list, so later map changes don't alter this event's
		// list, though the TaskProgressInfo objects themselves are shared.
		taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values())));
	}


	/**
	 * Two outcomes: recovered entries followed by reboot, wait and commit-or-rollback entries, or,
	 * when nothing comes back from the load, the initial list of eight tasks.
	 */
	private void initializeLinkedHashmapForTaskList() {
		List<TaskProgressInfo> recoveredList = new ArrayList<TaskProgressInfo>();
		try {
			// An IOException is treated as "no recovery file" and leaves the list empty; other
			// exceptions from load propagate out of the constructor.
			recoveredList = persistenceManager.load();
		} catch (IOException e) {
			logger.info("got IOException. Assuming there is no workflow file to recover from." +
					"We are not in recovery mode for PlatformUpgradeWorkflow",e);
		}
		// Taken before the appended entries, so with three persisted tasks this is 3 even though
		// the map then holds up to 6.
		numberOfTasksInRecoveredList = recoveredList.size();
		for (TaskProgressInfo taskProgressInfo : recoveredList) {
			// If two loaded entries share an id, the later one replaces the earlier one but keeps
			// the earlier one's position.
			linkedHashMapForTaskList.put(taskProgressInfo.getTaskId(), taskProgressInfo);
		}

		// we specifically add the reboot, wait and rollback/commit tasks
		if (recoveredList.size() > 0) {
			// Pretends the reboot started one full reboot estimate ago. For example, at 10:30:00
			// the shown start time is 10:12:00.
			Date date = new Date(System.currentTimeMillis()- (REBOOT_TASK_ESTIMATE_TIME_DURATION * 1000) ); // get 18 minutes before current time as the time reboot was started
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String startTime = sdf.format(date);

			// The reboot row is recorded as COMPLETE at 100 percent with the back-dated start time
			// and the full 1080-second estimate; if a recovered entry already used this run's
			// reboot id it is replaced in place.
			linkedHashMapForTaskList.put(REBOOT_TASK_ID, new TaskProgressInfo(REBOOT_TASK_ID, REBOOT_TASK_DESC, REBOOT_TASK_DESC_DEF,
					startTime, Task.TaskStatus.COMPLETE.toString(), new Integer(100),  new Long(0), new Long(REBOOT_TASK_ESTIMATE_TIME_DURATION), "", null));

			// The wait row uses the plain description, not the AFTER_REBOOT variant.
			linkedHashMapForTaskList.put(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
					new TaskProgressInfo(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
							WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC,
							WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF
					));

			linkedHashMapForTaskList.put(COMMIT_OR_ROLLBACK_TASK_ID, new TaskProgressInfo(COMMIT_OR_ROLLBACK_TASK_ID,
					COMMIT_OR_ROLLBACK_TASK_DESC, COMMIT_OR_ROLLBACK_TASK_DESC_DEF,
					new Long(COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION)));

		}

		// Recovery always adds three entries, so this fallback runs only when the load produced no
		// entries.
		if (linkedHashMapForTaskList.size() == 0 ) {
			// The returned list is ignored here; the call matters only for its puts into the map.
			getInitialTaskList();
		}
	}

	/**
	 * Insertion order, and so display order, is download, copy image, backup, prepare, activate,
	 * reboot, wait, commit-or-rollback; copy comes before backup even though the constants are
	 * declared the other way round.
	 */
	private List<TaskProgressInfo> getInitialTaskList() {
		linkedHashMapForTaskList.put(DOWNLOAD_FILE_TASK_ID, new TaskProgressInfo(DOWNLOAD_FILE_TASK_ID, DOWNLOAD_FILE_TASK_DESC, DOWNLOAD_FILE_TASK_DESC_DEF, DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION));
		linkedHashMapForTaskList.put(COPY_DOM0_IMAGE_TASK_ID, new TaskProgressInfo(COPY_DOM0_IMAGE_TASK_ID, COPY_DOM0_IMAGE_TASK_DESC, COPY_DOM0_IMAGE_TASK_DESC_DEF, COPY_DOM0_IMAGE_TASK_ESTIMATE_TIME_DURATION));
		linkedHashMapForTaskList.put(BACKUP_DOM0_TASK_ID, new TaskProgressInfo(BACKUP_DOM0_TASK_ID, BACKUP_DOM0_TASK_DESC, BACKUP_DOM0_TASK_DESC_DEF, BACKUP_DOM0_TASK_ESTIMATED_TIME_DURATION));
		linkedHashMapForTaskList.put(PREPARE_TO_START_NEW_DOM0_TASK_ID, new TaskProgressInfo(PREPARE_TO_START_NEW_DOM0_TASK_ID, PREPARE_TO_START_NEW_DOM0_TASK_DESC, PREPARE_TO_START_NEW_DOM0_TASK_DESC_DEF, PREPARE_TO_START_NEW_DOM0_TASK_ESTIMATE_TIME_DURATION));
		linkedHashMapForTaskList.put(ACTIVATE_IMAGE_TASK_ID, new TaskProgressInfo(ACTIVATE_IMAGE_TASK_ID, ACTIVATE_IMAGE_TASK_DESC, ACTIVATE_IMAGE_TASK_DESC_DEF, ACTIVATE_IMAGE_TASK_ESTIMATE_TIME_DURATION));
		linkedHashMapForTaskList.put(REBOOT_TASK_ID, new TaskProgressInfo(REBOOT_TASK_ID, REBOOT_TASK_DESC, REBOOT_TASK_DESC_DEF, REBOOT_TASK_ESTIMATE_TIME_DURATION));
		linkedHashMapForTaskList.put(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
				new TaskProgressInfo(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
				WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC,
				WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF
		));
		linkedHashMapForTaskList.put(COMMIT_OR_ROLLBACK_TASK_ID, new TaskProgressInfo(COMMIT_OR_ROLLBACK_TASK_ID,  COMMIT_OR_ROLLBACK_TASK_DESC, COMMIT_OR_ROLLBACK_TASK_DESC_DEF, new Long(COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION)));

		return new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values());
	}


	/**
	 * An unknown id throws before anything changes; otherwise the shared entry is changed in
	 * place, and the changed event carries a copy of the whole list, not just the edited entry.
	 */
	public void changeList(String taskId, String taskDesc) {
		if (linkedHashMapForTaskList.get(taskId) == null) {
			throw new RuntimeException("no value for id " + taskId);
		}
		TaskProgressInfo tpi = linkedHashMapForTaskList.get(taskId);
		tpi.setDescription(taskDesc);

		Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo> (linkedHashMapForTaskList.values());
		taskListChangeMulticaster.fireTaskListChangedEvent(new TaskListEvent(taskProgressInfoList));
	}


	/**
	 * The snapshot is taken before registering, and the added event goes out through the
	 * multicaster rather than only to the new listener; it is fired even when registration returns
	 * false.
	 */
	public boolean addListener(TaskListChangeListener listener) {
		Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo> (linkedHashMapForTaskList.values());
		boolean result = taskListChangeMulticaster.addListener(listener);
		// new listener, so fire new TaskAddedEvent
		taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(taskProgressInfoList));
		return result;
	}

	public boolean clearAllListeners() {
		return taskListChangeMulticaster.clearAllListeners();
	}

	public int getNumberOfTasksInRecoveredList() {
		return numberOfTasksInRecoveredList;
	}


}
