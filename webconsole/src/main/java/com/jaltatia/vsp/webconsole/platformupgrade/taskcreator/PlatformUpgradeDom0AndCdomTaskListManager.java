/*
 * Keeps the ordered list of progress entries for an upgrade workflow that covers both Domain-0 and
 * the console domain, and publishes that list to UI listeners through the multicaster. The
 * constructor checks its collaborators, then asks the persistence manager for a saved list. If the
 * saved list is non-empty, it is replayed and the reboot and commit/rollback steps are appended.
 * Otherwise a fresh list is built from ids and estimates defined here and in the separate Dom0 and
 * Cdom task list managers. The linked map is the single shared state: its insertion order is the
 * display order, and changeList edits entries in place before republishing the whole list.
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
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Provide the task list manger for System Platform upgrade
 */
public class PlatformUpgradeDom0AndCdomTaskListManager {

	private static Logger logger = LoggerHelper.getLogger(PlatformUpgradeDom0AndCdomTaskListManager.class);

	/**
	 * Maps task id to progress entry. Insertion order is the order sent to listeners; putting an
	 * id that is already present replaces its entry but keeps its original position.
	 */
	private LinkedHashMap<String, TaskProgressInfo> linkedHashMapForTaskList;

	/**
	 * Receives every list publication; set once by the constructor and never null afterwards.
	 */
	private TaskListChangeMulticaster taskListChangeMulticaster;

	/**
	 * Source of the saved task list, read once during construction.
	 */
	private WorkflowPersistenceManager persistenceManager;

	/**
	 * Size of the list returned by the persistence manager, before any tasks are appended here; 0
	 * when nothing was saved or loading threw IOException.
	 */
	private int numberOfTasksInRecoveredList;

	/**
	 * Supplies the parsed descriptor and the Services VM flag that decide which optional tasks
	 * appear in a fresh list.
	 */
	private PlatformUpgradeWorkflowDataContainer dataContainer;

	//
	// Task ids, description keys, default descriptions and estimated durations.
	//
    public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID = UUID.randomUUID().toString();
	public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC =
        "platform_upgrade_task_desc_dom0_verify_version_and_manifest_info_cdomdom0";
	public static final String VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC_DEF =
		"Verifying version and manifest information for Console domain and Domain-0.";
    public static final long VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ESTIMATED_TIME_DURATION = 5 ;

	/**
	 * Like the other ids here, generated when the class is loaded, so it is unique within one run
	 * but differs after the process restarts.
	 */
	public static final String DOWNLOAD_COMMON_IMAGE_FILE_TASK_ID = UUID.randomUUID().toString();
	public static final String DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC = "platform_upgrade_task_desc_common_image_download_file_task";
	public static final String DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC_DEF =
		"Downloading the common image.";
	public static final String DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC_SKIPPED = "platform_upgrade_task_desc_common_image_download_file_task_skipped";
	public static final String DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC_SKIPPED_DEF =
		"Common image was already uploaded.";
    public static final long DOWNLOAD_COMMON_IMAGE_FILE_TASK_ESTIMATED_TIME_DURATION = 40 ;
    public static final long DOWNLOAD_COMMON_IMAGE_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION = 1 ;

	public static final String DOWNLOAD_SVCS_FILE_TASK_ID = UUID.randomUUID().toString();
	public static final String DOWNLOAD_SVCS_FILE_TASK_DESC = "platform_upgrade_task_desc_svcsovf_download_file_task";
	public static final String DOWNLOAD_SVCS_FILE_TASK_DESC_DEF =
		"Downloading Services Template files";
	public static final long DOWNLOAD_SVCS_FILE_TASK_ESTIMATED_TIME_DURATION = 60;

	public static final String INSTALL_SERVICES_VM_IMAGE_TASK_ID = UUID.randomUUID().toString();
	public static final String INSTALL_SERVICES_VM_IMAGE_TASK_DESC = "platform_upgrade_task_desc_install_services_vm_image_task";
	public static final String INSTALL_SERVICES_VM_IMAGE_TASK_DESC_DEF =
		"Installing Services VM image";
	public static final long INSTALL_SERVICES_VM_IMAGE_ESTIMATED_TIME_DURATION = 60;

    public static final String INSTALL_SERVICES_VM_PLUGINS_TASK_ID = UUID.randomUUID().toString();
    public static final String INSTALL_SERVICES_VM_PLUGINS_TASK_DESC = "platform_upgrade_task_desc_install_services_vm_plugins_task";
    public static final String INSTALL_SERVICES_VM_PLUGINS_TASK_DESC_DEF =
        "Installing Services VM plugins";
    public static final long INSTALL_SERVICES_VM_PLUGINS_ESTIMATED_TIME_DURATION = 5;

	public static final String PREPARE_TO_START_SERVICES_VM_TASK_ID = UUID.randomUUID().toString();
	public static final String PREPARE_TO_START_SERVICES_VM_TASK_DESC_DEF =
		"Prepare to start Services VM";
	public static final String PREPARE_TO_START_SERVICES_VM_TASK_DESC = "platform_upgrade_task_desc_prep_to_start_svcs_vm";
	public static final long PREPARE_TO_START_SERVICES_VM_TASK_ESTIMATED_TIME_DURATION = 5;

	public PlatformUpgradeDom0AndCdomTaskListManager(PlatformUpgradeWorkflowDataContainer dataContainer,
													 TaskListChangeMulticaster taskListChangeMulticaster,
													 WorkflowPersistenceManager persistenceManager,
													 String currentSystemVersion, String newSystemVersion) {
		// Each collaborator is checked before any field is assigned, so a failed construction
		// publishes nothing.
		if(null == dataContainer){
			throw new RuntimeException("dataContainer  is null");
		}
		if(null == persistenceManager){
			throw new RuntimeException("persistence manager is null");
		}
		if(null == taskListChangeMulticaster){
			throw new RuntimeException("task list change multicaster is null");
		}

		this.dataContainer = dataContainer;

		this.taskListChangeMulticaster = taskListChangeMulticaster;
		this.persistenceManager = persistenceManager;

		// The map must exist before initialization, which fills it either from the saved list or
		// from the initial plan.
		linkedHashMapForTaskList = new LinkedHashMap<String, TaskProgressInfo>();
		initializeLinkedHashmapForTaskList();
		logger.info("PlatformUpgradeDom0AndCdomTaskListManager - Initialized ["+linkedHashMapForTaskList.size()+"] tasks.");
		// The event gets a copy of the map's values, so later puts do not alter the list listeners
		// already hold. The entries themselves are shared, so later edits made through changeList
		// are visible through them.
		taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values())));

	}

	private void initializeLinkedHashmapForTaskList() {
		logger.info("initializeLinkedHashmapForTaskList - Initializing PlatformUpgrade Tasks for Dom0AndCdom");

		// Starts empty so that an IOException from load leaves a zero-size list and the
		// fresh-start path below runs.
		List<TaskProgressInfo> recoveredList = new ArrayList<TaskProgressInfo>();

		try {
			recoveredList = persistenceManager.load();
		} catch (IOException e) {
			logger.info("got IOException. Assuming there is no workflow file to recover from." +
					"We are not in recovery mode for PlatformUpgradeWorkflow",e);
		}

		numberOfTasksInRecoveredList = recoveredList.size();
		logger.info("tasks recovered for Dom0andCdom combined upgrade: ["+recoveredList.size()+"]");
		// Ids are taken from the saved entries, so a saved entry sharing an id with an earlier one
		// replaces it in place.
		for (TaskProgressInfo taskProgressInfo : recoveredList) {
			linkedHashMapForTaskList.put(taskProgressInfo.getTaskId(), taskProgressInfo);
		}
		logger.info("linkedHashMapForTaskList size after populating it with recovered tasks = ["+linkedHashMapForTaskList.size()+"]");

		if(recoveredList.size() > 0){
			//
			// The reboot and commit/rollback tasks are not part of the recovered list,
			// so they are added here in the recovery scenario.
			//
		    String rebootStartTime = "";

		    // The last saved entry is the step the earlier run had reached, and its start time is
		    // the base for the reboot entry.
		    TaskProgressInfo lastTask = recoveredList.get(recoveredList.size()-1);

		    // When the saved list already ends with the rebooting step, no synthetic reboot entry
		    // is added. Otherwise one is added as already complete at 100 percent, with a start
		    // time derived from the last entry.
		    if (!doesTaskHaveDescription(lastTask,"platform_upgrade_task_desc_dom0_reboot_rebooting_task"))
		    {
    		    // The last entry's start time is treated as the activate image start time;
    		    // computeRebootTaskStartTime adds the fixed offset.
    		    rebootStartTime = computeRebootTaskStartTime( lastTask.getStartTime() ) ;
    		    linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
                        new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
                                    "platform_upgrade_task_desc_dom0_reboot_task",
                                    "Reboot Domain-0.",
                                    rebootStartTime,
                                    Task.TaskStatus.COMPLETE.toString(),
                                    100, new Long(0),
                                    PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION,
                                    "", null));
		    }
			// These two are appended after the saved entries. If the saved list already holds
			// either id, put keeps its earlier position and replaces the saved entry with a fresh
			// one.
			linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
					new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
							              "platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task",
							              "Wait for user input to Commit or Rollback upgrade."));
			linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                    new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                                          "platform_upgrade_task_desc_dom0_commit_or_rollback_task",
                                          "Commit or Rollback",
                                          new Long(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION)));
		}

        // Only a run with nothing saved builds the initial plan, so saved and initial tasks are
        // never mixed. The returned copy is not needed here because the method fills the map
        // directly.
        if(linkedHashMapForTaskList.size() == 0) {
        	getInitialTaskList();
        }
	}

	/**
	 * Fills the map with the full plan for a fresh run and returns a copy of its values. The order
	 * of the puts is the order shown to the user: checks, downloads, image installs, optional
	 * Services VM steps, start preparation, backup, activation, reboot, then the user's commit or
	 * rollback. Skipped optional entries leave the remaining ones in the same relative order.
	 */
	private List<TaskProgressInfo> getInitialTaskList() {

		linkedHashMapForTaskList.put(VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID,
		        new TaskProgressInfo(VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID,
    				                 VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC,
				                     VERIFY_VERSION_AND_MANIFEST_INFO_TASK_DESC_DEF,
				                     VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ESTIMATED_TIME_DURATION));

		// Uses the id and estimate from the console domain task list manager, so changing those
		// constants there also changes this list.
		linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ID,
		        new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ID,
		        			         "platform_upgrade_task_desc_verify_available_diskspace",
				                     "Making sure that enough disk space is available.",
				                     PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ESTIMATED_TIME_DURATION));

        //
		// If the user has supplied the optional common image file name, then we will provision a task to download it.
		//
        boolean commonImageFilenameSupplied =
                    StringUtils.isNotBlank(TemplateParserUtils.getHrefOrImageFileNameFromReferences
                                        (dataContainer.getParsedDescriptor(), PlatformUpgradeConstants.commonImageFileId, false));

        // isNotBlank treats a null, empty or whitespace-only file name as not supplied, and then
        // no common image download task is listed.
        if(commonImageFilenameSupplied) {
    		linkedHashMapForTaskList.put(DOWNLOAD_COMMON_IMAGE_FILE_TASK_ID,
    				new TaskProgressInfo(DOWNLOAD_COMMON_IMAGE_FILE_TASK_ID,
    						             DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC,
    						             DOWNLOAD_COMMON_IMAGE_FILE_TASK_DESC_DEF,
    						             DOWNLOAD_COMMON_IMAGE_FILE_TASK_ESTIMATED_TIME_DURATION));
        }

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID,
	                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID,
	    		      				     "platform_upgrade_task_desc_dom0_download_file_task",
	    		     	                 "Downloading the Domain-0's image.",
	    		     	                 PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID,
                    new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID,
            			                 "platform_upgrade_task_desc_download_file",
            		                     "Downloading the console domain's image.",
            		                     PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION));

        //
        // If it necessary to install the Services VM, then add the tasks for the following.
        //
        if(dataContainer.isNeedToInstallSvcsVM()) {

            // When present, this download sits after both image downloads and before the console
            // domain install preparation.
            linkedHashMapForTaskList.put(DOWNLOAD_SVCS_FILE_TASK_ID,
                    new TaskProgressInfo(DOWNLOAD_SVCS_FILE_TASK_ID,
                                         DOWNLOAD_SVCS_FILE_TASK_DESC,
                                         DOWNLOAD_SVCS_FILE_TASK_DESC_DEF,
                                         DOWNLOAD_SVCS_FILE_TASK_ESTIMATED_TIME_DURATION));

        }

		linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
        			                 "platform_upgrade_task_desc_prepare_to_install_cdom_upgrade_image",
        		                     "Preparing to install console domain's upgrade image.",
        		                     PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ESTIMATE_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ID,
        			                 "platform_upgrade_task_desc_copy_cdom_image",
        		                     "Installing cdom upgrade image.",
        		                     PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ESTIMATE_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ID,
    		      				     "platform_upgrade_task_desc_dom0_copy_dom0_image_task",
    		     	                 "Installing dom0 upgrade image.",
    		     	                 PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ESTIMATE_TIME_DURATION));

        // The Services VM flag is read again for each of these three tasks. When it is true they
        // appear in the order plugins, image, prepare to start, between the Domain-0 image copy
        // and the Domain-0 start preparation.
        if(dataContainer.isNeedToInstallSvcsVM()) {
            linkedHashMapForTaskList.put(INSTALL_SERVICES_VM_PLUGINS_TASK_ID,
                    new TaskProgressInfo(INSTALL_SERVICES_VM_PLUGINS_TASK_ID,
                            INSTALL_SERVICES_VM_PLUGINS_TASK_DESC,
                            INSTALL_SERVICES_VM_PLUGINS_TASK_DESC_DEF,
                            INSTALL_SERVICES_VM_PLUGINS_ESTIMATED_TIME_DURATION));
        }

        if(dataContainer.isNeedToInstallSvcsVM()) {
            linkedHashMapForTaskList.put(INSTALL_SERVICES_VM_IMAGE_TASK_ID,
                    new TaskProgressInfo(INSTALL_SERVICES_VM_IMAGE_TASK_ID,
                            INSTALL_SERVICES_VM_IMAGE_TASK_DESC,
                            INSTALL_SERVICES_VM_IMAGE_TASK_DESC_DEF,
                            INSTALL_SERVICES_VM_IMAGE_ESTIMATED_TIME_DURATION));
        }

        if(dataContainer.isNeedToInstallSvcsVM()) {
            linkedHashMapForTaskList.put(PREPARE_TO_START_SERVICES_VM_TASK_ID,
                    new TaskProgressInfo(PREPARE_TO_START_SERVICES_VM_TASK_ID,
                            PREPARE_TO_START_SERVICES_VM_TASK_DESC,
                            PREPARE_TO_START_SERVICES_VM_TASK_DESC_DEF,
                            PREPARE_TO_START_SERVICES_VM_TASK_ESTIMATED_TIME_DURATION));
        }

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ID,
        			                 "platform_upgrade_task_desc_dom0_prepare_to_start_new_dom0_task",
        		                     "Prepare to start new Domain-0.",
        		                     PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ESTIMATE_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_TASK_ID,
        			                 "platform_upgrade_task_desc_prepare_to_start_new_cdom",
        		                     "Preparing to start the new console domain. There will be a need to relogin.",
        		                     PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_ESTIMATE_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ID,
    		      				     "platform_upgrade_task_desc_dom0_backup_dom0_task",
    		     	                 "Backing up System Platform.",
    		     	                 PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ESTIMATED_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ID,
    		      				     "platform_upgrade_task_desc_dom0_activate_image_task",
    		     	                 "Activate Domain-0 Image.",
    		     	                 PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ESTIMATE_TIME_DURATION));

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
    		      				     "platform_upgrade_task_desc_dom0_reboot_task",
    		     	                 "Reboot Domain-0.",
    		     	                 PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION));

		// In a fresh list the wait and commit steps are always last, matching the order in which
		// the recovery path appends them.
		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
				new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
						              "platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task",
						              "Wait for user input to Commit or Rollback upgrade."));

		linkedHashMapForTaskList.put(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                new TaskProgressInfo(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
                                      "platform_upgrade_task_desc_dom0_commit_or_rollback_task",
                                      "Commit or Rollback",
                                      new Long(PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION)));

	    // Returns a new list, so callers cannot reorder the map through it.
	    return new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values());
	}

	/**
	 * Looks the entry up by id, replaces its description key and default text in place, then
	 * publishes the whole list again as a change event. An unknown id throws before anything is
	 * modified or published.
	 */
	public void changeList(String taskId, String taskDesc, String taskDefaultDesc) {
		if(linkedHashMapForTaskList.get(taskId) == null) {
			throw new RuntimeException("no value for id "+ taskId);
		}
		TaskProgressInfo tpi = linkedHashMapForTaskList.get(taskId);
		tpi.setDescription(taskDesc);
		tpi.setDefaultDescription(taskDefaultDesc);
		// The copy is taken after the edit, so listeners receive the updated entry in its original
		// position.
		Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo>(linkedHashMapForTaskList.values());
		taskListChangeMulticaster.fireTaskListChangedEvent(new TaskListEvent(taskProgressInfoList));
	}

	/**
	 * Registers a listener and then republishes the current list as an added event, so a listener
	 * that joins late can still receive the list. The snapshot is taken before registration. The
	 * multicaster's own result is returned unchanged, and the event is fired even if registration
	 * reported false.
	 */
	public boolean addListener(TaskListChangeListener listener) {
		Vector<TaskProgressInfo> taskProgressInfoList = new Vector<TaskProgressInfo>(linkedHashMapForTaskList.values());
		boolean result = taskListChangeMulticaster.addListener(listener);
		taskListChangeMulticaster.fireTaskListAddedEvent(new TaskListEvent(taskProgressInfoList));
		return result;
	}

	/**
	 * Delegates to the multicaster; the task list itself is untouched, so a later addListener
	 * still publishes the full list.
	 */
	public boolean clearAllListeners() {
		return taskListChangeMulticaster.clearAllListeners();
	}

	/**
	 * Tells callers whether construction took the recovery path: a value above 0 means the list
	 * came from storage.
	 */
	public int getNumberOfTasksInRecoveredList() {
		return numberOfTasksInRecoveredList;
	}

    /**
     * Check if the task name matches with the supplied description
     * @param lastTask - Task
     * @param taskDesc - Description to compare against
     * @return  Result
     */
    protected boolean doesTaskHaveDescription(TaskProgressInfo lastTask, String taskDesc) {
        // Compares the description key, not the default text, and a null task yields false.
        // taskDesc is the receiver of equals, so it must not be null.
        boolean result = false ;

        if(lastTask != null) {
            logger.info("doesTaskHaveDescription: Checking if the task with Id: [" + lastTask.getTaskId() + "] has description: [" + taskDesc );
            result =  taskDesc.equals(lastTask.getDescription());
        } else {
            logger.info("doesTaskHaveDescription: supplied task is null");
        }

        logger.info("doesTaskHaveDescription: result = ["+result+"]");
        return result;
    }

    /**
     * Compute and return the start time for the Reboot task
     * @param activateImageTaskStartTimeStr start time of the activate image task, in HH:mm:ss
     * @return the reboot task start time, or the supplied time if it could not be computed
     */
    protected String computeRebootTaskStartTime( String activateImageTaskStartTimeStr ) {
        // The fallback is overwritten with the input before parsing, so any failure below returns
        // the supplied time unchanged rather than an empty string.
        String rebootStartTime = "";

        try {
            logger.info("Computing start time for Reboot Task");
            rebootStartTime = activateImageTaskStartTimeStr; // default it in case we have difficulties

            String[] patternArray = new String[] {"HH:mm:ss"};

            // Parsing only HH:mm:ss gives a time on the epoch day, which is enough because only
            // the time of day is formatted back. Parsing and formatting both use the default time
            // zone, so the offset carries through unchanged.
            Date activateImageDate = DateUtils.parseDate( activateImageTaskStartTimeStr, patternArray );

            // Worked example: 10:15:00 plus 15000 ms plus 12000 ms gives 10:15:27. Because only
            // the time of day is kept, 23:59:50 wraps to 00:00:17.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

           // Add 15 seconds for the durtion of the activate image task and then add the estimated duration of the installePlatformUpgrade call
           rebootStartTime = sdf.format(activateImageDate.getTime()+15000+12000);
        }
        catch (Exception e) {
            // Any exception, including one from a null or unparseable input, is logged, and the
            // supplied time is kept as the result.
            logger.error("Error occurred when trying to determine date for Reboot Task from activate image task date["+activateImageTaskStartTimeStr+"].  "+e.toString(),e);
        }

        logger.info("Reboot Start time is: ["+rebootStartTime+"]");
        return rebootStartTime;
    }

}
