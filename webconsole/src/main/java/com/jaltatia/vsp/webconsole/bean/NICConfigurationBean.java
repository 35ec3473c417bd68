package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Contains network configuration data for a single NIC.
 */

public class NICConfigurationBean implements Cloneable, Serializable {
	/**
	 * Holds one NIC's addressing as plain strings. Nothing here checks their format.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String defaultGateway;
	private String subnetMask;
	private String ipAddress;
	private String bridge;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getBridge() {
		return bridge;
	}

	public void setBridge(String bridge) {
		this.bridge = bridge;
	}

	/**
	 * Check if this bean is matched another.
	 */
	public boolean equals(NICConfigurationBean another) {
		// This overloads equals(Object) rather than overriding it, so it runs only when the
		// argument's static type is NICConfigurationBean. A null argument throws
		// NullPointerException. Fields are compared one by one, and the first mismatch returns
		// false.
		if (!StrUtil.theSame(this.getName(), another.getName())) {
			return false;
		}
		if (!StrUtil.theSame(this.getDefaultGateway(),
				another.getDefaultGateway())) {
			return false;
		}
		if (!StrUtil.theSame(this.getSubnetMask(), another.getSubnetMask())) {
			return false;
		}
		if (!StrUtil.theSame(this.getIpAddress(), another.getIpAddress())) {
			return false;
		}
		if (!StrUtil.theSame(this.getBridge(), another.getBridge())) {
			return false;
		}
		return true;
	}

	/**
	 * This method returns true if the provided List<String> are equal otherwise false;
	 * @param ips1 first List<String> to compare.
	 * @param ips2 second List<String> to compare
	 * @return returns true if the provided List<String> are equal otherwise false;
	 */
	private boolean compareIps(List<String> ips1, List<String> ips2) {
		if ((ips1 == null) || (ips2 == null)) {
			return ips1 == ips2;
		} else {
			if (ips1.size() != ips2.size()) {
				return false;
			}
			for (int i = 0; i<ips1.size(); i++) {
				String ip1 = ips1.get(i);
				String ip2 = ips2.get(i);
				if (!StrUtil.theSame(ip1, ip2)) {
					return false;
				}
			}
			return true;
		}
	}
}
