package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Attributes of a code hook plugin. Every value is a String except the runOnUpgrade flag. Its
 * setter keeps the lower-case name setrunOnUpgrade, the same spelling WebHook uses.
 */
public interface CodeHook {
	
	/**
	* This method gets the plugin type attribute of codehook.
	* 
	* @return: String plugin type type.
	**/
	
	public String getPluginType();
	/**
	 * Gets name attribute of CodeHook
	 * @return String name value.
	 */
	public String getName();
	
	
	/**
	 * Gets file reference of codehook.
	 * @return String file reference.
	 */
	public String getFileRef();
	
	/**
	 * Gets the return type attribute of codehook.
	 * @return String return type.
	 */
	public String getReturnType();

/**
 * setter method for plugintype attribute of the codehook.
 *@param String value.
 */
	public void setPluginType(String value);
	
	/**
	 * Set name attribute of this codehook.
	 * @param String value.
	 */
	public void setName(String value);

	/**
	 * Set file reference of this codehook.
	 * @param String value.
	 */
public void setFileRef(String value);

/**
 * Set return type attribute of this code hook.
 * @param String value.
 */

public void setReturnType(String value);

/**
 * set parameter string attribute of this code hook.
 * @param String value.
 */
public void setParameterString(String value);


/**
 * get parameter string attribute of this code hook.
 * @return String value.
 */
public String getParameterString();

/**
 * Set the run on upgrade attribute of this codehook.
 * @param boolean runonUpgrade.
 */
public void setrunOnUpgrade(boolean runonUpgrade);


}
