/*
 * Reads the disk lines of a Xen domain's config file on Domain-0 over SSH and decides which of two
 * cdom logical volumes is in use and which one to switch to. The constructor stores the domain
 * name and the executor. call() builds the command, runs it once, checks the result and maps the
 * output to a LogicalVolumeInfo. A failed or empty read, or output that names neither volume, ends
 * in a TaskException, so a returned object always has both fields set.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.libvirt.LibvirtException;

public class FindCdomXenLogicalVolumeToUseTask implements Callable<LogicalVolumeInfo> {
	
	private  Logger logger = LoggerHelper.getLogger(FindCdomXenLogicalVolumeToUseTask.class);
	

	/**
	 * Substituted into the path /etc/xen/<name>, so it must match the file name of the domain's
	 * Xen config.
	 */
	private String cdomDomainName;

	private Dom0CommandExecutor dom0CmdExecutor;



	
	public FindCdomXenLogicalVolumeToUseTask(String cdomDomainName,
			Dom0CommandExecutor dom0CmdExecutor) {
		super();
		this.cdomDomainName = cdomDomainName;
		this.dom0CmdExecutor = dom0CmdExecutor;
	}


	@Override
	public LogicalVolumeInfo call() throws TaskException, LibvirtException {
		logger.info("Executing FindCdomXenLogicalVolumeToUseTask for domain: [" + cdomDomainName + "]");
		// The #domain# placeholder is replaced on the next line; grep keeps only the lines
		// containing "disk", so the output holds just the disk entry.
		String cmd = "/bin/cat /etc/xen/#domain# | grep disk";
		cmd = cmd.replace("#domain#", cdomDomainName);
		
		CommandExecutorOutput output = dom0CmdExecutor.runSshCommand(cmd);
		String cmdOutput = output.getOutput();
		// Success needs both a zero exit and non-blank output. Because grep exits non-zero when
		// nothing matches, a config without a disk line also lands in the error branch.
		if (output.getExitValue() == 0 && !StringUtils.isBlank(cmdOutput)) {
			logger.info("command output: [" + output.getOutput() + "]");
			logger.info("Successfully ran command: [" + cmd + "]");
		} else {
			logger.error("Error getting disk section information from xen config file for domain: [" + cdomDomainName + "] ");
			logger.error("output: [" + output.getOutput() + "]");
			logger.error("error: [" + output.getError() + "]");
			Object[] msgArguments = { cdomDomainName };
			String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_error_getting_disk_section_info_from_xen_cfg_file",
					"Error getting disk section information from xen config file for domain: {0}", msgArguments);
			throw new TaskException(msg);
		}
		LogicalVolumeInfo logicalVolumeInfo = new LogicalVolumeInfo();

		// TWO is tested first, so output naming both volumes counts as running on TWO. Example: a
		// disk line naming TWO gives current TWO and to-use ONE; a line naming only ONE gives
		// current ONE and to-use TWO.
		if (cmdOutput.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO) != -1) {
			logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
			logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
		} else if (cmdOutput.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE) != -1) {
			logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
			logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
		} else {
			String msg = "The current logical volume for " + cdomDomainName + " is unknown.";
			logger.error(msg + "You should not reach here");
			throw new TaskException(msg);
		}
		logger.info("the logical volume to use is " + logicalVolumeInfo.getLogicalVolumeToUse());
		return logicalVolumeInfo;
	}



}
