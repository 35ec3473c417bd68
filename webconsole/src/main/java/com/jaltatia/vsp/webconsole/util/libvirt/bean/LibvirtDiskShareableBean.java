package com.jaltatia.vsp.webconsole.util.libvirt.bean;

/**
 * Libvirt Disk Shareable Bean Object
 * 
 */

public class LibvirtDiskShareableBean {

	/**
	 * Prints Libvirt Shareable Bean object.
	 */
	@Override
	public String toString() {
		// Has no fields, so this always returns "LibvirtDiskShareableBean: []".
		StringBuffer toStrBuf = new StringBuffer("LibvirtDiskShareableBean: [");
		
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
