package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * A text value paired with its msgid attribute, as returned by VirtualNetwork.getDescription.
 */
public interface Msg {

    /**
     * 
     * @return the value of this Msg
     */
    public String getValue();

    /**
     * 
     * @return the msgid attribute of this Msg
     */
    public String getMsgid();
}
