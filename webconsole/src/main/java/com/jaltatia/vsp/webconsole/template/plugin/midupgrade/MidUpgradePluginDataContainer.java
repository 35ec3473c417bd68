/*
 * Carries the state of a mid-upgrade run between workflow steps: the parsed template, the plugin
 * command string, the VM and disk beans and the virtual system collection id. Each field starts
 * null and is read and written only through its own getter and setter, so a getter returns null
 * until the matching setter has run; nothing is validated, copied or derived.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;

public class MidUpgradePluginDataContainer extends DataContainer{

	private TemplateBean parsedTemplate;
	private String commandToExecute;
	private VMBean vmBean;
	private DiskBean diskBean;
	private String vsCollectionId;
	
	public String getCommandToExecute(){
		return this.commandToExecute;
	}
	
	public VMBean getVmBean(){
		return this.vmBean;
	}
	
	public String getVsCollectionId(){
		return this.vsCollectionId;
	}
	
	public TemplateBean getParsedTemplate(){
		return this.parsedTemplate;
	}

	public void setParsedTemplate(TemplateBean parsedTemplate) {
		this.parsedTemplate = parsedTemplate;
	}

	public DiskBean getDiskBean() {
		return diskBean;
	}

	public void setDiskBean(DiskBean diskBean) {
		this.diskBean = diskBean;
	}

	public void setCommandToExecute(String commandToExecute) {
		this.commandToExecute = commandToExecute;
	}

	public void setVmBean(VMBean vmBean) {
		this.vmBean = vmBean;
	}

	public void setVsCollectionId(String vsCollectionId) {
		this.vsCollectionId = vsCollectionId;
	}	
	
}
