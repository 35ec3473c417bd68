package com.jaltatia.vsp.virtapi.firstshot.types;

import java.util.Map;

/**
 * One Network entry of a NetworkSection. The description is set as plain text but read back as a
 * Msg, which also exposes its msgid. Extra attributes are set together with their own namespace.
 */
public interface VirtualNetwork {

    /**
     * Human readable information about this network.
     * 
     * @return the description attribute of this network
     */

    public Msg getDescription();
    
    /**
     * Set the description of the Network.
     * 
     * @param value
     */
    public void setDescription(String value);

    /**
     * Set the name of the Network.
     * 
     * @param value
     */
    public void setName(String value);

    /**
     * Get the name of the Network
     * 
     * @return the name of this Network
     */
    public String getName();

    /**
     * Returns all attributes that are not metioned in the SuperClass
     * 
     * @return the attribute, the key is xs:QName of attribute.
     */
    public Map<String, String> getOtherAttributes();

    /**
     * Sets a new attribute in the NetworkDescription element
     * 
     * @param key the attribute name
     * @param namespace the namespace this attribute belongs to
     * @param value the value
     */
    public void setOtherAttribute(String key, String namespace, String value);
}
