/*
 * Describes one virtual network interface by index, propref, connection, MAC address, namespace
 * and txqlen, all held as strings with paired setters and getters.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes;

public interface VirtualNIC {
    public void setIndex(String newVal);
    public void setPropref(String newVal);
    public void setConnection(String newVal);
    public void setMACAddress(String newVal);
    public void setNamespace(String newVal);
    public void setTxqlen(String newVal);
    
    public String getIndex();
    public String getPropref();
    public String getConnection();
    public String getMACAddress();
    public String getNamespace();
    public String getTxqlen();
}
