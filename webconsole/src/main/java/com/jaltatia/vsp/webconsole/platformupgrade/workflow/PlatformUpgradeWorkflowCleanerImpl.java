/*
 * Undoes the side effects of a platform upgrade by running injected tasks in a fixed order:
 * unmount the new partition, detach the upgrade logical volume, archive the workflow state file,
 * undo the rollback flag, unmount /upg/sys, /upg/proc and /upg/dev, repoint the boot record, then
 * remove two firstboot links. Each step runs in its own try block that catches Exception, logs it
 * and moves on, so a failing step does not stop the later ones. Only the detach step takes input
 * from another task: the logical volume found by the lookup task selects the device to detach. The
 * tasks are set once in the constructor and are not replaced afterwards.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DetachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.LogicalVolumeInfo;

import java.util.concurrent.Callable;

/**
 * Implementation of Cleaner interface for Platform Upgrade
 */
public class PlatformUpgradeWorkflowCleanerImpl implements PlatformUpgradeWorkflowCleaner {
	private Logger logger = LoggerHelper.getLogger(PlatformUpgradeWorkflowCleanerImpl.class);

	private Callable unmountNewCdom;
	private Callable findLogicalVolumeToUseTask;
	/**
	 * Typed as DetachDiskDeviceTask rather than Callable because cleanup must reach its getData()
	 * to set the source device before calling it.
	 */
	private DetachDiskDeviceTask detachDiskDeviceTask;
	private Callable workflowStateFileArchiverTask;
	private Callable undoRollbackFlagTask;
	private Callable umountUpgSys;
	private Callable umountUpgProc;
	private Callable umountUpgDev;
	private Callable modifyMasterBootRecordTask;
	private Callable removeDom0RollbackFirstbootLinkTask;
	private Callable removeCdomFirstbootLinkTask;

	/**
	 * Stores every task as given without null checks; a null task makes its step throw a
	 * NullPointerException, which that step's catch logs like any other failure.
	 */
	public PlatformUpgradeWorkflowCleanerImpl(Callable unmountNewCdom, Callable findLogicalVolumeToUseTask,
			DetachDiskDeviceTask detachDiskDeviceTask, Callable workflowStateFileArchiverTask,
			Callable undoRollbackFlagTask, Callable umountUpgSys, Callable umountUpgProc, Callable umountUpgDev,
			Callable modifyMasterBootRecordTask, Callable removeDom0RollbackFirstbootLinkTask,
			Callable removeCdomFirstbootLinkTask) {
		this.unmountNewCdom = unmountNewCdom;
		this.findLogicalVolumeToUseTask = findLogicalVolumeToUseTask;
		this.detachDiskDeviceTask = detachDiskDeviceTask;
		this.workflowStateFileArchiverTask = workflowStateFileArchiverTask;
		this.undoRollbackFlagTask  = undoRollbackFlagTask;
		this.umountUpgSys =  umountUpgSys;
		this.umountUpgProc =  umountUpgProc;
		this.umountUpgDev =  umountUpgDev;
		this.modifyMasterBootRecordTask = modifyMasterBootRecordTask;
		this.removeDom0RollbackFirstbootLinkTask = removeDom0RollbackFirstbootLinkTask;
		this.removeCdomFirstbootLinkTask = removeCdomFirstbootLinkTask;
	}

	/**
	 * Steps run in the order written here; moving one changes only the order of effects, since
	 * failures are never passed on to the next step.
	 */
	@Override
	public void cleanup() {
		logger.info("\n**********************  Cleaning Up Platform Upgrade Workflow  **********************\n");

		try {
			logger.info("\n- Trying to unmount /cdom-upgrade\n");
			unmountNewCdom.call();
		} catch (Exception te) {
			logger.error("cleanup: error occurred when trying to unmount device.  This may be Okay since the device may not have been mounted, so Continuing on...  "+te.toString());
		}

		try {
			logger.info("\n- Trying to detach disk device\n");
			// The lookup task must return a LogicalVolumeInfo; any other result type throws
			// ClassCastException, which skips the detach and is logged below.
			LogicalVolumeInfo lvInfo = (LogicalVolumeInfo) findLogicalVolumeToUseTask.call();
			// Builds the device path from the lookup result, e.g. a volume named LogVol01 gives
			// "/dev/VolGroup00/LogVol01"; a null lvInfo throws here and the detach is skipped.
			detachDiskDeviceTask.getData().setSourceDev("/dev/VolGroup00/" + lvInfo.getLogicalVolumeToUse());
			// Must follow setSourceDev, otherwise the task detaches whatever source device its
			// data held before.
			detachDiskDeviceTask.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to detach disk device.  This may be Okay since the device may not have been attached, so Continuing on...  "+e.toString());
		}

		try {
			logger.info("\n- Trying to archive Platform Upgrade Workflow state file\n");
			workflowStateFileArchiverTask.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to archive workflow state file.  This may be Okay since the workflow state file may not exist.   "+e.toString());
		}
		
		try {
			logger.info("\n- Trying to Undo rollback flag file\n");
			undoRollbackFlagTask.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to Undo rollback flag file.  This may be Okay since the Undo rollback flag file may not exist.   "+e.toString());
		}

		// The three /upg unmounts are separate steps, so a failure to unmount one mount point
		// still lets the other two be tried.
		try {
			logger.info("\n- Trying to unmount /upg/sys\n");
			umountUpgSys.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to unmount /upg/sys.  This may be Okay since the /upg/sys may not have been mounted, so Continuing on...  "+e.toString());
		}

		try {
			logger.info("\n- Trying to unmount /upg/proc\n");
			umountUpgProc.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to unmount /upg/proc.  This may be Okay since the /upg/proc may not have been mounted, so Continuing on...  "+e.toString());
		}

		try {
			logger.info("\n- Trying to unmount /upg/dev\n");
			umountUpgDev.call();
		} catch (Exception e) {
			logger.error("cleanup: error occurred when trying to unmount /upg/dev.  This may be Okay since the /upg/dev may not have been mounted, so Continuing on...  "+e.toString());
		}
			
		try{
			logger.info("\n- Trying to modify MBR to make sure grub is pointed to the current Dom0 partition '/'\n");
			modifyMasterBootRecordTask.call();
		}
		catch (Exception e){
			logger.error("cleanup: error occurred when trying to modify Master boot record to have grub pointed to current dom0 partition '/'  Continuing on...  "+e.toString());
		}		
		
		// Each link removal has its own try block. If the first throws, the second is still
		// attempted.
		try{
			removeDom0RollbackFirstbootLinkTask.call();
		}
		catch(Exception e){
			logger.error("cleanup: error occurred when trying to remove the firstboot links.  Ignoring it." + e.toString());
		}
		try{
			removeCdomFirstbootLinkTask.call();
		}
		catch(Exception e){
			logger.error("cleanup: error occurred when trying to remove the firstboot links.  Ignoring it." + e.toString());
		}

		logger.info("\n**********************  Platform Upgrade Workflow Cleanup DONE **********************\n");
	}

}
