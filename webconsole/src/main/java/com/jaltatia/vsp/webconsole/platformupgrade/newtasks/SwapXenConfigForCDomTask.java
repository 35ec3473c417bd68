/*
 * Runs the Xen configuration swap script on Domain-0 over SSH with the CDom name. The oldDom0 flag
 * picks whether the upgrade directory is added as a second argument. The remote command appends
 * the script's standard output to /tmp/swap_xen.log, so it is kept there across runs rather than
 * returned. Only the exit value decides success. A non-zero exit is logged with output and error
 * and raised as a TaskException with a fixed English message.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

/**
 * Runs the Xen configuration swap script for the CDom on Domain-0. When the task is not for the
 * old Domain-0, the Domain-0 upgrade directory is passed to the script as well.
 */
public class SwapXenConfigForCDomTask implements Callable<Boolean> {
	private Dom0CommandExecutor dom0CommandExecutor;

    private Logger logger = LoggerHelper.getLogger(SwapXenConfigForCDomTask.class);

    /**
     * True sends only the CDom name to the script; false also sends
     * PlatformUpgradeConstants.DOM0_UPGRADE_DIR.
     */
    private boolean oldDom0;

    private String cdomName;

    public SwapXenConfigForCDomTask(Dom0CommandExecutor dom0CommandExecutor, boolean oldDom0, String cdomName) {
    	this.dom0CommandExecutor = dom0CommandExecutor;
    	this.oldDom0 = oldDom0;
        this.cdomName = cdomName;
    }

    @Override
    public Boolean call() throws TaskException {
        runXenConfigSwapScript();
        return Boolean.TRUE;
    }

    private void runXenConfigSwapScript() throws TaskException {
    	CommandExecutorOutput output = null;

    	logger.info("oldDom0 = " + oldDom0);
    	if (oldDom0) {
	        // With cdomName "cdom1" this builds "sh <script> cdom1 >> /tmp/swap_xen.log".
	        String cmd = "sh " + PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " " + cdomName + " >> /tmp/swap_xen.log";
	        logger.info("Running cmd: [" + cmd + "]");
	        output = dom0CommandExecutor.runSshCommand(cmd);
    	}
    	else {
	        // Same command with DOM0_UPGRADE_DIR as the script's second argument, placed before
	        // the log redirection.
	        String cmd = "sh " + PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " " + cdomName + " " 
	        		+ PlatformUpgradeConstants.DOM0_UPGRADE_DIR + " >> /tmp/swap_xen.log";
	        logger.info("Running cmd: [" + cmd + "]");
	        output = dom0CommandExecutor.runSshCommand(cmd);
    	}
        if (output.getExitValue() != 0) {
            logger.error("Failed to swap the xen configuration files");
            logger.error("output: " + output.getOutput());
            logger.error("error: " + output.getError());
            // The message is fixed English text, not looked up in the resource bundle, and leaves
            // out the output logged above.
            throw new TaskException("Failed to swap the xen configuration files");
        } else {
        	logger.info("Swapped the xen configuration files successfully");
        }
    }
 
}
