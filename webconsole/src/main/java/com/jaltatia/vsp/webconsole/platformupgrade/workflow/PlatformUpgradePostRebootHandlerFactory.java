/*
 * Declares creation of the two post-reboot helpers: an analyzer given the upgrade type and the
 * recovered task list, and a workflow cleaner given a workflow state file name and the status read
 * from it.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;

import java.util.List;

public interface PlatformUpgradePostRebootHandlerFactory {
	
	public PlatformUpgradeRebootAnalyzer createPlatformUpgradeRebootAnalyzer(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType, List<TaskProgressInfo> taskList);

	public PlatformUpgradeWorkflowCleaner createPlatformUpgradeWorkflowCleaner(String workflowStatefilenameToUse, AllWorkflowsStatus.WorkflowStatus workflowStateGotFromFile);
}
