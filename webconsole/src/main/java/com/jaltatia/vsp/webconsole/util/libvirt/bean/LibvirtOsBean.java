/*
 * Holds type, loader and bootDev strings with plain accessors and a flat toString.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt OS Bean Object
 * 
 */

public class LibvirtOsBean {

	private String type;
	private String loader;
	private String bootDev;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLoader() {
		return loader;
	}

	public void setLoader(String loader) {
		this.loader = loader;
	}

	public String getBootDev() {
		return bootDev;
	}

	public void setBootDev(String bootDev) {
		this.bootDev = bootDev;
	}

	@Override
	public String toString() {
		// Unlike the other beans, this text has no class-name prefix or outer brackets, for
		// example type: [x], loader: [], bootDev: [y]. Blank values print as empty brackets.
		return "type: [" + (StringUtils.isBlank(type) ? "" : type) + "], loader: [" + (StringUtils.isBlank(loader) ? "" : loader)+ "], bootDev: [" + (StringUtils.isBlank(bootDev) ? "" : bootDev)+ "]";
	}
}
