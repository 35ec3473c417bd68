/*
 * Builds the Xen configuration for one VM of a parsed template descriptor and copies it to dom0 by
 * scp. call asks createConfigFile for a shell script that writes the config into /etc/xen/. It
 * keeps only the echoed text of those lines, with escaped quotes restored, and writes the result
 * to a local file under /tmp/. It then copies that file to fileLocation. The VM must be present in
 * the descriptor, and any failure along the way ends as a TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.template.installer.UpgradeMacAddressPreserver;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class CreateVMXenConfigFileTask implements Callable<Object>{
	private TemplateBean parsedTemplateDescriptor;
	private Dom0CommandExecutor dom0Exec;
	private String vmName;
	private String dom0IpAddress;
	private String fileLocation;
	private Logger logger = LoggerHelper.getLogger(CreateVMXenConfigFileTask.class);
	/**
	 * Prefix of the local temporary file. The file name is the descriptor's VSC id lowercased, so
	 * an id of ABC gives /tmp/abc.
	 */
	public static final String tempDirInCDOM = "/tmp/";
	public CreateVMXenConfigFileTask(Dom0CommandExecutor dom0Exec,TemplateBean parsedTemplateDescriptor,String vmName,String dom0IpAddress,String fileLocation){
		setParsedTemplateDescriptor(parsedTemplateDescriptor);
		setVmName(vmName);
		setDom0Exec(dom0Exec);
		setDom0IpAddress(dom0IpAddress);
		setFileLocation(fileLocation);
		
	}
	@Override
	public Boolean call() throws TaskException {
		
		try{
			// The map and the preserver are created fresh on each call, so nothing
			// createConfigFile records in them carries over to the next call.
			Map<String,Integer> numVifsVmHasOnBridge = new HashMap<String,Integer>();
			UpgradeMacAddressPreserver upgradeMacAddressPreserver = new UpgradeMacAddressPreserver();
			VMBean vmBean = parsedTemplateDescriptor.getVmBeanByName(vmName);
			if(vmBean==null){
				throw new TaskException("VM "+vmName+"is not present in the parsed descriptor");
			}
			// isUpgrade is passed as false. The "/etc/xen/" target directory matters because the
			// filter below keeps only lines that name it.
			String cmd = this.createConfigFile(parsedTemplateDescriptor.getVmBeanByName(vmName), parsedTemplateDescriptor, dom0IpAddress, false,upgradeMacAddressPreserver,numVifsVmHasOnBridge,"/etc/xen/");
			logger.fine("original command: "+cmd);
			String[] lines=cmd.split("\n");
			StringBuilder data = new StringBuilder("");
			// Keep only the content of the echo lines that write into /etc/xen/, unescaped
			for (int i = 0; i < lines.length; i++) {
				
				// Example trace: echo "name = \"vm1\"" > /etc/xen/vm1 is cut before the closing
				// quote and redirect, stripped of echo and its opening quote, and unescaped to
				// name = "vm1". Lines without both "echo" and "/etc/xen/" become empty.
				if(lines[i].indexOf("/etc/xen/")<0 || lines[i].indexOf("echo")<0)
					lines[i] = "";
				if(lines[i].indexOf("\" >")>=0)
					lines[i] = lines[i].substring(0,lines[i].indexOf("\" >"));
				if(lines[i].indexOf("echo \"")>=0)
					lines[i] = lines[i].replaceAll("echo \"", "");
				// Turns each backslash-escaped quote back into a plain quote.
				while(lines[i].indexOf("\\\"")>=0){
					lines[i] = lines[i].replace("\\\"", "\"");
				}
				// Lines emptied above are skipped, and each kept line is trimmed before being
				// appended.
				if(lines[i].trim().length()>0)
					data.append(lines[i].trim()+"\n");				
			}
			String tempXenFileName = tempDirInCDOM
					+ parsedTemplateDescriptor.getVscId().toLowerCase();
			File xenFile = new File(tempXenFileName);
			// A file left from an earlier run is removed first, so the copied file holds only this
			// call's text.
			if (xenFile.exists()) {
				xenFile.delete();
			}
			xenFile.createNewFile();
			// This two-argument FileUtils overload writes with the platform default encoding.
			FileUtils.writeStringToFile(xenFile, data.toString());
			// A non-zero scp exit is rethrown with its error text. Every failure ends as a
			// TaskException naming this task's VM and the underlying reason.
			CommandExecutorOutput output = dom0Exec.runScpToDom0(tempXenFileName, fileLocation, false);
			if(output.getExitValue()!=0)
				throw new Exception(output.getError());
		}catch(Exception e){
			logger.error("Got exception:",e);
			throw new TaskException("Error during createConfigFile: "+vmName+": "+e);
		}
		return Boolean.TRUE;
	}
	public TemplateBean getParsedTemplateDescriptor() {
		return parsedTemplateDescriptor;
	}
	public void setParsedTemplateDescriptor(TemplateBean parsedTemplateDescriptor) {
		this.parsedTemplateDescriptor = parsedTemplateDescriptor;
	}
	public Dom0CommandExecutor getDom0Exec() {
		return dom0Exec;
	}
	public void setDom0Exec(Dom0CommandExecutor dom0Exec) {
		this.dom0Exec = dom0Exec;
	}
	public String getDom0IpAddress() {
		return dom0IpAddress;
	}
	public void setDom0IpAddress(String dom0IpAddress) {
		this.dom0IpAddress = dom0IpAddress;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getVmName() {
		return vmName;
	}
	
	//Overridable wrapper around TemplateInstallUtilities.createConfigFile
		protected String createConfigFile( VMBean v, TemplateBean t,String dom0IpAddress, boolean isUpgrade, UpgradeMacAddressPreserver upgradeMacAddressPreserver,Map<String,Integer> numVifsVmHasOnBridge, String targetDir) throws TaskException {
			return TemplateInstallUtilities.createConfigFile(v, t, dom0IpAddress, isUpgrade,upgradeMacAddressPreserver, numVifsVmHasOnBridge, targetDir);
		}
	
}
