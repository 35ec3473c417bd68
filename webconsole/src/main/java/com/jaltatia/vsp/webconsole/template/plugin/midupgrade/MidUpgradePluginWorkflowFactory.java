/*
 * Builds the mid-upgrade plugin's workflow parts around one MidUpgradePluginDataContainer. The
 * task creator and result updater it returns both wrap the container passed in, so tasks and
 * result updates share that state.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFactory;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;

public class MidUpgradePluginWorkflowFactory implements WorkflowFactory {

	@Override
	public DataContainer createDataContainer() {
		return new MidUpgradePluginDataContainer();
	}

	@Override
	public TaskCreator createTaskCreator(DataContainer container,
			WorkflowPersistenceManager persistenceManager) {
		// The cast requires a container made by createDataContainer, otherwise it throws
		// ClassCastException; persistenceManager is not passed on.
		return new MidUpgradePluginTaskCreator((MidUpgradePluginDataContainer)container);
	}

	@Override
	public TaskResultUpdater createTaskResultUpdater(DataContainer container) {
		return new MidUpgradePluginTaskResultUpdater((MidUpgradePluginDataContainer)container);
	}

	@Override
	public AllWorkflowsStatus.WorkflowType getWorkflowType() {
		return null;
	}

}
