package com.jaltatia.vsp.webconsole.bean;

import java.io.Serializable;

import org.jboss.seam.annotations.Name;

/**
 * One vCPU entry of a domain, registered as the Seam component "cpuBean". All values are stored
 * exactly as given, including state, time and affinity as preformatted strings.
 */
@Name("cpuBean")
public class DomainCpuBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String domainName;
	private int domainId;
	private int vcpuId;
	private int cpuId;
	private String state;
	private String cpuTime;

	private String cpuAffinity;

	/**
	 * Returns domain name.
	 *
	 * @return domain name
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * Sets domain name.
	 *
	 * @param domainName domain name
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Returns domain id.
	 *
	 * @return domain id
	 */
	public int getDomainId() {
		return domainId;
	}

	/**
	 * Sets domain id.
	 *
	 * @param domainId domain id
	 */
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	/**
	 * Returns vcpu id.
	 *
	 * @return vcpu id
	 */
	public int getVcpuId() {
		return vcpuId;
	}

	/**
	 * Sets vcpu id.
	 *
	 * @param vcpuId vcpu id
	 */
	public void setVcpuId(int vcpuId) {
		this.vcpuId = vcpuId;
	}

	/**
	 * Returns cpu id.
	 *
	 * @return cpu id
	 */
	public int getCpuId() {
		return cpuId;
	}

	/**
	 * Sets cpu id.
	 *
	 * @param cpuId cpu id
	 */
	public void setCpuId(int cpuId) {
		this.cpuId = cpuId;
	}

	/**
	 * Returns cpu state.
	 *
	 * @return cpu state
	 */
	public String getState() {
		return state;
	}

	/**
	 * Sets cpu state.
	 *
	 * @param state cpu state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Returns total CPU time.
	 *
	 * @return total CPU time
	 */
	public String getCpuTime() {
		return cpuTime;
	}

	/**
	 * Sets cpu time.
	 *
	 * @param cpuTime cpu time
	 */
	public void setCpuTime(String cpuTime) {
		this.cpuTime = cpuTime;
	}

	/**
	 * Gets logical CPU affinity of a vcpu.
	 *
	 * @return logical CPU affinity of a vcpu
	 */
	public String getCpuAffinity() {
		return cpuAffinity;
	}

	/**
	 * Sets cpu affinity.
	 *
	 * @param cpuAffinity cpu affinity of a vcpu
	 */
	public void setCpuAffinity(String cpuAffinity) {
		this.cpuAffinity = cpuAffinity;
	}

	/**
	 * Multi-line summary with one field per line. domainId is not included, so entries differing
	 * only in domain id print identically.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("Domain Name: ").append(domainName);
		buf.append("\nVCPU Id: ").append(vcpuId);
		buf.append("\nCPU Id: ").append(cpuId);
		buf.append("\nState: ").append(state);
		buf.append("\nCPU Time: ").append(cpuTime);
		buf.append("\nCPU Affinity: ").append(cpuAffinity);

		return buf.toString();
	}
}
