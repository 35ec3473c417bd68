/*
 * Copies a parser task's String result into the shared data container as the command to execute.
 * Results from other tasks, and results that are not Strings, are dropped without error.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;

public class MidUpgradePluginTaskResultUpdater implements TaskResultUpdater {

	private MidUpgradePluginDataContainer dataContainer;

	public MidUpgradePluginTaskResultUpdater (MidUpgradePluginDataContainer dataContainer)
	{
		this.dataContainer = dataContainer;
	}

	@Override
	public void updateData(Object taskResult, Object task) {

        if (task instanceof MidUpgradePluginParser && taskResult instanceof String )
        {
            dataContainer.setCommandToExecute((String)taskResult);
        }
	}

}
