package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * One property of a ProductSection. Key, value, default value, type and qualifiers are all held as
 * separate strings. setUserConfigurable takes no argument, so through this interface the
 * configurable flag can only be turned on and never cleared. Description text is meant for
 * user-facing messages, and avpropref is a further element value alongside key and value.
 */
public interface ProductProperty {
    /**
     * Java attribute: key
     * 
     * @return the String key
     */
    public String getKey();

    /**
     * Java attribute: key
     * 
     * @param value the String key
     */
    public void setKey(String value);

    /**
     * Java attribute: value
     * 
     * @return the String value
     */
    public String getValue();

    /**
     * Java attribute: value
     * 
     * @param value the String value
     */
    public void setValue(String value);

    /**
     * Java attribute: configurable
     * Whether a product property can be configured before the VirtualMachine is started
     * 
     * @return the boolean configurable attribute
     */
    public boolean isUserConfigurable();

    /**
     * Java attribute: configurable
     * Marks the product property as configurable before the VirtualMachine is started
     */
    public void setUserConfigurable();


    /**
     * Java attribute: type
     * 
     * @return the String value
     */
    public String getType();

    /**
     * Java attribute: type
     * 
     * @param value the String value
     */
    public void setType(String value);

    /**
     * Java attribute: qualifiers
     * 
     * @return the String qualifiers
     */
    public String getQualifiers();

    /**
     * Java attribute: qualifiers
     * 
     * @param value the String qualifiers
     */
    public void setQualifiers(String value);

    /**
     * Java attribute: default value
     * 
     * @return the String value
     */
    public String getDefaultValue();

    /**
     * Java attribute: default value
     * 
     * @param value the String value
     */
    public void setDefaultValue(String value);

    /**
     * Return information about the Property used for user generated
     * messages such as from a GUI to accommodate localization
     * 
     * @return the String message containing information about the property
     */
    public String getDescription();

    /**
     * Set information about the Property used for user generated
     * messages such as from a GUI to accommodate localization
     * 
     * @param value String that contains information about the property
     */
    public void setDescription(String value);
    
    /**
     * Set the avpropref value of this property 
     * 
     * @param: String, avproppref element value 
     */
    public void setAvpropref(String value);
    
    /**
     * get the avpropref element value of this property
     * 
     * @return: String, avpropref element value.
     */
    public String getAvpropref();

}
