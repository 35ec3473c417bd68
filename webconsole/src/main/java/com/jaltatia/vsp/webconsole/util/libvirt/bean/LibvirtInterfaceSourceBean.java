/*
 * Holds bridge, address and port strings for an interface source, with plain accessors. toString
 * prints each of them, showing blank ones as empty brackets.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Source Bean Object
 * 
 */

public class LibvirtInterfaceSourceBean {

	/**
	 * LibvirtDevicesBean matches an interface when this value is non-blank and contains the
	 * searched text as a substring, so a bridge of br0-ext matches a search for br0.
	 */
	private String bridge;
	private String address;
	private String port;

	public String getBridge() {
		return bridge;
	}

	public void setBridge(String bridge) {
		this.bridge = bridge;
	}

	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Prints Libvirt Interface Source Bean object.
	 */
	@Override
	public String toString() {
		StringBuffer toStrBuf = new StringBuffer("LibvirtInterfaceSourceBean: [");
		toStrBuf.append("bridge: [" + (StringUtils.isBlank(bridge) ? "" : bridge)+ "]");
		toStrBuf.append(", address: [" + (StringUtils.isBlank(address) ? "" : address)+ "]");
		toStrBuf.append(", port: [" + (StringUtils.isBlank(port) ? "" : port)+ "]");
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
