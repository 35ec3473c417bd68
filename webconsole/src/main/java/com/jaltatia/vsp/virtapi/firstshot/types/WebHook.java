package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Attributes of a web hook plugin: plugin type, URL and file reference. It also has a runOnUpgrade
 * flag that this interface can only set, using the same lower-case setter name as CodeHook.
 */
public interface WebHook {
    /**
     * getter for the getPlugintype attribute 
     * 
     * @return String: the pluginType attribute value 
     */
    public String getPluginType();

    /**
     * getter for the geturl attribute 
     * 
     * @return String: the url attribute value 
     */
    public String getUrl();

    /**
     * getter for the filereference attribute 
     * 
     * @return String: the filereference attribute value 
     */
    public String getFileRef();

    /**
     * setter for the pluginType attribute  
     * 
     * @param value, the new pluginType attribute value  
     */
    public void setPluginType(String value);

    /**
     * setter for the geturl attribute 
     * 
     * @param value: the value of the url attribute
     */
    public void setUrl(String value);

    /**
     * setter for the filereference attribute of WebHook
     * 
     * @param value: the string value of filereference
     */
    public void setFileRef(String value);

    /**
     * the setter method for the runonupgrade attribute
     * 
     * @param value: boolean, the value for runonupgrade
     */
    public void setrunOnUpgrade(boolean value);
}
