/*
 * Writes the current dom0 and cdom network settings as key=value text files where this code runs
 * (logged as the cdom), copies each file to the same path on the current dom0 by scp, then copies
 * it within dom0 to a destination path for the new dom0. call builds both texts from the
 * NetworkConfigurationBean, then hands each to outputNetworkInfo, which runs four steps in fixed
 * order: write, scp, mkdir, cp. Each step throws TaskException on failure, which stops every later
 * step, including the whole second file when the first fails.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class GatherAndOutputNetworkInfoTask implements Callable<Boolean>{
	private Logger logger = LoggerHelper.getLogger(GatherAndOutputNetworkInfoTask.class);
	private NetworkConfigurationBean networkConfigBean;
	private Dom0CommandExecutor dom0CommandExecutor;
	/**
	 * Each src path is used both for the local write and as the path on the current dom0; each
	 * dest path is used only on dom0.
	 */
	private String srcDom0OutputFileNameWithFullPath;
	private String destDom0OutputFileNameWithFullPath;
	private String srcUdomOutputFileNameWithFullPath;
	private String destUdomOutputFileNameWithFullPath;

	public GatherAndOutputNetworkInfoTask(NetworkConfigurationBean networkConfigBean, String srcDom0OutputFileNameWithFullPath, String destDom0OutputFileNameWithFullPath,
										  String srcUdomOutputFileNameWithFullPath, String destUdomOutputFileNameWithFullPath, Dom0CommandExecutor dom0CommandExecutor) {
		this.networkConfigBean = networkConfigBean;
		this.srcDom0OutputFileNameWithFullPath = srcDom0OutputFileNameWithFullPath;
		this.destDom0OutputFileNameWithFullPath = destDom0OutputFileNameWithFullPath;
		this.srcUdomOutputFileNameWithFullPath = srcUdomOutputFileNameWithFullPath;
		this.destUdomOutputFileNameWithFullPath = destUdomOutputFileNameWithFullPath;
		this.dom0CommandExecutor = dom0CommandExecutor;
	}


    /**
     * Field order is fixed: the dom0 file gets Domain, Hostname, PrimaryDNS, SecondaryDNS and
     * DefaultGateway, then NIC blocks. The cdom file gets only Hostname and NIC blocks. Null
     * values become empty, so a missing domain is written as "Domain=".
     */
    public Boolean call() throws Exception {
		StringBuffer dom0NetworkInfoBuf = new StringBuffer();
		StringBuffer udomNetworkInfoBuf = new StringBuffer();

		HostNetworkConfigurationBean dom0Network = networkConfigBean.getDom0();
		// The cdom settings feed the text built in udomNetworkInfoBuf and written to the Udom
		// paths.
		HostNetworkConfigurationBean cdomNetwork = networkConfigBean.getCdom();

		dom0NetworkInfoBuf.append("Domain=" + (dom0Network.getDomain() != null ? dom0Network.getDomain() : "") + "\n");	
		dom0NetworkInfoBuf.append("Hostname=" + (dom0Network.getHostName() != null ? dom0Network.getHostName() : "") + "\n");
		dom0NetworkInfoBuf.append("PrimaryDNS=" + (dom0Network.getPrimaryDNS() != null ? dom0Network.getPrimaryDNS() : "") + "\n");
		dom0NetworkInfoBuf.append("SecondaryDNS=" + (dom0Network.getSecondaryDNS() != null ? dom0Network.getSecondaryDNS() : "") + "\n");
		dom0NetworkInfoBuf.append("DefaultGateway=" + (dom0Network.getDefaultGateway() != null ? dom0Network.getDefaultGateway() : "") + "\n");

		logger.info("GatherNetworkInfoTask dom0Network: \n[" + dom0NetworkInfoBuf + "]");
		List<NICConfigurationBean> listOfNicConfigBeans = dom0Network.getNICS();
		// NIC keys are numbered from 1 in list order, e.g. a second NIC named eth1 gives
		// "2-nic-name=eth1"; the name is not null-checked, so a null name is written as "null".
		short count = 0;
		for (NICConfigurationBean nicConfigBean : listOfNicConfigBeans) {
			count++;
			dom0NetworkInfoBuf.append(count + "-nic-" + "name" + "=" + nicConfigBean.getName() + "\n");
			dom0NetworkInfoBuf.append(count + "-nic-" + "ipAddress" + "=" + (nicConfigBean.getIpAddress() != null ? nicConfigBean.getIpAddress() : "") + "\n");
			dom0NetworkInfoBuf.append(count + "-nic-" + "subnetMask" + "=" + (nicConfigBean.getSubnetMask() != null ? nicConfigBean.getSubnetMask() : "") + "\n");
			dom0NetworkInfoBuf.append(count + "-nic-" + "defaultGateway" + "=" + (nicConfigBean.getDefaultGateway() != null ? nicConfigBean.getDefaultGateway() : "") + "\n");
			// Logs the whole buffer built so far on each pass, so the header lines are repeated in
			// the log once per NIC.
			logger.info("NIC Info: \n[" + dom0NetworkInfoBuf.toString() + "]");
		}

		udomNetworkInfoBuf.append("Hostname=" + (cdomNetwork.getHostName() != null ? cdomNetwork.getHostName() : "") + "\n");

		listOfNicConfigBeans = cdomNetwork.getNICS();
		// The counter restarts so cdom NIC numbering also begins at 1.
		count = 0;
		for (NICConfigurationBean nicConfigBean : listOfNicConfigBeans) {
			count++;
			udomNetworkInfoBuf.append(count + "-nic-" + "name" + "=" + nicConfigBean.getName() + "\n");
			udomNetworkInfoBuf.append(count + "-nic-" + "ipAddress" + "=" + (nicConfigBean.getIpAddress() != null ? nicConfigBean.getIpAddress() : "") + "\n");
			udomNetworkInfoBuf.append(count + "-nic-" + "subnetMask" + "=" + (nicConfigBean.getSubnetMask() != null ? nicConfigBean.getSubnetMask() : "") + "\n");
			udomNetworkInfoBuf.append(count + "-nic-" + "defaultGateway" + "=" + (nicConfigBean.getDefaultGateway() != null ? nicConfigBean.getDefaultGateway() : "") + "\n");

			logger.info("NIC Info: \n[" + udomNetworkInfoBuf.toString() + "]");
		}

		// write each info file, then copy it to the current dom0 and on to the new dom0
		outputNetworkInfo(dom0NetworkInfoBuf.toString(), srcDom0OutputFileNameWithFullPath, destDom0OutputFileNameWithFullPath, dom0CommandExecutor);
		outputNetworkInfo(udomNetworkInfoBuf.toString(), srcUdomOutputFileNameWithFullPath, destUdomOutputFileNameWithFullPath, dom0CommandExecutor);

		// true is the only return value; every failure surfaces as an exception from
		// outputNetworkInfo.
		return new Boolean(true);
	}

	/**
	 * Order matters: the scp must place the file on dom0 before cp reads it there, and the
	 * directory must exist before cp writes into it.
	 */
	private void  outputNetworkInfo(String networkInfo, String srcFilename, String destFilename, Dom0CommandExecutor dom0CmdExec) throws TaskException {
		// write to the file
		writeNetworkInfo(networkInfo, srcFilename);

		// copy the file from current cdom to current dom0
		copyFileFromCdomToCurrentDom0(srcFilename, dom0CmdExec);

		// create the dest dir in the new dom0
		String destDir = destFilename.substring(0, destFilename.lastIndexOf("/") == -1 ? destFilename.length() : destFilename.lastIndexOf("/"));
		createDestDirIfNeeded(destDir, dom0CmdExec);

		// copy the file from current dom0 to new dom0
		copyFileFromCurrentDom0ToNewDom0(srcFilename, destFilename, dom0CmdExec);
	}

	/**
	 * Overwrites any existing file; this two-argument FileUtils call encodes with the platform
	 * default charset. It is protected, unlike the other helpers, so a subclass can override it.
	 */
	protected void writeNetworkInfo(String networkInfo, String srcFilename) throws TaskException {
		try {
			logger.info("writing network Information to [" + srcFilename + "] in Cdom.");
			FileUtils.writeStringToFile(new File(srcFilename), networkInfo);

		} catch (IOException e) {
			logger.error(e.getStackTrace());
			final Object[] msgArguments = {srcFilename};
			final String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_error_writing_network_info", "Error writing network information to file {0}",
					msgArguments);

			logger.error("Error writing network information to file " + srcFilename + ". " + e.getMessage());		
			// The caller sees the bundle message with the IOException message appended after ". ".
			throw new TaskException(msg + ". " + e.getMessage());
		}
	}

	private void copyFileFromCdomToCurrentDom0(String srcFilename, Dom0CommandExecutor dom0CmdExec) throws TaskException {

		logger.info("Trying to copy the file [" + srcFilename + "] from Cdom to the SAME LOCATION in Current Dom0.");
		// Source and target are the same path, so the file lands on dom0 exactly where the later
		// mkdir and cp steps expect it.
		final CommandExecutorOutput output = dom0CmdExec.runScpToDom0(srcFilename, srcFilename);
		if (output.getExitValue() == 0) {
			logger.info("Successfully copied " + srcFilename + " in cdom to " + srcFilename);
			return;
		} else {
			logger.error("Error copying " + srcFilename + " in console domain to " + srcFilename + " in Dom0");
			logger.error("output: " + output.getOutput());
			logger.error("error: " + output.getError());			
			final Object[] msgArguments = {srcFilename, srcFilename};
			final String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_error_copying_file_from_cdom_to_dom0",
					"Error copying {0} from console domain to {1} to dom0",
					msgArguments);
			throw new TaskException(msg);			
		}
	}

	private void createDestDirIfNeeded(String destDir, Dom0CommandExecutor dom0CmdExec) throws TaskException {

		logger.info("Creating directory [" + destDir + "] if it does not exist.");
		String mkdirCmd = PlatformUpgradeConstants.MKDIR_NETWORK_INFO_FILE_DIR_CMD;
		// String.replace is literal, so every "#dir#" in the constant is replaced and regex
		// characters in the path have no special meaning.
		mkdirCmd = mkdirCmd.replace("#dir#", destDir);
		final CommandExecutorOutput output = dom0CmdExec.runSshCommand(mkdirCmd);
		if (output.getExitValue() == 0) {
			logger.info("Creating directory [" + destDir + "] if it did not exist");
			return;
		} else {
			logger.error("Error creating " + destDir);
			logger.error("output: " + output.getOutput());
			logger.error("error: " + output.getError());			
			final Object[] msgArguments = {destDir};
			final String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_error_creating_directory", "Error creating directory {0}",
					msgArguments);
			throw new TaskException(msg);			
		}
	} 	

	private void copyFileFromCurrentDom0ToNewDom0(String srcFilename, String destFilename, Dom0CommandExecutor dom0CmdExec) throws TaskException {

		logger.info("Trying to copy file [" + srcFilename + "] from current Dom0 to [" + destFilename + "] in the new Dom0.");
		// Paths are inserted unquoted into the command run on dom0, so a path containing spaces
		// splits into separate shell arguments.
		String copyCmd = "cp -f #src# #dest#";
		copyCmd = copyCmd.replace("#src#", srcFilename);
		copyCmd = copyCmd.replace("#dest#", destFilename);		
		final CommandExecutorOutput output = dom0CmdExec.runSshCommand(copyCmd);
		if (output.getExitValue() == 0) {
			logger.info("Successfully copied " + srcFilename + " in cdom to " + destFilename);
			return;
		} else {
			logger.error("Error copying " + srcFilename + " in console domain to " + destFilename);
			logger.error("output: " + output.getOutput());
			logger.error("error: " + output.getError());			
			final Object[] msgArguments = {srcFilename, destFilename};
			final String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
					"platform_upgrade_error_copying_file_from_current_dom0_to_new_dom0",
					"Error copying {0} from current Dom0 to {1} in the new Dom0",
					msgArguments);
			throw new TaskException(msg);			
		}
	}
}
