/*
 * Restarts the network of the domain named "Domain-0" when a java.util.Timer runs it. It works
 * through a NetworkUtilities that is either injected or, by default, a new XenNetworkUtilities.
 * The reportErrors flag goes both to restartNetwork and to the logging choice, so set it before
 * the timer fires.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.XenNetworkUtilities;

import java.util.TimerTask;

/**
 * Timer task that restarts the network of Domain-0 in the background.
 */
public class NetworkRestartTimerTask extends TimerTask {

    private NetworkUtilities networkUtilities;
    /**
     * Defaults to true; when false, a failure is not logged here.
     */
    private boolean reportErrors = true;
    private static Logger logger = LoggerHelper.getLogger(NetworkRestartTimerTask.class);

    public NetworkRestartTimerTask(NetworkUtilities networkUtilities) {
        this.networkUtilities = networkUtilities;
    }
    
    public NetworkRestartTimerTask() {
        this.networkUtilities = new XenNetworkUtilities();
    }

    public void setReportErrors(boolean report) {
        this.reportErrors = report;
    }
    
    @Override
    public void run() {

        try {
            // Any exception ends this run and cancels the task, so a repeating schedule does not
            // fire it again.
            this.networkUtilities.restartNetwork("Domain-0", this.reportErrors);
        } catch (Exception e) {
            if (this.reportErrors) {
                logger.error("Error restarting network");
            }
            // No retry after a failure: cancel the timer task.
            this.cancel();
        }
    }   
}
