package com.jaltatia.vsp.common.workflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.impl.WorkflowImpl;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * Cleans up a persisted workflow that was left behind by a crash while it was running.
 */
public class WorkflowCrashCleaner {

    private static transient Logger logger = LoggerHelper.getLogger(WorkflowCrashCleaner.class);



    /*
     * Check if the workflow needs cleanup and do it if so, otherwise do nothing
     * 
     * Just return null if no crash clean-up was done, otherwise the cleaned up workflow is returned
     */
    public static Workflow cleanupAfterCrashIfNecessary() {
        logger.info("cleanupAfterCrashIfNecessary called - check if there is anything to do");
        // Nothing is loaded or changed when no persisted workflow exists.
        if (WorkflowImpl.doesPersistedWorkflowExist()) {
            logger.warn("Workflow file exists, will cleanup");


            Workflow w = WorkflowImpl.loadPersistedWorkflow();

            // The loaded workflow does its own crash cleanup; its tasks are told they are
            // recovering and become FAILED.
            w.cleanupOnCrash();

            logger.info("Rollback of previous installation/upgrade has completed successfully.");
            
            // A non-null result means cleanup ran; null means nothing needed doing.
            return w;
        } else {
            logger.info("Nothing to do");
            return null;
        }
    }
}
