/*
 * Holds two optional strings, file and dev, with plain accessors. toString prints both, showing
 * null or whitespace-only values as empty brackets; for example, file x with a null dev gives
 * LibvirtDiskSourceBean: [file: [x], dev: []].
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Source Bean Object
 * 
 */

public class LibvirtDiskSourceBean {

	private String file;
	private String dev;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getDev() {
		return dev;
	}

	public void setDev(String dev) {
		this.dev = dev;
	}

	/**
	 * Prints Libvirt Disk Source Bean object.
	 */
	@Override
	public String toString() {
		StringBuffer toStrBuf = new StringBuffer("LibvirtDiskSourceBean: [");
		toStrBuf.append("file: [" + (StringUtils.isBlank(file) ? "" : file)+ "]");
		toStrBuf.append(", dev: [" + (StringUtils.isBlank(dev) ? "" : dev)+ "]");
		
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
