/*
 * Holds one virtual network interface's settings for a domain as a serializable bean, read and
 * written through plain getters and setters, and renders one or many of them as text. The fields
 * are public, so callers can also set them directly without the setters.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;
import java.util.List;

public class VifBean implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String domain;
    public String vif;
    public String bridge;
    public String dedicatedNic;
    public String ip;
    public String netmask;
    public String gateway;
    /**
     * Defaults to true, so a bean counts as configurable until setConfigurable(false) is called.
     */
    public boolean configurable = true;
    
	public String getVif()
	{
		return vif;
	}
	public String getBridge()
	{
		return bridge;
	}
	public String getDedicatedNic()
	{
		return dedicatedNic;
	}
	public String getIp()
	{
		return ip;
	}
	public String getNetmask()
	{
		return netmask;
	}
	public String getGateway()
	{
		return gateway;
	}
	public String getDomain() {
		return domain;
	}
	public boolean isConfigurable() {
		return configurable;
	}
	
	
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("domain").append(" = ").append(domain);
        sb.append(",").append("vif").append(" = ").append(vif);
        sb.append(",").append("bridge").append(" = ").append(bridge);
        sb.append(",").append("dedicatedNic").append(" = ").append(dedicatedNic);
        sb.append(",").append("ip").append(" = ").append(ip);
        sb.append(",").append("netmask").append(" = ").append(netmask);
        sb.append(",").append("gateway").append(" = ").append(gateway);
        return sb.toString();
    }
    
    /**
     * Writes each bean's toString on its own line with a trailing newline, so an empty list gives
     * ""; the list itself must not be null.
     */
    public static String toString(List<VifBean> vifs) {
    	StringBuffer sb = new StringBuffer();
    	for(VifBean vif : vifs) {
    		sb.append(vif).append("\n");
    	}
    	return sb.toString();
    }
    
    
    //SETTERS


	public void setDomain(String domain) {
		this.domain = domain;
	}
	public void setVif(String vif)
	{
		this.vif=vif;
	}
	public void setBridge(String bridge)
	{
		this.bridge=bridge;
	}
	public void setDedicatedNic(String dedicatedNic)
	{
		this.dedicatedNic=dedicatedNic;
	}
	public void setIp(String ip)
	{
		this.ip=ip;
	}
	public void setNetmask(String netmask)
	{
		this.netmask=netmask;
	}
	public void setGateway(String gateway)
	{
		this.gateway=gateway;
	}
	public void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}
	
    
}
