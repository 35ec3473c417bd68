/*
 * Groups a disk's type string with five optional sub-beans: driver, source, target, encryption and
 * shareable. Each is set and read on its own through accessors, with no validation or defaults.
 * toString walks them in a fixed order and delegates to each present sub-bean, so the sub-beans'
 * own output nests inside this bean's brackets.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Bean Object
 * 
 */

public class LibvirtDeviceDiskBean {

	private String type;

	private LibvirtDiskDriverBean diskDriverBean;

	private LibvirtDiskSourceBean diskSourceBean;

	private LibvirtDiskTargetBean diskTargetBean;
	
	private LibvirtDiskEncryptionBean diskEncryptionBean;
	
	private LibvirtDiskShareableBean diskShareableBean;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public LibvirtDiskDriverBean getDiskDriverBean() {
		return diskDriverBean;
	}

	/**
	 * Setters store the reference as given, so later changes to the passed sub-bean show through
	 * this bean.
	 */
	public void setDiskDriverBean(LibvirtDiskDriverBean driverBean) {
		this.diskDriverBean = driverBean;
	}

	public LibvirtDiskSourceBean getDiskSourceBean() {
		return diskSourceBean;
	}

	public void setDiskSourceBean(LibvirtDiskSourceBean sourcebean) {
		this.diskSourceBean = sourcebean;
	}

	public LibvirtDiskTargetBean getDiskTargetBean() {
		return diskTargetBean;
	}

	public void setDiskTargetBean(LibvirtDiskTargetBean targetBean) {
		this.diskTargetBean = targetBean;
	}

	public LibvirtDiskEncryptionBean getDiskEncryptionBean() {
		return diskEncryptionBean;
	}

	public void setDiskEncryptionBean(LibvirtDiskEncryptionBean diskEncryptionBean) {
		this.diskEncryptionBean = diskEncryptionBean;
	}
	
	public LibvirtDiskShareableBean getDiskShareableBean() {
		return diskShareableBean;
	}
	
	public void setDiskShareableBean(LibvirtDiskShareableBean diskShareableBean) {
		this.diskShareableBean = diskShareableBean;
	}
	
	/**
	 * Prints Libvirt Disk Bean object.
	 */
	@Override
	public String toString() {
		StringBuffer toStrBuf = new StringBuffer("LibvirtDeviceDiskBean: [");

		// With only type set to x the result is LibvirtDeviceDiskBean: [type: [x],
		// LibvirtDiskDriverBean: [], LibvirtDiskSourceBean: [], LibvirtDiskTargetBean: [],
		// LibvirtDiskEncryptionBean: [], LibvirtDiskShareableBean: []]. A null or whitespace-only
		// type prints as type: [].
		toStrBuf.append("type: [" + (StringUtils.isBlank(type) ? "" : type)	+ "]");
		toStrBuf.append(", " + (diskDriverBean != null ? diskDriverBean.toString() : "LibvirtDiskDriverBean: []"));
		toStrBuf.append(", " + (diskSourceBean != null ? diskSourceBean.toString() : "LibvirtDiskSourceBean: []"));
		toStrBuf.append(", " + (diskTargetBean != null ? diskTargetBean.toString() : "LibvirtDiskTargetBean: []"));
		toStrBuf.append(", " + (diskEncryptionBean != null ? diskEncryptionBean.toString() : "LibvirtDiskEncryptionBean: []"));
		toStrBuf.append(", " + (diskShareableBean != null ? diskShareableBean.toString() : "LibvirtDiskShareableBean: []"));
		
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
