/*
 * Restarts the cdom from Domain-0 over SSH after an optional delay. call() sleeps for the given
 * milliseconds, then sends a shutdown-then-start command for the udom domain. handleAnyError
 * checks the result: it accepts a zero exit or an error mentioning signal 15 and throws a
 * TaskException otherwise.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class RebootCDomTask implements Callable<Boolean> {
	private transient Logger logger = LoggerHelper.getLogger(RebootCDomTask.class);

	private Dom0CommandExecutor dom0CommandExecutor;

	private long waitMillisBeforeReboot = 0;

	public RebootCDomTask(Dom0CommandExecutor dom0CommandExecutor, long waitMillisBeforeReboot) {
		super();
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.waitMillisBeforeReboot = waitMillisBeforeReboot;
	}

	@Override
	public Boolean call() throws Exception {
		// The seconds are logged after integer division, so 1500 ms shows as 1 and anything under
		// 1000 ms shows as 0.
		logger.info("call()-> going to reboot Cdom after [" + (waitMillisBeforeReboot / 1000) + "] seconds.");
		try {
			// An interrupt during the wait is swallowed, so the reboot goes ahead early rather
			// than being cancelled.
			Thread.sleep(waitMillisBeforeReboot);
		} catch (Exception e) {
			// ignore it
		}

		// xm shutdown -w waits until the domain has stopped before xm start runs, so the start
		// does not overlap the shutdown.
		String cmd = "xm shutdown -w udom;xm start udom;";

		logger.info("Rebooting cdom by executing cmd: " + cmd + " on Dom0");
		handleAnyError(dom0CommandExecutor.runSshCommand(cmd));
		return Boolean.TRUE;
	}

	private void handleAnyError(CommandExecutorOutput output) throws Exception {
		if (output.getExitValue() == 0) {
			logger.info("reboot succeeded");
			logger.info(output.getOutput() + output.getError());
		} else {
			// A non-zero exit whose error text contains "signal 15" (SIGTERM) is logged as a
			// warning and treated as success. Blank error text goes straight to the failure
			// branch.
			if (StringUtils.isNotBlank(output.getError()) && output.getError().contains("signal 15")) {
				logger.warn("Got signal 15 from rebooting the CDOM - Ignoring it");
			} else {
				logger.error("reboot failed");
				logger.error("Output = " + output.getOutput() + " Error = " + output.getError() + " Exit Value = "
						+ output.getExitValue());
				String msg = MessageDisplayUtil.constructMessageFromResourceBundle("platform_upgrade_failed_to_reboot_cdom", "Failed to reboot cdom");
				throw new TaskException(msg);
			}
		}
	}

}
