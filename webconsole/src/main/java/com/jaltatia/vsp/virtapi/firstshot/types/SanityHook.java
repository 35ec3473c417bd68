package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Attributes of a sanity hook plugin. It has the same plugin type, name, file reference, return
 * type and parameter string as CodeHook. It adds timing values (start delay, response delay,
 * frequency) and two thresholds, each with an action: recovery count and action, and fault count
 * and action. Every value, including the counts and delays, is a String. No numeric format or
 * range is enforced by these signatures, so parsing falls to whoever reads them.
 */
public interface SanityHook{
	
	/**
	 * Gets plugin type attribute of sanityhook.
	 *@return String plugintype.
	 */

public String getPluginType();
/**
 * Gets name attribute of sanity hook
 * 
 * @return String name value. 
 */
public String getName();

/**
 * Gets file reference attribute of sanity hook
 * @return String file reference.
 */
public String getFileRef();

/**
 * Gets return type attribute of sanity hook.
 * @return String returntype.
 */
public String getReturnType(); 

/**
 * Sets plugin type attribute of sanity hook
 * @param String value.
 */

public void setPluginType(String value);

/**
 * Sets name attribute of sanity hook.
 * @param String value.
 */

public void setName(String value);

/**
 * Sets file reference attribute of sanity hook.
 * @param String value.
 */

public void setFileRef(String value);

/**
 * Sets return type attribute of sanity hook.
 * @param String value.
 */
public void setReturnType(String value);

/**
 * Sets parameter string attribute of sanity hook.
 * @param String value.
 */
public void setParameterString(String value);

/**
 * Gets parameter string attribute of sanity hook.
 * @return String parameter string value.
 */
public String getParameterString();

/**
 * Gets start delay attribute of sanity hook.
 * @return String start delay value.
 */
public String getStartDelay();

/**
 * Sets start delay attribute of sanity hook.
 * @param String value.
 */
public void setStartDelay(String value);

/**
 * Gets response delay attribute of sanity hook.
 * @return String value.
 */
public String getResponseDelay();

/**
 * Sets response delay attribute of sanity hook.
 * @param String value.
 */
public void setResponseDelay(String value);


/**
 * Gets frequency attribute of sanity hook.
 * @return String frequency value.
 */
public String getFrequency();

/**
 * Sets frequency attribute of sanity hook.
 * @param String value.
 */
public void setFrequency(String value);

/**
 * Gets recovery count attribute of sanity hook.
 * @return String recovery count.
 */
public String getRecoveryCount(); 

/**
 * Sets recovery count attribute of sanity hook.
 * @param String value.
 */
public void setRecoveryCount(String value);

/**
 * Gets recovery action attribute of sanity hook.
 * @return String recovery action.
 */
public String getRecoveryAction(); 

/**
 * Sets recovery action attribute of sanity hook.
 * @param String value.
 */
public void setRecoveryAction(String value);

/**
 * Gets Fault count attribute of sanity hook.
 * @return String Fault count.
 */
public String getFaultCount(); 

/**
 * Sets Fault count attribute of sanity hook.
 * @param String value.
 */
public void setFaultCount(String value);

/**
 * Gets fault action attribute of sanity hook.
 * @return String fault action.
 */
public String getFaultAction(); 

/**
 * Sets fault action attribute of sanity hook.
 * @param String value.
 */
public void setFaultAction(String value);
}
