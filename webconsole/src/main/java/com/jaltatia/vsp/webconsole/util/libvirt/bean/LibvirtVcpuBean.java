/*
 * Holds a vcpu value and its cpuset as plain strings, with no parsing or validation of either.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

public class LibvirtVcpuBean {
	private String vcpu;
	private String cpuSet;

	public LibvirtVcpuBean() {
	}

	public String getVcpu() {
		return vcpu;
	}

	public void setVcpu(String vcpu) {
		this.vcpu = vcpu;
	}
	
	public String getCpuSet() {
		return cpuSet;
	}

	public void setCpuSet(String cpuSet) {
		this.cpuSet = cpuSet;
	}
	
	@Override
	public String toString() {
		// Null, empty or whitespace-only fields print as empty brackets. For example, vcpu null
		// and cpuSet "0-1" give "LibvirtVcpuBean: [vcpu: [], cpuSet: [0-1]]".
		StringBuffer toStrBuf = new StringBuffer("LibvirtVcpuBean: [");
		toStrBuf.append("vcpu: [" + ((StringUtils.isBlank(vcpu)) ? "" : vcpu) + "]");
		toStrBuf.append(", cpuSet: [" +  ((StringUtils.isBlank(cpuSet)) ? "" : cpuSet) + "]");

		return toStrBuf.append("]").toString();
	}
}
