package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.concurrent.Callable;

/**
 * Removes the VSP patch files through the patch dataset as part of the PlatformUpgradeWorkflow.
 */
public class RemoveVspPatchFilesTask implements Callable<Boolean> {
    private transient Logger logger = LoggerHelper.getLogger(RemoveVspPatchFilesTask.class);

    @Override
    public Boolean call() throws TaskException {
        DataManager.getInstance().getPatchDataset().removeVspPatchFiles();

        return true;
    }
}
