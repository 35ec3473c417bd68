package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

/**
 * Rolls back the Platform Upgrade Workflow.
 *
 * As part of this task, the following actions will be performed:
 * - Remove the Dead Mans Switch.
 * - Remove the Platform Upgrade workflow state.
 * - Swap the xen configuration files for the CDom, if a swap task is given.
 * - Modify the MBR to point to the old Dom0, if an MBR task is given.
 * - Reboot the system.
 */
@Deprecated
public class RollBackPlatformUpgradeTask implements Callable {

	private Dom0CommandExecutor dom0CommandExecutor;

	private Callable deadMansSwitchRollBack;

	private Callable removeFileTask;

	private Callable rebootTask;
	
	private Callable swapXenConfigTask;
	
	private Callable modifyMbrTask;

	private static Logger logger = LoggerHelper.getLogger(RollBackPlatformUpgradeTask.class);

	/**
	 * Constructs an instance of RollBackPlatformUpgradeTask.
	 *
	 * @param dom0CommandExecutor Dom0CommandExecutor
	 * @param deadMansSwitchRollBack Callable that removes the Dead Mans Switch
	 * @param swapXenConfigTask Callable that swaps the configuration files.
	 * @param modifyMbrTask Callable that modifies the Master Boot Record
	 * @param removeFileTask Callable that removes the workflow state
	 * @param rebootTask Callable that reboots Dom0
	 */
	public RollBackPlatformUpgradeTask(Dom0CommandExecutor dom0CommandExecutor,
			Callable deadMansSwitchRollBack, Callable swapXenConfigTask, Callable modifyMbrTask,
			Callable removeFileTask, Callable rebootTask) {

		this.dom0CommandExecutor = dom0CommandExecutor;
		this.deadMansSwitchRollBack = deadMansSwitchRollBack;
		this.modifyMbrTask = modifyMbrTask;
		this.removeFileTask = removeFileTask;
		this.swapXenConfigTask = swapXenConfigTask;
		this.rebootTask = rebootTask;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call() throws Exception {

		logger.info("RollBackPlatformUpgradeTask.call - Rolling back Platform Upgrade.");

		// Remove the Dead Mans Switch.
		logger.info("Rolling back Deadman's Switch");
		deadMansSwitchRollBack.call();
		
		// Remove the PlatformUpgradeWorkflow State.
		logger.info("Removing Platform Upgrade workflow State.");
		removeFileTask.call();
		
		// Swap the xen configuration files for the CDom
		if(swapXenConfigTask != null && !(swapXenConfigTask instanceof NoOpTask)){
			logger.info("Swap Xen Configuration files for Cdom");
			swapXenConfigTask.call();
		}
		
		// Modify the MBR to point to the old Dom0
		if (modifyMbrTask != null && !(modifyMbrTask instanceof NoOpTask)) {
			logger.info("Modify Master Boot Record to point to old Dom0.");
			modifyMbrTask.call();
		}

		logger.info("Rebooting...  ");
		rebootTask.call();

		return Boolean.TRUE;
	}

}
