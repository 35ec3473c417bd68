/*
 * Top-level holder for a domain: identity and memory strings, boot settings, lifecycle action
 * strings, and nested vcpu, os, clock and devices beans. All are set and read through accessors
 * that store references without checks. toString renders the scalar fields and then delegates to
 * each nested bean; LibvirtDevicesBean in turn prints its disks, interfaces and console, so one
 * call prints the whole tree.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Domain Bean Object
 * 
 */

public class LibvirtDomainBean {

	private String type;
	private String id;
	private String name;
	private String uuid;
	/**
	 * Memory values are kept as strings and never parsed, so no unit conversion or range check
	 * happens here.
	 */
	private String memory;
	private String currentMemory;

	private LibvirtVcpuBean libvirtVcpuBean;
	private String bootloader;
	private String bootloaderArgs;
	
	private LibvirtOsBean libvirtOsBean; // os
	private LibvirtClockBean libvirtClockBean; // clock
	
	private String onPowerOff;
	private String onReboot;
	private String onCrash;
	
	private LibvirtDevicesBean devicesBean;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getCurrentMemory() {
		return currentMemory;
	}

	public void setCurrentMemory(String currentMemory) {
		this.currentMemory = currentMemory;
	}

	/**
	 * getVcpuBean/setVcpuBean and getLibvirtVcpuBean/setLibvirtVcpuBean read and write the same
	 * field, so a value set through one pair is visible through the other. The same holds for the
	 * Os and Clock accessor pairs.
	 */
	public LibvirtVcpuBean getVcpuBean() {
		return libvirtVcpuBean;
	}

	public void setVcpuBean(LibvirtVcpuBean libvirtVcpuBean) {
		this.libvirtVcpuBean = libvirtVcpuBean;
	}

	public String getBootloader() {
		return bootloader;
	}

	public void setBootloader(String bootloader) {
		this.bootloader = bootloader;
	}

	public String getBootloaderArgs() {
		return bootloaderArgs;
	}

	public void setBootloaderArgs(String bootloaderArgs) {
		this.bootloaderArgs = bootloaderArgs;
	}

	public LibvirtOsBean getOsBean() {
		return libvirtOsBean;
	}

	public void setOsBean(LibvirtOsBean libvirtOsBean) {
		this.libvirtOsBean = libvirtOsBean;
	}

	public LibvirtClockBean getClockBean() {
		return libvirtClockBean;
	}

	public void setClockBean(LibvirtClockBean libvirtClockBean) {
		this.libvirtClockBean = libvirtClockBean;
	}

	public String getOnPowerOff() {
		return onPowerOff;
	}

	public void setOnPowerOff(String onPowerOff) {
		this.onPowerOff = onPowerOff;
	}
	
	public String getOnReboot() {
		return onReboot;
	}
	
	public void setOnReboot(String onReboot) {
		this.onReboot = onReboot;
	}
	
	public String getOnCrash() {
		return onCrash;
	}
	
	public void setOnCrash(String onCrash) {
		this.onCrash = onCrash;
	}

	/**
	 * Second accessor pair for the vcpu field; it shares storage with getVcpuBean and setVcpuBean.
	 */
	public LibvirtVcpuBean getLibvirtVcpuBean() {
		return libvirtVcpuBean;
	}

	public void setLibvirtVcpuBean(LibvirtVcpuBean libvirtVcpuBean) {
		this.libvirtVcpuBean = libvirtVcpuBean;
	}

	public LibvirtOsBean getLibvirtOsBean() {
		return libvirtOsBean;
	}

	public void setLibvirtOsBean(LibvirtOsBean libvirtOsBean) {
		this.libvirtOsBean = libvirtOsBean;
	}

	public LibvirtClockBean getLibvirtClockBean() {
		return libvirtClockBean;
	}

	public void setLibvirtClockBean(LibvirtClockBean libvirtClockBean) {
		this.libvirtClockBean = libvirtClockBean;
	}

	public LibvirtDevicesBean getDevicesBean() {
		return devicesBean;
	}

	public void setDevicesBean(LibvirtDevicesBean devicesBean) {
		this.devicesBean = devicesBean;
	}

	/**
	 * Prints Libvirt Domain Bean object.
	 */
	@Override
	public String toString() {
		// Output starts with a header line ending in a newline, followed by comma-separated
		// fields; type and id are held but not printed. Blank strings print as empty brackets, and
		// null nested beans print as fixed placeholders such as LibvirtVcpuBean: [].
		StringBuffer toStrBuf = new StringBuffer();
		toStrBuf.append("-LibvirtDomainBean:\n");
		toStrBuf.append(", name: [" + (StringUtils.isBlank(name) ? "" : name)+ "]");
		toStrBuf.append(", uuid: [" + (StringUtils.isBlank(uuid) ? "" : uuid)+ "]");
		toStrBuf.append(", memory: [" + (StringUtils.isBlank(memory) ? "" : memory)+ "]");
		toStrBuf.append(", current memory: [" + (StringUtils.isBlank(currentMemory) ? "" : currentMemory)+ "]");
		toStrBuf.append(", " + (libvirtVcpuBean != null ? libvirtVcpuBean.toString() : "LibvirtVcpuBean: []"));
		toStrBuf.append(", bootloader: [" + (StringUtils.isBlank(bootloader) ? "" : bootloader)+ "]");
		toStrBuf.append(", bootloader args: [" + (StringUtils.isBlank(bootloaderArgs) ? "" : bootloaderArgs)+ "]");
		// LibvirtOsBean's toString has no class prefix, so its type, loader and bootDev fields
		// appear directly after the comma.
		toStrBuf.append(", " + (libvirtOsBean != null ? libvirtOsBean.toString() : "LibvirtOsBean: []"));
		toStrBuf.append(", " + (libvirtClockBean != null ? libvirtClockBean.toString() : "LibvirtClockBean: []"));
		toStrBuf.append(", onPowerOff: [" + (StringUtils.isBlank(onPowerOff) ? "" : onPowerOff)+ "]");
		toStrBuf.append(", onReboot: [" + (StringUtils.isBlank(onReboot) ? "" : onReboot)+ "]");
		toStrBuf.append(", onCrash: [" + (StringUtils.isBlank(onCrash) ? "" : onCrash)+ "]");
	
		// Devices come last; their toString prints every disk and interface in list order, which
		// can make this the longest part of the output.
		toStrBuf.append(", " + (devicesBean != null ? devicesBean.toString() : "LibvirtDevicesBean: []"));
		
		return toStrBuf.toString();
	}
}
