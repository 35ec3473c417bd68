/*
 * Deletes the platform upgrade rollback flag file from the local file system, using the full path
 * from PlatformUpgradeConstants.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The task removes the platform upgrade rollback flag file.
 * 
 */
public class CommitUndoRollbackFlagTask implements Callable<Boolean> {
    private transient Logger logger = LoggerHelper.getLogger(CommitUndoRollbackFlagTask.class);
    private String fileUrl = PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH;

    @Override
    public Boolean call() throws TaskException {
        logger.info("call()-> removing file - " + fileUrl);
        File file = new File(fileUrl);
        // A missing file is not an error: deletion is skipped, success is still logged and the
        // task returns true.
        if (file.exists()) {
            boolean ret = file.delete();
            // File.delete reports failure only through its boolean result, so that result is
            // turned into a TaskException here.
            if (!ret) {
                // could not remove the file...
                String msg = "call()-> failed to remove file: " + fileUrl;
                logger.error(msg);
                throw new TaskException(msg);
            }
        }

        logger.info("call()-> successfully removed file " + fileUrl);
        return true;
    }
}
