/*
 * Renames one local file with File.renameTo and returns true when the rename succeeds or when the
 * source file does not exist. A false result from renameTo becomes a TaskException. Its localized
 * message names only the old file's short name, not its full path.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.util.concurrent.Callable;

public class RenameFileTask implements Callable<Boolean> {

    private File oldFile;
    private File newFile;

    private transient Logger logger = LoggerHelper.getLogger(RenameFileTask.class);

    public RenameFileTask(File oldFile, File newFile) {
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    @Override
    public Boolean call() throws TaskException {

        logger.info("call()-> renaming file - " + oldFile + " to " + newFile);

        // A missing source is logged and counted as success, so running the task again after a
        // completed rename does not fail.
        if (!oldFile.exists()) {
            logger.info("call()-> file doesn't exist: " + oldFile);
        }
        else {
            // renameTo reports failure by returning false instead of throwing. Whether it succeeds
            // when newFile already exists, or lies on another file system, depends on the
            // platform.
            boolean ret = oldFile.renameTo(newFile);
            if (!ret) {
                logger.error("call()-> failed to rename file " + oldFile + " to " + newFile);
                Object[] msgArguments = { oldFile.getName() };
                String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
                        "platform_upgrade_failed_to_rename_file", "Failed to rename file: {0}", msgArguments);
                throw new TaskException(msg);
            }
            logger.info("call()-> successfully renamed file " + oldFile + " to " + newFile);

        }

        return true;
    }
}
