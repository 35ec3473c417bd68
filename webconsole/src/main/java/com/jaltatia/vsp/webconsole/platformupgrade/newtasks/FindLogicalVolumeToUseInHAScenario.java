/*
 * Asks DRBD on Domain-0, through "drbdadm sh-ll-dev udom0", for the lower-level device behind the
 * udom0 resource, and from that device's name picks the logical volume in use and the one to
 * switch to. call() runs the command and lets handleAnyError reject a null result or a non-zero
 * exit. It then applies the same TWO-before-ONE check as the other finder tasks. Output naming
 * neither volume raises TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

public class FindLogicalVolumeToUseInHAScenario implements Callable<LogicalVolumeInfo> {

	private Dom0CommandExecutor dom0Executor;
	Logger logger = LoggerHelper.getLogger(FindLogicalVolumeToUseInHAScenario.class);
	public FindLogicalVolumeToUseInHAScenario(Dom0CommandExecutor dom0Executor) {
		super();
		this.dom0Executor = dom0Executor;
	}
	
	@Override
	public LogicalVolumeInfo call() throws Exception {
		logger.info("Executing FindLogicalVolumeToUseInHAScenario");
	    LogicalVolumeInfo logicalVolumeInfo = new LogicalVolumeInfo();
		// sh-ll-dev prints the backing device path, so the output is expected to contain one of
		// the two volume names.
		CommandExecutorOutput output = dom0Executor.runSshCommand("drbdadm sh-ll-dev udom0");
		this.handleAnyError(output);
		final String outputValue = output.getOutput();
        // TWO is checked before ONE, so output naming both resolves to current TWO and to-use ONE.
        if (outputValue.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO) != -1) {
            logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
            logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
        } else if (outputValue.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE) != -1) {
            logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
            logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
        } else {
            String msg = "The current logical volume is unknown. ";
            logger.error(msg + "You should not reach here");
            throw new TaskException(msg);
        }
        logger.info("the logical volume to use is " + logicalVolumeInfo.getLogicalVolumeToUse());
        return logicalVolumeInfo;
	}

	/**
	 * These failures throw unchecked RuntimeException rather than TaskException. A zero exit with
	 * empty output passes here and then reaches the unknown-volume branch in call().
	 */
	private void handleAnyError(CommandExecutorOutput output) {
		if (output == null) {
			throw new RuntimeException("output from drbd command is null");
		}
		if (output.getExitValue() != 0) {
			throw new RuntimeException("not able to get information from drbdadm to find which logical volume to use");
		} 
		
	}

	
	
}
