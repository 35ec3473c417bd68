/*
 * A workflow task that asks the HA command executor to refresh VMs, and on rollback asks it to
 * remove template VMs. When setProgressListener was called first, call starts a FakeTaskProgress
 * before the refresh and kills it afterwards, so the listener sees simulated progress based on its
 * own time estimate. Any exception from the refresh becomes a TaskException. undo never throws: it
 * stores a failure message, which getUndoProblem returns until clearUndoState resets it to null.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class RefreshVMSTask implements Serializable, Callable<Boolean>, Undoable, ReportsProgress {
    private static transient Logger logger = LoggerHelper.getLogger(RefreshVMSTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * This stays null unless setProgressListener runs before call, and then no progress is
     * reported at all.
     */
    private ProgressListener progressListener;
    /**
     * This is null after construction and after clearUndoState, and holds the last HA_REMOVE
     * failure message otherwise.
     */
    private String undoProblem;

    public RefreshVMSTask() {
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("RefreshVMSTask");
        logger.info("Executing the Refresh VMS command . . .");

        FakeTaskProgress progress = null;
        // The executor is obtained before the try, so a failure from the factory is not turned
        // into a TaskException.
        HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
        try {
            logger.info("Executing HA_REFRESH command");
            if (progressListener != null) {
                // report simulated progress, based on the listener's time estimate,
                // while the refresh command runs
                progress = new FakeTaskProgress(progressListener,
                        progressListener.getEstimateTimeRemainingSeconds(), true);
                progress.start();
            }
            haExecutor.refreshVMs();
            if (progress != null) {
                // On success the progress is killed here and then again in the finally block, so
                // kill runs twice on that path.
                progress.kill();
            }
        } catch (Exception e) {
            String msg = "Error occured during HA_REFRESH command execution: " + e.getMessage();
            logger.error(msg, e);
            // Only the message text goes into the TaskException; the cause is logged above but not
            // attached.
            throw new TaskException(msg);
        } finally {
            if (null != progress) {
                progress.kill();
                progress = null;
            }
        }
        return true;
    }

    @Override
    public void undo() {
        // Undo never throws. A failed removal is logged and reported through getUndoProblem.
        logger.info("* * * * Rollback in RefreshVMS");
        HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
        try {
            logger.info("Executing HA_REMOVE command");
            haExecutor.removeTemplateVMs();
        } catch (Exception e) {
            String msg = "Error occured during HA_REMOVE command execution: " + e.getMessage();
            logger.error(msg);
            // A later undo that succeeds does not clear this message; only clearUndoState does.
            undoProblem = msg;
        }

    }

    @Override
    public void clearUndoState() {
        undoProblem = null;
    }

    @Override
    public String getUndoProblem() {
        return undoProblem;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
