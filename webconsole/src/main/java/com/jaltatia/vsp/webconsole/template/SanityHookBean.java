package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * Holds one sanity hook entry as text; none of the fields is parsed or checked here.
 */
public class SanityHookBean implements Serializable {

	/**
	 * Bean representation of the SanityHookSection in the OVF
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every field is public, so it can be read or set without the accessors below.
	 */
	public String info;
	public String pluginType;
	public String name;
	public String fileRef;
	public String parameterString;
	public String returnType;
	/**
	 * The delays and the frequency are kept as the strings they were read as; this class does no
	 * numeric conversion.
	 */
	public String startDelay;
	public String responseDelay;
	public String frequency;
	/**
	 * Counts are kept as text, and actions are stored as given, with no check against a fixed set.
	 */
	public String recoveryCount;
	public String recoveryAction;
	public String faultCount;
	public String faultAction;

	/**
	 * Gets the fileRef.
	 * 
	 * @return Returns a String
	 */
	public String getFileRef() {
		return fileRef;
	}

	/**
	 * Sets the fileRef.
	 * 
	 * @param fileRef
	 *            The fileRef to set
	 */
	public void setFileRef(String fileRef) {
		this.fileRef = fileRef;
	}

	/**
	 * Gets the info tag.
	 * 
	 * @return Returns a String
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Sets the info tag.
	 * 
	 * @param info
	 *            The info to set
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Gets the name tag.
	 * 
	 * @return Returns a String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name tag.
	 * 
	 * @param name
	 *            The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the PluginType.
	 * 
	 * @return Returns a String
	 */
	public String getPluginType() {
		return pluginType;
	}

	/**
	 * Sets the PluginType.
	 * 
	 * @param pluginType
	 *            The PluginType to set
	 */
	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	/**
	 * Gets the ReturnType.
	 * 
	 * @return Returns a String
	 */
	public String getReturnType() {
		return returnType;
	}

	/**
	 * Sets the ReturnType.
	 * 
	 * @param returnType
	 *            The ReturnType to set
	 */
	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	/**
	 * Gets the ParameterString.
	 * 
	 * @return Returns a String
	 */
	public String getParameterString() {
		return parameterString;
	}

	/**
	 * Sets the ParameterString.
	 * 
	 * @param parameterString
	 *            The ParameterString to set
	 */
	public void setParameterString(String parameterString) {
		this.parameterString = parameterString;
	}

	/**
	 * Gets the StartDelay.
	 * 
	 * @return Returns a String
	 */
	public String getStartDelay() {
		return startDelay;
	}

	/**
	 * Sets the StartDelay.
	 * 
	 * @param startDelay
	 *            The StartDelay to set
	 */
	public void setStartDelay(String startDelay) {
		this.startDelay = startDelay;
	}

	/**
	 * Gets the ResponseDelay.
	 * 
	 * @return Returns a String
	 */
	public String getResponseDelay() {
		return responseDelay;
	}

	/**
	 * Sets the ResponseDelay.
	 * 
	 * @param responseDelay
	 *            The ResponseDelay to set
	 */
	public void setResponseDelay(String responseDelay) {
		this.responseDelay = responseDelay;
	}

	/**
	 * Gets the frequency.
	 * 
	 * @return Returns a String
	 */
	public String getFrequency() {
		return frequency;
	}

	/**
	 * Sets the frequency.
	 * 
	 * @param frequency
	 *            The frequency to set.
	 */
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	/**
	 * Gets the RecoveryCount.
	 * 
	 * @return Returns a String
	 */
	public String getRecoveryCount() {
		return recoveryCount;
	}

	/**
	 * Sets the RecoveryCount.
	 * 
	 * @param recoveryCount
	 *            The RecoveryCount to set
	 */
	public void setRecoveryCount(String recoveryCount) {
		this.recoveryCount = recoveryCount;
	}

	/**
	 * Gets the RecoveryAction.
	 * 
	 * @return Returns a String
	 */
	public String getRecoveryAction() {
		return recoveryAction;
	}

	/**
	 * Sets the RecoveryAction.
	 * 
	 * @param recoveryAction
	 *            The RecoveryAction to set
	 */
	public void setRecoveryAction(String recoveryAction) {
		this.recoveryAction = recoveryAction;
	}

	/**
	 * Gets the FaultCount.
	 * 
	 * @return Returns a String
	 */
	public String getFaultCount() {
		return faultCount;
	}

	/**
	 * Sets the FaultCount.
	 * 
	 * @param faultCount
	 *            The FaultCount to set
	 */
	public void setFaultCount(String faultCount) {
		this.faultCount = faultCount;
	}

	/**
	 * Gets the FaultAction.
	 * 
	 * @return Returns a String
	 */
	public String getFaultAction() {
		return faultAction;
	}

	/**
	 * Sets the FaultAction.
	 * 
	 * @param faultAction
	 *            The FaultAction to set
	 */
	public void setFaultAction(String faultAction) {
		this.faultAction = faultAction;
	}

	/**
	 * Prints all thirteen fields on one line, with a trailing newline so that several beans can be
	 * appended together.
	 */
	public String toString() {
		return "(CodeHookBean- info=" + getInfo() + " -PluginType=" + getPluginType() + " -name=" + getName() + " -FileRef=" + getFileRef()
				+ " -ParameterString=" + getParameterString() + " -ReturnType=" + getReturnType() + " -StartDelay=" + getStartDelay() + " -ResponseDelay=" + getResponseDelay() 
				+ " -Frequency=" + getFrequency() + " -RecoveryCount=" + getRecoveryCount() + " -RecoveryAction=" + getRecoveryAction()
				+ " -FaultCount=" + getFaultCount() + " -FaultAction=" + getFaultAction() + " )" + "\n";
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The fields are matched by Comparison.equals, whose rules are kept elsewhere, so every
		// bean shares one hash value to stay consistent with equals.
		return SanityHookBean.class.hashCode();
	}

	/**
	 * This method compares the current object with the given object to see, if
	 * they are the same.
	 * 
	 * @param object
	 * @return boolean, true if both objects are same and false otherwise.
	 */
	public boolean equals(Object object) {
		boolean equal = false;
		if (object instanceof SanityHookBean) {
			SanityHookBean anotherSanityHook = (SanityHookBean) object;
			if(Comparison.equals(this.info , anotherSanityHook.info) &&
					Comparison.equals(this.pluginType , anotherSanityHook.pluginType) &&
					Comparison.equals(this.name , anotherSanityHook.name) &&
					Comparison.equals(this.fileRef , anotherSanityHook.fileRef) &&
					Comparison.equals(this.parameterString , anotherSanityHook.parameterString) &&
					Comparison.equals(this.returnType , anotherSanityHook.returnType) &&
					Comparison.equals(this.startDelay , anotherSanityHook.startDelay) &&
					Comparison.equals(this.responseDelay , anotherSanityHook.responseDelay) &&
					Comparison.equals(this.frequency , anotherSanityHook.frequency) &&
					Comparison.equals(this.recoveryCount , anotherSanityHook.recoveryCount) &&
					Comparison.equals(this.recoveryAction , anotherSanityHook.recoveryAction) &&
					Comparison.equals(this.faultCount , anotherSanityHook.faultCount) &&
					Comparison.equals(this.faultAction , anotherSanityHook.faultAction)) {
					equal = true;
				}
		}
		return equal;
	}
}
