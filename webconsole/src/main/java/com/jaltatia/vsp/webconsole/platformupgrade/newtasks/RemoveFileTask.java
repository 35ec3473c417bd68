/*
 * Deletes a local file and returns true only when the file existed and delete() removed it. Every
 * other outcome ends in a TaskException. That covers an absent file, a delete that returns false,
 * and an exception from exists or delete. The message comes from the resource bundle key given at
 * construction, with the absolute path as {0} and "Failed to remove file: {0}" as the fallback
 * text.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.util.concurrent.Callable;

public class RemoveFileTask implements Callable<Boolean> {

    private File fileToBeDeleted;

    private transient Logger logger = LoggerHelper.getLogger(RemoveFileTask.class);
    private String fileUrl;
    /**
     * Resource bundle key for both failure messages; when it cannot be resolved, the English
     * fallback text is used.
     */
    private String errMsgOnFailureResourceBundleKey;

    public RemoveFileTask(File fileToBeDeleted, String errMsgOnFailureResourceBundleKey) {
        this.fileToBeDeleted = fileToBeDeleted;
        this.errMsgOnFailureResourceBundleKey = errMsgOnFailureResourceBundleKey;
    }

    @Override
    public Boolean call() throws TaskException {
        if (fileToBeDeleted == null)
            throw new TaskException("fileToBeDeleted is null");

        logger.info("call()-> removing file - " + fileToBeDeleted);

        boolean ret = false;
        try {
            // A file that does not exist leaves ret false, so an already-deleted file is reported
            // as a failure rather than as done.
            ret = fileToBeDeleted.exists();
            if (ret)
                ret = fileToBeDeleted.delete();
        } catch (Exception e) {
            logger.error("Error occurred when trying to delete the file: ["
                    + fileToBeDeleted.getAbsolutePath() + "].  " + e.toString(), e);

            Object[] msgArguments = { fileToBeDeleted.getAbsolutePath() };
            String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
                    errMsgOnFailureResourceBundleKey, "Failed to remove file: {0}", msgArguments);
            throw new TaskException(msg);
        }

        if (ret) {
            logger.info("call()-> successfully removed file " + fileToBeDeleted.getAbsolutePath());
            return ret;
        }
        else {
            logger.error("call()-> failed to remove file: " + fileToBeDeleted.getAbsolutePath());
        }

        // Reached only when ret is false, meaning the file was missing or delete() returned false.
        Object[] msgArguments = { fileToBeDeleted.getAbsolutePath() };
        String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
                errMsgOnFailureResourceBundleKey, "Failed to remove file: {0}", msgArguments);
        throw new TaskException(msg);
    }
}
