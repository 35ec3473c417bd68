/*
 * Holds an interface's type string and five optional sub-beans (mac, source, script, target,
 * model) behind plain accessors. LibvirtDevicesBean searches its interface list by comparing type
 * exactly, then checking the source bean's bridge or the script bean's path for a substring, so
 * those fields decide whether this bean is found.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Bean Object
 * 
 */

public class LibvirtDeviceInterfaceBean {

	/**
	 * The lookups in LibvirtDevicesBean compare this with equals, so the match is case-sensitive
	 * and a null type never matches.
	 */
	private String type;

	private LibvirtInterfaceMacBean macBean;
	private LibvirtInterfaceSourceBean sourceBean;
	private LibvirtInterfaceScriptBean scriptBean;
	private LibvirtInterfaceTargetBean targetBean;
	private LibvirtInterfaceModelBean modelBean;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public LibvirtInterfaceMacBean getMacBean() {
		return macBean;
	}

	public void setMacBean(LibvirtInterfaceMacBean macBean) {
		this.macBean = macBean;
	}

	public LibvirtInterfaceSourceBean getSourceBean() {
		return sourceBean;
	}
	
	public void setSourceBean(LibvirtInterfaceSourceBean sourceBean) {
		this.sourceBean = sourceBean;
	}

	public LibvirtInterfaceScriptBean getScriptBean() {
		return scriptBean;
	}
	
	public void setScriptBean(LibvirtInterfaceScriptBean scriptBean) {
		this.scriptBean = scriptBean;
	}

	public LibvirtInterfaceTargetBean getTargetBean() {
		return targetBean;
	}

	public void setTargetBean(LibvirtInterfaceTargetBean targetBean) {
		this.targetBean = targetBean;
	}

	public LibvirtInterfaceModelBean getModelBean() {
		return modelBean;
	}
	
	public void setModelBean(LibvirtInterfaceModelBean modelBean) {
		this.modelBean = modelBean;
	}
	
	/**
	 * Prints Libvirt Interface Bean object.
	 */
	@Override
	public String toString() {
		// Output puts type first, then the five sub-beans in field order, each null one replaced
		// by its fixed empty placeholder. A blank type prints as type: [].
		StringBuffer toStrBuf = new StringBuffer("LibvirtDeviceDiskBean: [");

		toStrBuf.append("type: [" + (StringUtils.isBlank(type) ? "" : type)	+ "]");
		toStrBuf.append(", " + (macBean != null ? macBean.toString() : "LibvirtInterfaceMacBean: []"));
		toStrBuf.append(", " + (sourceBean != null ? sourceBean.toString() : "LibvirtInterfaceSourceBean: []"));
		toStrBuf.append(", " + (scriptBean != null ? scriptBean.toString() : "LibvirtInterfaceScriptBean: []"));
		toStrBuf.append(", " + (targetBean != null ? targetBean.toString() : "LibvirtInterfaceTargetBean: []"));
		toStrBuf.append(", " + (modelBean != null ? modelBean.toString() : "LibvirtInterfaceModelBean: []"));
	
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
