/*
 * Builds the Domain-0 platform upgrade workflow one step at a time. Each getNextTask call advances
 * a counter and returns the task array for that step: image download (or a no-op when the image
 * was uploaded), copy, backup, preparation, image activation and reboot, then a wait for external
 * input, and finally commit or rollback. Most steps wrap their work in an EventingTask, which
 * carries the task-list id, a message key, a default text and an estimated duration, and then in a
 * PersistableTask. The constructor reads the recovered task list so that a run resumed after the
 * reboot continues at the wait step. getNextRollbackTask reads the same counter to choose what to
 * undo.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskListChangeMulticaster;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.BackupVspTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CompositeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CopyImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeadMansSwitchTaskInHAScenario;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.NoOpTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.WaitForeverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.ActivateImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.DeadManSwitchDom0CronJobInHa;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadInfoForWrapper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.util.concurrent.Callable;

public class PlatformUpgradeDom0TaskCreator extends BasePlatformUpgradeTaskCreator implements TaskCreator {
	
	/**
	 * Both counts are 6, which matches cases 1 to 6 of getNextTask, the steps created up to and
	 * including the reboot.
	 */
	public static final int EXPECTED_TASK_COUNT_AFTER_REBOOT = 6;
	public static final int EXPECTED_TASK_COUNT_AFTER_REBOOT_FOR_BACKWARD_COMPATIBILITY = 6;
	Logger logger = LoggerHelper.getLogger(PlatformUpgradeDom0TaskCreator.class);
	
	/**
	 * Holds the state shared across steps: the download flag, URL, descriptor, manifest, the
	 * external input read in case 8, and the domain name stored in case 7.
	 */
	private PlatformUpgradeWorkflowDataContainer dataContainer;
	private PlatformUpgradeDom0TaskListManager initialTaskListCreator;
	/**
	 * Number of the step most recently handed out by getNextTask. getNextRollbackTask reads the
	 * same value to decide which undo tasks apply.
	 */
	private int taskCounter = 0;
	private HaCommandExecutor haCommandExecutor;
	private static final int START_FROM_CASE_AFTER_REBOOT = 6;
	private int TASKS_TO_SKIP_AFTER_RECOVERY_IN_ADDITION_TO_RECOVERED_TASKS = 1;

	public PlatformUpgradeDom0TaskCreator(PlatformUpgradeWorkflowDataContainer dataContainer, WorkflowPersistenceManager workflowManager,
			HaCommandExecutor haCommandExecutor) {
		super(dataContainer, workflowManager, haCommandExecutor);
		logger.info("PlatformUpgradeDom0TaskCreator");
		TaskListChangeMulticaster taskListChangeMulticaster = new TaskListChangeMulticaster();
		this.dataContainer = dataContainer;
		// The list manager gets its own multicaster, and the listener methods below delegate to
		// it. Its recovered-list count drives the resume logic that follows.
		this.initialTaskListCreator = new PlatformUpgradeDom0TaskListManager(this.dataContainer, taskListChangeMulticaster, workflowManager);
		// When resuming from a recovered task list, continue past the tasks already run
		taskCounter  = this.initialTaskListCreator.getNumberOfTasksInRecoveredList();
		if (taskCounter > 0) {
			// The counter is set to the reboot step, so the pre-increment in getNextTask makes
			// the first call after recovery run case 7, the wait for the user's commit or
			// rollback. An empty recovered list leaves the counter at 0, so the workflow starts
			// at case 1.
			taskCounter = START_FROM_CASE_AFTER_REBOOT;
		}

		this.haCommandExecutor = haCommandExecutor;
	}

	@Override
	public Callable[] getNextTask() {
		Callable[] result = null;
		Callable task = null;
		PersistableTask persistableTask = null;
		EventingTask eventingTask = null;
		// Because the increment comes before the switch, the first call on a fresh creator runs
		// case 1. After case 8 no case matches, so result stays null.
		++taskCounter;
		switch (taskCounter) {
		case 1:
			// Either branch uses DOWNLOAD_FILE_TASK_ID, so the task list keeps the same entry and
			// only its description and estimated duration differ.
			if (this.dataContainer.isDownloadNecessary()) {
				logger.info("Creating DownloadFileTask with id: " + PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID
						+ " and desc: " + "Verifying version and manifest information.");	
				task = getDownloadFileTask();
				eventingTask = new EventingTask(
						task,
						PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID,
						"platform_upgrade_task_desc_dom0_download_file_task",
						"Downloading the Domain-0's image.",
						PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION);
				persistableTask = new PersistableTask(eventingTask);
				result = new Callable[] { persistableTask };				
			} else {
				logger.info("Dom0's Image was Uploaded, so skipping Download Image task");
				// A NoOpTask stands in for the download, which keeps the step numbering the same
				// for the cases that follow.
				eventingTask = new EventingTask(
						new NoOpTask(),
						PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID,
						"platform_upgrade_task_desc_dom0_download_file_task_skipped",
						"Domain-0's image was already uploaded.",
						PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION);
				
				persistableTask = new PersistableTask(eventingTask);
				result = new Callable[] { persistableTask };				
			}			
			break;
		case 2:
			task = getCopyImageTask(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0);
			eventingTask = new EventingTask(
					task,
					PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ID,
					"platform_upgrade_task_desc_dom0_copy_dom0_image_task",
					"Installing dom0 upgrade image.",
					PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ESTIMATE_TIME_DURATION);
			persistableTask = new PersistableTask(eventingTask);
			result = new Callable[] { persistableTask };
			break;
		case 3:
			task = getBackupVspTask();
			eventingTask = new EventingTask(
					task,
					PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ID,
					"platform_upgrade_task_desc_dom0_backup_dom0_task",
					"Backing up System Platform.",
					PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ESTIMATED_TIME_DURATION);
			persistableTask = new PersistableTask(eventingTask);
			result = new Callable[] { persistableTask };
			break;
		case 4:
			task = getPrepareToStartNewDom0Task();
			eventingTask = new EventingTask(
					task,
					PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ID,
					"platform_upgrade_task_desc_dom0_prepare_to_start_new_dom0_task",
					"Prepare to start new Domain-0.",
					PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ESTIMATE_TIME_DURATION);
			persistableTask = new PersistableTask(eventingTask);
			result = new Callable[] { persistableTask };
			break;
		case 5:
			// Each activation task gets a freshly created Dom0 command executor rather than one
			// held by this creator.
			task = new ActivateImageTask(Dom0CommandExecutorFactory.createDom0CommandExecutor());
			eventingTask = new EventingTask(
					task,
					PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ID,
					"platform_upgrade_task_desc_dom0_activate_image_task",
					"Activate Domain-0 Image.",
					PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ESTIMATE_TIME_DURATION);
			persistableTask = new PersistableTask(eventingTask);
			result = new Callable[] { persistableTask };
			break;
		case 6:
			// Step 6 is also the value the constructor restores after recovery, so a resumed run
			// never creates this reboot pair again.
			task = getRebootTask(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0);
			eventingTask = new EventingTask(
					task,
					PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
					"platform_upgrade_task_desc_dom0_reboot_rebooting_task",
					"REBOOTING Domain-0...",
					PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION);
			persistableTask = new PersistableTask(eventingTask);
			// The reboot task is followed by a WaitForeverTask in the same array, so this step's
			// array does not end with the reboot.
			result = new Callable[] { persistableTask, new WaitForeverTask() };
			break;
		case 7:
			// This EventingTask has no duration argument, unlike the earlier steps, because it
			// waits on external input.
			eventingTask =
					new EventingTask(
							getWaitForExternalInputTask(),
							PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
							"platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task_after_reboot",
							"Back after reboot. Waiting for user input to Commit or Rollback upgrade.");
			// The wrapper is an ExternalEventListenerTask rather than a PersistableTask, so this
			// step waits for an external event instead of running the work directly.
			task = new ExternalEventListenerTask(eventingTask);

			// The domain name is recorded at this step, which is the first one reached after the
			// reboot, including on a recovered run.
			this.dataContainer.setUdomDomainName(AppRuntime.getInstance().getDomUName());

			result = new Callable[] { task };
			break;
		case 8:
			// Only the exact strings "COMMIT" and "ROLLBACK" produce a task. For any other value
			// result stays null and the call returns nothing for this step.
			String input = this.dataContainer.getExternalInputData();
			if (input.equals("COMMIT")) {
				eventingTask = new EventingTask(
						getCommitOrRollback(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0),
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_dom0_commit_platform_upgrade_task",
						"Committing   Platform Upgrade.",
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
				// Besides building the task, the shared list entry for COMMIT_OR_ROLLBACK_TASK_ID
				// is relabelled so that listeners see which path was chosen.
				this.initialTaskListCreator.changeList(
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_commit_platform_upgrade");
				// The final step is returned as a bare EventingTask without a PersistableTask
				// wrapper.
				result = new Callable[] { eventingTask };
			} else if (input.equals("ROLLBACK")) {
				eventingTask = new EventingTask(
						getCommitOrRollback(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0),
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_dom0_rollback_platform_upgrade_task",
						"Rollback   Platform Upgrade.",
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
				this.initialTaskListCreator.changeList(
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_dom0_rollback_platform_upgrade_task");
				result = new Callable[] { eventingTask };
			}
			break;
		}

		return result;
	}

	@Override
	 public Callable[] getNextRollbackTask() {
		 Callable[] result = null;
		 
		 // Up to step 3 (download, copy, backup) there is nothing to undo, so null is returned.
		 if (this.taskCounter <= 3) {
			 return null;
		 }
		 if (this.taskCounter == 4) {
			 // At step 4 only the preparation has run, so the rollback resets the dead man's
			 // switch and commits the undo-rollback flag.
			 result = new Callable[] {
				 getDeadMansSwitchRollbackTask(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0),
				 getCommitUndoRollbackFlagTask(),
			 };
		 } else if (this.taskCounter == 5) {
			 // At step 5 the image was activated as well. The master boot record is therefore
			 // changed back for the SLASH partition before the same two tasks run, and both
			 // first-boot links are removed.
			 result = new Callable[] {
					 getModifyMasterBootRecordTask(PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS.SLASH),
					 getDeadMansSwitchRollbackTask(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0),
					 getCommitUndoRollbackFlagTask(),
					 getRemoveFileOnCdomTask(PlatformUpgradeConstants.DOM0_ROLLBACK_FIRSTBOOT_LINK, true),
					 getRemoveFileOnCdomTask(PlatformUpgradeConstants.CDOM_FIRSTBOOT_LINK, true)
				 };
		 }
		 
		 // From step 6 onward neither branch matches, so null is returned and no rollback tasks
		 // are built here.
		 return result;
		 
	 }

	 private DownloadFileTask getDownloadFileTask() {
		 logger.info("Creating DownloadFileTask");
		 DownloadInfoForWrapper downloadInfoForWrapper = getDownloadInfoForWrapperForDom0();

 		 // The wrapper is built on the full path of the downloaded upgrade descriptor, and the
 		 // task is labelled with the DOM0 upgrade type.
 		 DownloadWrapper downloadWrapper = new DownloadWrapper(this.dataContainer.getDownloadedUpgradeDescriptorFilenameWithFullPath());
		 return new DownloadFileTask(downloadWrapper, downloadInfoForWrapper, PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0.toString());
	 }

	 
	 private DownloadInfoForWrapper getDownloadInfoForWrapperForDom0() {

		 TemplateBean parsedDescriptor = this.dataContainer.getParsedDescriptor();
		 // Image names are looked up in the parsed descriptor under the Dom0 name taken from
		 // AppRuntime.
		 String[] filenameArray = TemplateParserUtils.getImageFileNames(parsedDescriptor, AppRuntime.getInstance().getDom0Name());
		 if (filenameArray == null || filenameArray.length == 0) {
			 throw new RuntimeException("Image filename not available");
		 }
		 // Only the first name is used. A descriptor listing two images for this Dom0 downloads
		 // just the first one, and an empty or missing list fails above with a RuntimeException.
		 String Dom0FileName = filenameArray[0];
		 logger.fine("this.dataContainer.getPlatformUpgradeURL() is " + this.dataContainer.getPlatformUpgradeURL());
		 logger.fine("fileName is " + Dom0FileName);

         // The download info combines the upgrade URL, the chosen file name and the manifest data
         // from the data container.
         return new DownloadInfoForWrapper( this.dataContainer.getPlatformUpgradeURL(),
	    														Dom0FileName, 
	                                                            this.dataContainer.getManifestData());
	 }

	 private DeadMansSwitchTaskInHAScenario getDeadMansSwitchTaskInHAScenario() {
		 logger.info("creating DeadMansSwitchTaskInHAScenario");
		 DeadManSwitchDom0CronJobInHa deadManSwitchDom0CronJobInHa = new DeadManSwitchDom0CronJobInHa();
		 return new DeadMansSwitchTaskInHAScenario(
				 Dom0CommandExecutorFactory.createDom0CommandExecutor(), deadManSwitchDom0CronJobInHa);
	 }

	@Override
	public boolean addListener(TaskListChangeListener listener) {
		// Task-list change listeners are registered on the list manager, which is the object whose
		// changeList calls in case 8 produce the changes.
		return this.initialTaskListCreator.addListener(listener);
	}

	@Override
	public boolean clearAllListeners() {
		return this.initialTaskListCreator.clearAllListeners();
	}

	/**
	 * RebootListener registrations are not stored anywhere, and the call always reports false.
	 */
	public boolean addListener(RebootListener rebootListener) {
		return false;
	}
}
