/*
 * Builds an xm block-detach command for the device's target name, runs it over SSH through the
 * Dom0 executor, then polls checkDiskDeviceStatus until the /dev node is gone. Any failure is
 * logged with the source device and domain name and rethrown unchanged. Subclasses can override
 * checkDiskDeviceStatus to change how presence is tested.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Detaches a block device from a Xen domain and waits until its /dev node is gone.
 */
public class DetachDiskDeviceTask implements Callable<Boolean> {

	private String domainName;
	private DiskDeviceData data; 
	
	private transient Logger logger = LoggerHelper
			.getLogger(DetachDiskDeviceTask.class);
	
	private Dom0CommandExecutor dom0CmdExecutor;
	/**
	 * With the 2-second sleep, this bounds the wait to 30 sleeps, about 60 seconds, before the
	 * 31st positive check throws.
	 */
	private static final int MAX_STATUS_CHECKS = 30;
	
	public DetachDiskDeviceTask(Dom0CommandExecutor dom0CmdExecutor,
			String domainName, DiskDeviceData data) {
		this.dom0CmdExecutor = dom0CmdExecutor;
		this.domainName = domainName;
		this.data = data;
	}

	@Override
	public Boolean call() throws Exception {
		try {
			String cmd = "xm block-detach " + domainName + " /dev/"
					+ data.getTargetDev();
			CommandExecutorOutput out = dom0CmdExecutor.runSshCommand(cmd);			
			// Only a positive exit value counts as a failed detach.
			if (out.getExitValue() > 0) {
				throw new TaskException("command " + cmd + " returned "
						+ out.getExitValue());
			}
			// Polls every 2 seconds until the device node disappears, failing after
			// MAX_STATUS_CHECKS polls.
			int checks = 0;
			// If the node is already gone on the first check, no sleep happens.
			while (checkDiskDeviceStatus(data.getTargetDev())) {
				if (++checks > MAX_STATUS_CHECKS) {
					throw new TaskException("Timed out waiting for device " + data.getTargetDev() + " to be removed.");
				}
				Thread.sleep(2000);
			}
			logger.info("The disk device " + data.getSourceDev()
					+ " is detached from " + domainName + " successfully");
		} catch (Exception e) {
			logger.error(e.getStackTrace());
			String msg = "The disk device " + data.getSourceDev()
					+ " failed to detach from " + domainName;
			logger.error(msg);
			// Callers get the original exception, such as the TaskException above or an
			// InterruptedException from the sleep.
			throw e;
		}
		return Boolean.TRUE;
	}

	public DiskDeviceData getData() {
		return data;
	}

	public void setData(DiskDeviceData data) {
		this.data = data;
	}

	// java.io.File method for checking disk device.
	protected boolean checkDiskDeviceStatus(String targetDevice) {

		// For a target device "xvdb" this tests /dev/xvdb on the JVM's own filesystem, not through
		// the Dom0 executor.
		File f = new File("/dev/" + targetDevice);
		return f.exists();
	}
}
