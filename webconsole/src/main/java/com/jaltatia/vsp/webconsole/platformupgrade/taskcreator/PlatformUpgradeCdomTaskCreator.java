/*
 * Builds the console-domain platform upgrade workflow one step at a time. Each getNextTask call
 * advances taskCounter and returns the Callable tasks for that step: checking the descriptor and
 * checksum, downloading, preparing a logical volume, copying the image, rebooting, and then
 * waiting for the user to commit or roll back. Most steps wrap their work in an EventingTask for
 * progress reporting and then in a PersistableTask. taskCounter is the shared state:
 * getNextRollbackTask reads it to choose the undo tasks, and the constructor moves it forward when
 * a recovered task list shows a restart after the reboot. HA and non-HA paths split wherever
 * haCommandExecutor reports a running cluster.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskListChangeMulticaster;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CompositeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CopyImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CreateLogicalVolumeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.HATask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.NoOpTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyChecksumTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyVersionTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.WaitForeverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.RollbackFlagTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadInfoForWrapper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.util.concurrent.Callable;

public class PlatformUpgradeCdomTaskCreator 
extends BasePlatformUpgradeTaskCreator
implements TaskCreator
{
    public static final int EXPECTED_TASK_COUNT_AFTER_REBOOT = 5;
    public static final int EXPECTED_TASK_COUNT_AFTER_REBOOT_FOR_BACKWARD_COMPATIBILITY = 5;
    /**
     * This value is both the case label of the reboot step and the point the constructor resumes
     * from. getNextRollbackTask also groups it with step 6.
     */
    private static final int START_FROM_CASE_AFTER_REBOOT = 7;

     Logger logger = LoggerHelper.getLogger(PlatformUpgradeCdomTaskCreator.class);

    private PlatformUpgradeWorkflowDataContainer dataContainer;

    /**
     * The "udom" default is replaced in the constructor by the runtime DomU name. This id selects
     * this domain's logical volume capacity and image file names in the parsed descriptor.
     */
    private String cdomVsId = "udom";
    private PlatformUpgradeCdomTaskListManager initialTaskListCreator;
    /**
     * Holds the number of the last step handed out. getNextTask pre-increments it, so the first
     * call builds step 1. getNextRollbackTask reads it without changing it, so it must reflect the
     * step that was running when rollback starts.
     */
    private int taskCounter = 0;

    private HaCommandExecutor haCommandExecutor;

    public PlatformUpgradeCdomTaskCreator(PlatformUpgradeWorkflowDataContainer dataContainer,
        WorkflowPersistenceManager persistenceManager, HaCommandExecutor haCommandExecutor) {
        
    	// The base class gets the same collaborators, and its helper methods build most of the
    	// tasks used below. This class also keeps its own references to the data container and the
    	// HA executor for its own methods.
    	super(dataContainer, persistenceManager, haCommandExecutor);//base class
    	
    	logger.info("PlatformUpgradeCdomTaskCreator");
        // A new multicaster is created for each creator and handed only to the task list manager.
        // Listeners registered through addListener therefore live on that manager.
        TaskListChangeMulticaster taskListChangeMulticaster = new TaskListChangeMulticaster();
        this.dataContainer = dataContainer;
        initialTaskListCreator =
            new PlatformUpgradeCdomTaskListManager(this.dataContainer, taskListChangeMulticaster, persistenceManager);
        // A non-empty recovered task list means the workflow is resuming after the reboot. The
        // counter is then set to the reboot step, so the next getNextTask() call pre-increments it
        // to 8, the wait for the user's commit or rollback.
        taskCounter = initialTaskListCreator.getNumberOfTasksInRecoveredList();
        // Any positive count resumes at the same point, whatever the exact count is. For example,
        // a recovered list of 5 tasks sets the counter to 7.
        if (taskCounter > 0) {
            taskCounter = START_FROM_CASE_AFTER_REBOOT;
        }
        this.haCommandExecutor = haCommandExecutor;
        // This runs after the task list manager is built, so the manager saw only the data
        // container, not this id.
        cdomVsId = AppRuntime.getInstance().getDomUName();
  
    }


    /**
     * @see com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator#getNextTask()
     */
    @Override
    public Callable[] getNextTask() {
    	
        // Step numbers above 9 fall out of the switch and return null. The counter still advances
        // on those calls.
        switch (++taskCounter) {
	        case 1: {
	        	/* verify desc and manifest file */
	            logger.info(
	            "Creating VerifyVersionTask with id: " + PlatformUpgradeCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID
	                + " and desc: " + "platform_upgrade_task_desc_verify_version_and_manifest_info");
	            
	            // The descriptor is checked against the current DomU domain name and the installed
	            // version data.
	            VerifyVersionTask verifyVersionTask = new VerifyVersionTask(dataContainer.getParsedDescriptor(), dataContainer
	                .getUdomDomainName(), dataContainer.getCurrentVersionData());//Verify that the upgrade descriptor is proper.
	            VerifyChecksumTask verifyChecksumTask = getVerifyChecksumTask( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM );
	            
	            // Both checks run as one step, so the task list shows a single entry for them.
	            CompositeTask verifyVersionAndManifestInfo = new CompositeTask( verifyVersionTask, verifyChecksumTask );

	            // The EventingTask carries the task id, a description key, a display message and
	            // an estimated duration. The task list uses these to report the step before and
	            // after it runs.
	            EventingTask eventingTask = 
	            	new EventingTask(
	            			verifyVersionAndManifestInfo, 
	            			PlatformUpgradeCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID, 
	            			"platform_upgrade_task_desc_verify_version_and_manifest_info", 
	            			"Verifying version and manifest information.", 
	            			PlatformUpgradeCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ESTIMATED_TIME_DURATION);
	            
	            // Steps 1 to 6 are all wrapped this way; the reboot step and the post-reboot wait
	            // are not.
	            PersistableTask persistableTask = new PersistableTask(eventingTask);
	            return (new Callable[] { persistableTask });        	
	        }
	        // When no download is needed, a NoOpTask is reported under the same
	        // DOWNLOAD_FILE_TASK_ID with a "skipped" description. The step still appears in the
	        // task list, and the step numbering stays the same.
	        case 2:
	            //EventingTask which will handle reporting task as it is about to be executed and after it has completed.
	            if (dataContainer.isDownloadNecessary()) {
	                logger.info(
	                "Creating DownloadFileTask with id: " + PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID
	                    + " and desc: " + "platform_upgrade_task_desc_verify_version_and_manifest_info");
	                
	            	//EventingTask is a task decorator
	                EventingTask eventingTask = new EventingTask(
	                		getDownloadFileTask(), 
	                		PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID,
	                    "platform_upgrade_task_desc_download_file", 
	                    "Downloading the console domain's image.", 
	                    PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION
	                );
	                
	                PersistableTask persistableTask = new PersistableTask(eventingTask);
	                return (new Callable[] { persistableTask });                
	            }

	            logger.info("Cdom's Image was Uploaded, so skipping Download Image task");
	        	PersistableTask persistableTask1 = new PersistableTask(
	                new EventingTask(
	                        new NoOpTask(), 
	                        PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID,
	                        "platform_upgrade_task_desc_download_file_skipped", 
	                        "Console domain's image was uploaded.  Skipping download", 
	                        PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_SKIPPED_ESTIMATED_TIME_DURATION
	                )
	            );
	        	return (new Callable[] { persistableTask1 });                        

	        case 3:
	        	// Under HA the base class's HA variant of the logical-volume lookup is used. Its
	        	// result is returned as built, without an EventingTask or PersistableTask wrapper
	        	// added here.
	        	try {
	        		if ( haCommandExecutor.isRunning() ) 	
	        			return new Callable[] { getFindLogicalVolumeToUseTaskInHA() };
	        		else
	        			return new Callable[] { getFindLogicalVolumeToUseTask() };
	        			        		
	        	} catch (ClusteringException e1) {
	        		// getNextTask declares no checked exceptions, so ClusteringException is
	        		// rethrown unchecked with its cause kept.
	        		throw new RuntimeException("clustering exception from ha logic", e1);
	        	}     
	        
	        case 4:  {        	
	            // Creates the target logical volume, backs up, attaches the disk and mounts it.
	            // getNextRollbackTask undoes the mount and attach with an unmount and a detach
	            // when the counter is 4 or 5.
	            CompositeTask prepareToInstallUpgrade =
	                new CompositeTask(getCreateLogicalVolumeTask(), 
	                		getBackupVspTask(),
	                		getAttachDiskDeviceTask(),
	                		getCdomMountDeviceTask());
	            
	            EventingTask eventingTask = new EventingTask(prepareToInstallUpgrade, 
	                PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
	                "platform_upgrade_task_desc_prepare_to_install_cdom_upgrade_image",
	                "Preparing to install console domain's upgrade image.", 
	                PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ESTIMATE_TIME_DURATION);
	            PersistableTask persistableTask = new PersistableTask(eventingTask);
	            return (new Callable[] { persistableTask });
	        }
	        
	        case 5: {
	        	// The CDOM type selects which image the base-class copy task installs onto the
	        	// prepared volume.
	        	CopyImageTask copyCdomImageTask = getCopyImageTask( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM );
	            EventingTask eventingTask = new EventingTask(
	            		copyCdomImageTask, 
	            		PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ID,
	                    "platform_upgrade_task_desc_copy_cdom_image", 
	                    "Installing cdom upgrade image.", 
	                    PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ESTIMATE_TIME_DURATION);
	            PersistableTask persistableTask = new PersistableTask(eventingTask);
	            return new Callable[] { persistableTask };
	        }

	        case 6: {
	        	// The non-HA variant is passed true, and its meaning is defined by the base-class
	        	// helper. Either result is then wrapped like the other steps.
	        	Callable prepareToStartNewCdom = null;
	        	try {
	        		if ( haCommandExecutor.isRunning() ) 	
	        			prepareToStartNewCdom = getPrepareToStartNewCdomInHAScenario();
	        		else
	        			prepareToStartNewCdom = getPrepareToStartNewCdomInNonHAScenario( true );
	        	} catch (ClusteringException e) {
	        		throw new RuntimeException("clustering exception from ha logic", e);
	        	}        
	            
	            EventingTask eventingTask = new EventingTask(
	            		prepareToStartNewCdom, 
	            		PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_TASK_ID,
	                    "platform_upgrade_task_desc_prepare_to_start_new_cdom",
	                    "Preparing to start the new console domain. There will be a need to relogin.", 
	                    PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_ESTIMATE_TIME_DURATION);
	            PersistableTask persistableTask = new PersistableTask(eventingTask);
	            return new Callable[] { persistableTask };
	        }
	        // The wait lets persistence finish before the reboot. Resumed instances never build
	        // this step, because the constructor sets the counter to 7 and the next call goes to
	        // 8.
	        case START_FROM_CASE_AFTER_REBOOT: {
	            logger.info(
	                "Waiting for 10 seconds to allow for all persistence state to be written to disk");
	            // If the sleep is interrupted or fails, the exception is swallowed and the reboot
	            // task is built anyway.
	            try {
	                Thread.sleep(10000);
	            }
	            catch (Exception e) {
	                //ignore
	            }
	            
	            // The wrapper holds the reboot or HA task followed by a wait that does not return.
	            // This step does not finish in this process, and the workflow continues only
	            // through the recovery path in the constructor.
	            CompositeTask rebootWrapperTask = getRebootWrapperTask();
	            EventingTask eventingTask = new EventingTask(
	            		rebootWrapperTask, 
	                    PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ID,
	                    "platform_upgrade_task_desc_reboot_rebooting",
	                    "REBOOTING Console Domain...", PlatformUpgradeCdomTaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION);
	            // Only the EventingTask is returned here; there is no PersistableTask around it.
	            return new Callable[] { eventingTask};
	        }

	        case 8: {
	            // This EventingTask gets no estimated duration, unlike the steps before the
	            // reboot.
	            EventingTask eventingTask = new EventingTask(
	            		getWaitForExternalInputTask(),
	                    PlatformUpgradeCdomTaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
	                    "platform_upgrade_task_desc_wait_for_user_commit_or_rollback_after_reboot",
	                    "Back after reboot. Waiting for user input to Commit or Rollback upgrade.");

	            //waiting for task to get external event
	            ExternalEventListenerTask externalEventListenerTask
	                = new ExternalEventListenerTask(eventingTask);	            
	            
	            /* Refresh the DomU domain name.*/
	            dataContainer.setUdomDomainName( AppRuntime.getInstance().getDomUName() );

	            // Both callables belong to step 8. The listener waits for the user's choice, and
	            // the logical-volume task runs again after the restart. The logical volume info it
	            // sets is later read by getHaTask and by the HA rollback.
	            try {
	            	if ( haCommandExecutor.isRunning() )
	            		return new Callable[]{  externalEventListenerTask, getFindLogicalVolumeToUseTaskInHA() };
	            	else
	            		return new Callable[]{  externalEventListenerTask, getFindLogicalVolumeToUseTask() };
	            	
	            } catch (ClusteringException e) {
	    	 		throw new RuntimeException("clustering exception from ha logic", e);
	            }
	            // every path above returns or throws, so case 9 is only reached by the next call
	        }

	        case 9:
	            // Reads the commit/rollback selection stored by the external event listener task.
	            String externalInputData = dataContainer.getExternalInputData();
	            // Only the exact strings "COMMIT" and "ROLLBACK" are matched. Each one builds the
	            // task through getCommitOrRollback(), which reads the same input value again.
	            if (externalInputData.equals("COMMIT")) {
	                EventingTask eventingTask = new EventingTask(
	                		getCommitOrRollback(),
	                        PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
	                        "platform_upgrade_task_desc_commit_platform_upgrade",
	                        "Committing   Platform Upgrade.", PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
	                // The task list entry is relabelled with the commit description, so listeners
	                // see which choice is being carried out.
	                initialTaskListCreator.changeList(PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
	                        "platform_upgrade_task_desc_commit_platform_upgrade");
	                return new Callable[] { eventingTask };
	            }
	            if (externalInputData.equals("ROLLBACK")) {
	                EventingTask eventingTask = new EventingTask(
	                		getCommitOrRollback(),
	                        PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
	                        "platform_upgrade_task_desc_rollback_platform_upgrade",
	                        "Rollback   Platform Upgrade.", PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
	                initialTaskListCreator.changeList(PlatformUpgradeCdomTaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
	                        "platform_upgrade_task_desc_rollback_platform_upgrade");
	                return new Callable[] { eventingTask };
	            }
	            // Any other input value ends the workflow here with null. getCommitOrRollback,
	            // which would throw for such values, is never reached.
	            return null;

        }
        // This is reached for counter values the switch has no case for, such as 10 and beyond.
        return null;
    }

    /**
     *  Returns the rollback tasks matching the point the workflow has reached.
     */
    @Override
    public Callable[] getNextRollbackTask() {
        // The counter is the last step handed out, so a value under 4 means only the verify,
        // download or volume-lookup steps have run.
        if (taskCounter < 4) {
            // Nothing to roll back yet.
            return null;
        }

        // For example, a cancel during the image copy leaves the counter at 5. This returns an
        // unmount followed by a detach of the new logical volume.
        if ((taskCounter == 4) || ( taskCounter == 5 ) ) {
        	//unmount and detach the new logical volume disk
        	return new Callable[]{ 
        			getCdomUnmountDeviceTask(), 
        			getDetachDiskDeviceTask()
        	};
        }
        else if ((taskCounter == 6) || (taskCounter == START_FROM_CASE_AFTER_REBOOT)) {
            // By step 6 the domain config has also been swapped and a dead man's switch set up, so
            // these are reverted too and the rollback flag is committed; the same holds at step 7
            // when its reboot never ran (a cancel while it was built). From step 8 on there are
            // no rollback tasks and the method returns null.
            return (new Callable[] {
            		getCdomUnmountDeviceTask(), 
            		getDetachDiskDeviceTask(),
            		getSwapXenConfigFileRollbackTask(), 
            		getDeadMansSwitchRollbackTask( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM ), 
            		getCommitUndoRollbackFlagTask() });
        }

        return null;
    }

    /**
     * Listener handling is passed to the task list manager, which owns the multicaster created in
     * the constructor.
     */
    @Override
    public boolean addListener(TaskListChangeListener listener) {
        // The result is whatever the manager reports for the registration.
        return initialTaskListCreator.addListener(listener);
    }

    @Override
    public boolean clearAllListeners() {
        return initialTaskListCreator.clearAllListeners();
    }

    public boolean addListener(RebootListener rebootListener) {
        return false;
    }


	/**
	 * Commit, and rollback without HA, both use the base-class helper for the CDOM type. A
	 * rollback under HA is built from separate tasks. Any other input throws a RuntimeException
	 * that names the value.
	 */
	private Callable getCommitOrRollback() {
	    	
		/* Check what the User has selected when attempting to commit the upgrade.*/
		String externalInputData = dataContainer.getExternalInputData();
	    try {	    	
	    	final String COMMIT = "COMMIT";
	    	final String ROLLBACK = "ROLLBACK";
	    	
				if ( externalInputData.equals( COMMIT ) ) {
					return getCommitOrRollback( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM);
				} else if ( externalInputData.equals( ROLLBACK ) && !haCommandExecutor.isRunning() ) {
					return getCommitOrRollback( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM);
				} else if ( externalInputData.equals( ROLLBACK ) && haCommandExecutor.isRunning() ) {
					// This HA rollback reverts the dead man's switch, archives the workflow state
					// as RolledBack, records a MANUAL rollback reason and hands over to the HA
					// task. The cast is needed because getHaTask is declared to return Callable.
					return new CompositeTask(
                        getDeadMansSwitchRollbackTask( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM ),
                        getVspWorkflowStateFileArchiverTask( AllWorkflowsStatus.WorkflowStatus.RolledBack ),
                        getRollbackFlagTask( RollbackFlagTask.rollbackReasons.MANUAL ),
                        ( HATask )getHaTask()
                    );
				} else {
					/* we have invalid value being passed in */ 
					throw new RuntimeException( 
							"Button specified [" +
							externalInputData +
							"] from the Commit Or Rollback page is not supported."
					);
				}    	

	    } catch (ClusteringException e) {
	    	// isRunning can throw ClusteringException, which is wrapped the same way as in
	    	// getNextTask.
	    	throw new RuntimeException( "clustering exception", e );
	    }   	
	}
	
    /**
     * The same HA task serves as the reboot action in step 7 and as the last part of a rollback
     * under HA. It gets both the current logical volume and the one chosen for the upgrade.
     */
    private Callable getHaTask() {
    	
        logger.info(
                "creating HaTask with current logical vol = " +
                dataContainer.getLogicalVolumeInfo().getCurrentLogicalVolume() +
                " and logicalVolume to use = " + dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse()
        );
    	
    	return new HATask(
    			haCommandExecutor,
    			dataContainer.getLogicalVolumeInfo().getCurrentLogicalVolume(), 
    			dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse() );
    }
    
    private CreateLogicalVolumeTask getCreateLogicalVolumeTask() {
    	
    	logger.info("Creating CreateLogicalVolumeTask");
        // The capacity comes from this domain's entry in the parsed descriptor and is passed on as
        // a decimal string. The fourth argument, true, is interpreted by CreateLogicalVolumeTask.
        long lv_capacity = Util.getLogicalVolumeCapacity(dataContainer
            .getParsedDescriptor(), cdomVsId);			
        	
        logger.info("lv_capacity is " + lv_capacity);

        // The volume is created under the name chosen by the step 3 lookup, so step 3 must have
        // filled the logical volume info.
        return new CreateLogicalVolumeTask(
        			Dom0CommandExecutorFactory.createDom0CommandExecutor(), 
        			dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse(), 
        			Long.toString(lv_capacity), true);
    }
    
    private CompositeTask getRebootWrapperTask(){
        Callable rebootTask;
       
    	logger.info("creatingGetRebootWrapperTask");
        try {
            // HA is checked at the moment the reboot step is built, not when the workflow started.
            if (haCommandExecutor.isRunning()) {
            	logger.info("ha is enabled");
                rebootTask = getHaTask();                
            } else {
        		logger.info("ha is NOT enabled");
        		rebootTask = getRebootTask( PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM);
            }
        } catch (ClusteringException e) {
            logger.error("Error occurred when trying to create HA Task - " + e.getMessage(), e);
            throw new RuntimeException(e);
        }        
        // The reboot or HA task runs first, and then the wait keeps the step from completing
        // before the machine goes down.
        return new CompositeTask(
        		rebootTask,         		
           		new WaitForeverTask()//waiting for reboot, so forever until machine is powered off.
        		);
    }
    
    private DownloadFileTask getDownloadFileTask() {

    	logger.info("Creating DownloadFileTask");
        
    	DownloadInfoForWrapper downloadInfoForWrapper = getDownloadInfoForWrapperForCdom();
        
        // The wrapper is built from the path of the downloaded upgrade descriptor.
        DownloadWrapper downloadWrapper = 
        	new DownloadWrapper(dataContainer.getDownloadedUpgradeDescriptorFilenameWithFullPath());
        
        // The CDOM type's string form tells the download task which image kind it is fetching.
        return new DownloadFileTask(
        			downloadWrapper, 
        			downloadInfoForWrapper, 
        			PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM.toString());
    }    
    
    private DownloadInfoForWrapper getDownloadInfoForWrapperForCdom() {
        TemplateBean parsedDescriptor = dataContainer.getParsedDescriptor();
        // Image names are looked up under this domain's id in the parsed descriptor.
        String[] filenameArray = TemplateParserUtils.getImageFileNames(parsedDescriptor, cdomVsId);
        
        String filename = null;
        logger.fine("this.dataContainer.getPlatformUpgradeURL() is " + dataContainer.getPlatformUpgradeURL());
        
        // A missing or empty name list stops task creation with a RuntimeException, so step 2
        // fails while it is being built.
        if (filenameArray == null || filenameArray.length == 0) { //We have only one image to download
            throw new RuntimeException("Image filename not available");
        }
        
        // Only the first name is used; any further entries are ignored.
        filename = filenameArray[0]; //Using [0] since there is only one img.
        logger.fine("fileName is " + filename);
        
        // The download target combines the upgrade URL, that file name and the manifest data,
        // which the download task can use to check what it fetched.
        return new DownloadInfoForWrapper(
        			dataContainer.getPlatformUpgradeURL(),
        			filename,
        			dataContainer.getManifestData() );
    }

}
