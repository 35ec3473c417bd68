/*
 * Extends the code hook bean with a working directory and a VM id, so a hook definition can be
 * tied to the virtual system it runs on.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import com.jaltatia.vsp.webconsole.template.CodeHookBean;

import java.io.Serializable;

/**
 * Virtual system code hook bean
 * 
 * 
 */
public class CodeHookBeanExt extends CodeHookBean implements Serializable {
    private static final long serialVersionUID = 1L;
	
	public String workingDir;
	public String vmID;
	
	public CodeHookBeanExt(){
	}
	
	/**
	 * Copies the thirteen inherited fields from the given hook by direct assignment, while
	 * workingDir and vmID stay null until set. The argument must not be null.
	 */
	public CodeHookBeanExt(CodeHookBean codeHookBean){
		this();
		this.info = codeHookBean.info;
		this.pluginType = codeHookBean.pluginType;
		this.name = codeHookBean.name;
		this.fileRef = codeHookBean.fileRef;
		this.parameterString = codeHookBean.parameterString;
		this.returnType = codeHookBean.returnType;
		this.startDelay = codeHookBean.startDelay;
		this.responseDelay = codeHookBean.responseDelay;
		this.frequency = codeHookBean.frequency;
		this.recoveryCount = codeHookBean.recoveryCount;
		this.recoveryAction = codeHookBean.recoveryAction;
		this.faultCount = codeHookBean.faultCount;
		this.faultAction = codeHookBean.faultAction;
	}
	
	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getVmID() {
		return vmID;
	}

	public void setVmID(String vmID) {
		this.vmID = vmID;
	}
}
