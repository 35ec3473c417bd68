/*
 * Reboots Domain-0 from a background thread so the workflow step can finish before the host goes
 * down. call() starts a RebootDom0 thread and returns Boolean.TRUE at once. The thread sleeps for
 * the configured delay, then runs /sbin/shutdown -r now over SSH. Because the step has already
 * returned by then, a failed reboot never reaches the workflow; it is only logged, and the thread
 * ends with a RuntimeException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

/**
 * This class provides capability to reboot the Dom0 by executing the command
 * /sbin/shutdown -r now
 * 
 */
public class RebootDom0Task extends WorkflowTask implements Callable<Boolean> {
	private transient Logger logger = LoggerHelper.getLogger(RebootDom0Task.class);

	private String taskId;
	private String taskDesc;
	private Dom0CommandExecutor dom0CommandExecutor;
	private long waitMillisBeforeReboot = 0;

	public RebootDom0Task(Dom0CommandExecutor dom0CommandExecutor, long waitMillisBeforeReboot) {
		super(new MyMulticaster());
		this.dom0CommandExecutor = dom0CommandExecutor;
		// Fixed identifier strings for this step, set the same way for every instance.
		taskId = "PlatformUpgradeWorkflow.REBOOT_DOM0_ID";
		taskDesc = "PlatformUpgradeWorkflow.REBOOT_DOM0_DESC";
		this.waitMillisBeforeReboot = waitMillisBeforeReboot;
	}

	@Override
	public Boolean call() throws Exception {
		logger.info("RebootDom0Task");
		// Each call starts a new thread, so calling call() twice schedules two reboots.
		new Thread(new RebootDom0(waitMillisBeforeReboot)).start();
		return Boolean.TRUE;

	}

	class RebootDom0 implements Runnable {
		private long waitMillisBeforeRebooting = 0;

		public RebootDom0(long waitMillisBeforeRebooting) {
			this.waitMillisBeforeRebooting = waitMillisBeforeRebooting;
		}

		@Override
		public void run() {
			try {
				logger.info("Trying to reboot Dom0");
				waitAndReboot();
			} catch (Exception e) {
				// Rethrowing as RuntimeException ends only this thread; the exception goes to the
				// thread's uncaught-exception handling, not to whoever called call().
				logger.info("ERROR in Rebooting Dom0: " + e.toString(), e);
				throw new RuntimeException(e);
			}
		}

		private void waitAndReboot() throws InterruptedException, TaskException {
			logger.info("going to reboot dom0 after [" + (waitMillisBeforeReboot / 1000) + "] seconds.");

			Thread.sleep(waitMillisBeforeRebooting);

			logger.info("Rebooting dom0 with cmd: [/sbin/shutdown -r now Dom0 rebooting for upgrade ]");
			// The words after "now" are the message shutdown broadcasts to logged-in users.
			CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("/sbin/shutdown -r now Dom0 rebooting for upgrade ");
			if (output.getExitValue() == 0) {
				logger.info("reboot succeeded");
				logger.info(output.getOutput() + output.getError());
			} else {
				logger.error("reboot failed");
				logger.error(output.getOutput() + output.getError());
				throw new TaskException("reboot failed");
			}
		}
	}
}
