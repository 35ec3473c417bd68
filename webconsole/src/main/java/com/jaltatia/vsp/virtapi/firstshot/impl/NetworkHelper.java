/*
 * Holds one network interface's settings for a named domain as ten string properties, each with a
 * plain setter and getter and no checks or conversion. Nothing here reads or writes outside the
 * object, so callers fill in whichever fields they know and read them back, and toString gives a
 * one-line dump of every field.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public class NetworkHelper {
	/**
	 * All fields start null and stay null until set; no getter substitutes a default.
	 */
	private String domainName = null;
	private String networkName = null;
	private String networkType = null;
	private String mac = null;
	private String ipaddr = null;
	private String gateway = null;
	private String netmask = null;
	private String dns = null;
	private String ntp = null;
    private String vifName = null;
	
	public void setDomainName( String value ) {
		domainName = value;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setNetworkName( String value ) {
		networkName = value;
	}
	public String getNetworkName() {
		return networkName;
	}
	public void setNetworkType( String value ) {
		networkType = value;
	}
	public String getNetworkType() {
		return networkType;
	}
	public void setMac( String value ) {
		mac = value;
	}
	public String getMac() {
		return mac;
	}
	public void setIpaddr( String value) {
		ipaddr = value;
	}
	public String getIpaddr() {
		return ipaddr;
	}
	/**
	 * setGatway is the only writer of the gateway field that getGateway returns.
	 */
	public void setGatway( String value) {
		gateway = value;
	}
	public String getGateway() {
		return gateway;
	}
	public void setNetmask( String value) {
		netmask = value;
	}
	public String getNetmask() {
		return netmask;
	}
	public void setDNS( String value ) {
		dns = value;
	}
	public String getDNS() {
		return dns;
	}
	public void setNTP( String value ) {
		ntp = value;
	}
	public String getNTP() {
		return ntp;
	}
	public void setVifName(String name) {
	    vifName = name;
	}
	public String getVifName() {
	    return vifName;
	}
	@Override
	public String toString() {
		// Fields still unset appear as the text null, because string concatenation renders a null
		// reference that way.
		return "domainName = " + domainName + ", networkType = " + networkType + ", networkName = " + networkName +
		", mac = " + mac + ", ipaddr = " + ipaddr + ", gateway = " + gateway + ", netmask = " + netmask + ", dns = " + dns +
		", ntp = " + ntp + ", vifName = " + vifName;
	}
}
