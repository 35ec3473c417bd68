/*
 * Restarts the cdom monitor through a Dom0 command executor as workflows start and end. On the
 * first InProgress event of a run it asks for a restart with a delay of
 * CDOM_MONITOR_RESTART_DELAY. On Cancelled, Failed or Complete it restarts immediately and resets
 * lastState. The lastState field keeps repeated InProgress events from asking for the delayed
 * restart again within the same run.
 */
package com.jaltatia.vsp.common.vspworkflow.listener.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowStatus;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

public class CdomMonitorController implements LifecycleListener {

    private Logger logger = LoggerHelper.getLogger(CdomMonitorController.class);
    /**
     * Only ever NotStarted or InProgress; a terminal status resets it to NotStarted so that the
     * next run's first InProgress event asks for the delayed restart again.
     */
    private WorkflowStatus lastState = WorkflowStatus.NotStarted;

    /**
     * Passed unchanged to the executor's restartCdomMonitorWithDelay; the executor decides what
     * unit 1800 is in.
     */
    private static final int CDOM_MONITOR_RESTART_DELAY = 1800;

    public CdomMonitorController() {
        logger.info("CdomMonitorController()-> entered");
    }

    @Override
    public void notify(LifecycleEvent event) {
    	logger.info("notify()-> entered. workflow status = " + event.getWorkflowStatus());
        WorkflowStatus status = event.getWorkflowStatus();
        // Trace: the statuses InProgress, InProgress, Complete give a delayed restart on the first
        // event, nothing on the second, and an immediate restart on the third, leaving lastState
        // at NotStarted. Any other status, including null, changes nothing.
        if (status == WorkflowStatus.InProgress) {
            if (lastState == WorkflowStatus.NotStarted) {
                restartCdomMonitorWithDelay();
            }
            lastState = status;
        } else if (status == WorkflowStatus.Cancelled || status == WorkflowStatus.Failed ||
        		status == WorkflowStatus.Complete) {
            restartCdomMonitor();
            lastState = WorkflowStatus.NotStarted;
        }

    }

    private void restartCdomMonitor() {
        logger.info("restartCdomMonitor()-> entered");
        CommandExecutorOutput ret=Dom0CommandExecutorFactory.createDom0CommandExecutor().restartCdomMonitor();
        // Only exit value 0 counts as success. A failure is logged with its output and error but
        // not thrown or retried, so notify still updates lastState.
        if (ret.getExitValue() == 0) {
            logger.info("restartCdomMonitor()-> restart cdom monitor successfully");
        } else {
            logger.warn("restartCdomMonitor()-> restart cdom monitor failed. output = " +
                    ret.getOutput() + ", error = " + ret.getError());
        }
    }

    private void restartCdomMonitorWithDelay() {
        logger.info("restartCdomMonitorWithDelay()-> entered");
    	CommandExecutorOutput ret = Dom0CommandExecutorFactory.createDom0CommandExecutor().restartCdomMonitorWithDelay(CDOM_MONITOR_RESTART_DELAY);
        if (ret.getExitValue() == 0) {
            logger.info("restartCdomMonitorWithDelay()-> restart with delay cdom monitor successfully");
        } else {
            logger.warn("restartCdomMonitorWithDelay()-> restart with delay cdom monitor failed. output = " +
                    ret.getOutput() + ", error = " + ret.getError());
        }
    }
}
