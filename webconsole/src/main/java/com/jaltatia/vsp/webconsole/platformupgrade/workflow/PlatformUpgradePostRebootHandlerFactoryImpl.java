/*
 * Builds the post-reboot helpers. The analyzer just wraps the upgrade type and task list. The
 * workflow cleaner is assembled from eleven preconfigured tasks, each created by a protected
 * helper. The helpers get command executors from the DomU or Dom0 executor factories, read the
 * DomU name from the AppRuntime singleton, and take paths and partitions from
 * PlatformUpgradeConstants. The class has no fields, so no state is kept between calls, and every
 * cleaner gets a newly built set of tasks.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DetachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.FindCdomXenLogicalVolumeToUseTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.ModifyMasterBootRecordTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RemoveFileOnCdomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.UnMountDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VspWorkflowStateFileArchiverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.CommitUndoRollbackFlagTask;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;

import java.io.File;
import java.util.List;

/**********************************************************
 * PlatformUpgradePostRebootHandlerFactoryImpl
 * <p/>
 * This factory class provides methods to create:
 *   1. PlatformUpgradeRebootAnalyzer (to be used after reboot to determine whether reboot was expected, i.e. the reboot was part of the
 *                                     platform upgrade workflow execution)
 *   2. PlatformUpgradeWorkflowCleaner (used to cleanup state subsequent to a reboot)
 * <p>
 * <p>
 ***********************************************************/

public class PlatformUpgradePostRebootHandlerFactoryImpl implements PlatformUpgradePostRebootHandlerFactory{

	/**
     * Create a platform upgrade reboot analyzer object
     */
	public PlatformUpgradeRebootAnalyzer createPlatformUpgradeRebootAnalyzer(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType,
                                                                             List<TaskProgressInfo> taskList) {
	    // The list reference is stored as given, not copied, so later changes to taskList are seen
	    // by the analyzer.
	    return new PlatformUpgradeRebootAnalyzerImpl(upgradeType, taskList);
    }

    /**
     * Create a platform upgrade workflow cleaner object
     */
	public PlatformUpgradeWorkflowCleaner createPlatformUpgradeWorkflowCleaner(String workflowStateFilenameWithFullPath ,
	                                                                           AllWorkflowsStatus.WorkflowStatus    workflowState){

		// Argument order matters and the compiler checks it only by type. Four slots are
		// UnMountDeviceTask and two are RemoveFileOnCdomTask, so swapping, say, the /upg/sys and
		// /upg/dev unmounts still compiles but gives each slot the other mount point. The first
		// unmount names PlatformUpgradeConstants.DEVICEPATH on the CDOM mount point, while the
		// three /upg unmounts pass a null device and name only the mount point.
		return new PlatformUpgradeWorkflowCleanerImpl(getUnmountDeviceTask(PlatformUpgradeConstants.DEVICEPATH , 
																			                           PlatformUpgradeConstants.CDOM_MOUNTPOINT),
                                                                                  getFindCdomXenLogicalVolumeToUseTask(), 
                                                                                  getDetachDiskDeviceTask(), 
                                                                                  getVspWorkflowStateFileArchiverTask(workflowStateFilenameWithFullPath , 
                                                                                                                      workflowState), 
                                                                                  getCommitUndoRollbackFlagTask(), 
                                                                                  getUnmountDeviceTask(null , "/upg/sys"), 
                                                                                  getUnmountDeviceTask(null , "/upg/proc"), 
                                                                                  getUnmountDeviceTask(null , "/upg/dev"), 
                                                                                  getModifyMasterBootRecordTask(PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS.SLASH),
                                                                                  getRemoveFileOnCdomTask(PlatformUpgradeConstants.DOM0_ROLLBACK_FIRSTBOOT_LINK,true),
                                                                                  getRemoveFileOnCdomTask(PlatformUpgradeConstants.CDOM_FIRSTBOOT_LINK,true));
	}

    /**
     * Helper Methods to create the tasks used as input for the PlatformUpgradeWorkflowCleaner
     * 
     */
    protected UnMountDeviceTask getUnmountDeviceTask(String device , String mountPoint){

    	// The factory is called once per unmount task rather than once per cleaner, so the four
    	// unmount tasks of one cleaner each request their own executor.
    	DomUCommandExecutor domUCommandExecutor= DomUCommandExecutorFactory.createDomUCommandExecutor();
    	return new UnMountDeviceTask(domUCommandExecutor, device,mountPoint);
    }
    
    /**
     * Like the other helpers, this method is protected, so a subclass can override it to supply a
     * different task while createPlatformUpgradeWorkflowCleaner keeps the same order and wiring.
     */
    protected FindCdomXenLogicalVolumeToUseTask getFindCdomXenLogicalVolumeToUseTask(){

    	// The DomU name is read from AppRuntime when the cleaner is built, so the task keeps the
    	// name current at that moment, and its commands go through a Dom0 executor.
    	return new FindCdomXenLogicalVolumeToUseTask(AppRuntime.getInstance().getDomUName() , Dom0CommandExecutorFactory.createDom0CommandExecutor());
    }
    
    protected DetachDiskDeviceTask getDetachDiskDeviceTask(){
        
        // The disk description is fixed rather than taken from the workflow state: a block disk
        // with the literal volume path, the PlatformUpgradeConstants.DEVICE target and the string
        // "phy".
        DiskDeviceData data = new DiskDeviceData(DiskDeviceData.DiskType.block, DiskDeviceData.DeviceType.disk, "/dev/VolGroup00/udom", PlatformUpgradeConstants.DEVICE , "phy");
        
        // Unlike the unmount tasks, which use DomU executors, this task runs through a Dom0
        // executor and is also given the DomU name.
        return new DetachDiskDeviceTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),AppRuntime.getInstance().getDomUName(), data);
    }
    
    protected VspWorkflowStateFileArchiverTask getVspWorkflowStateFileArchiverTask(String workflowStateFilenameWithFullPath , AllWorkflowsStatus.WorkflowStatus workflowState){
    	// new File throws NullPointerException when workflowStateFilenameWithFullPath is null, so
    	// createPlatformUpgradeWorkflowCleaner fails before any cleaner exists. The archive
    	// directory always comes from PlatformUpgradeConstants.
    	return new VspWorkflowStateFileArchiverTask(new File(workflowStateFilenameWithFullPath),
                                                    new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_WORKFLOW_STATEFILE_ARCHIVE_DIR),
                                                    workflowState );
    }
    
    protected CommitUndoRollbackFlagTask getCommitUndoRollbackFlagTask(){
    	// This is the only task built here that takes no executor and no arguments.
    	return new CommitUndoRollbackFlagTask();
    }
    
    protected RemoveFileOnCdomTask getRemoveFileOnCdomTask(String fileUrl , boolean quietly){

    	// The quietly flag is passed through unchanged; createPlatformUpgradeWorkflowCleaner sets
    	// it to true for both link removals.
    	return new RemoveFileOnCdomTask( fileUrl, DomUCommandExecutorFactory.createDomUCommandExecutor(), quietly);
    }
    
    protected ModifyMasterBootRecordTask getModifyMasterBootRecordTask(PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS dom0Partition){
    	// Runs through a Dom0 executor; the cleaner always requests the SLASH partition.
    	return new ModifyMasterBootRecordTask(Dom0CommandExecutorFactory.createDom0CommandExecutor() , dom0Partition);
    }
}
