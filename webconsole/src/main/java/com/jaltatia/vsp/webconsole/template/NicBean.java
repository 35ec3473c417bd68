/*
 * Holds the settings of one physical network interface as plain strings plus two integer speeds,
 * read and written through getters and setters. Equality and hashing use only the interface name,
 * IPv4 address, gateway, netmask, default location, PCI id and hardware address, so two beans that
 * differ only in IPv6 settings or speeds are equal. assignNicProperties copies the
 * hardware-identity fields and speeds from another bean, or clears them when given null, and
 * leaves the address settings in place.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.Arrays;

/**
 *
 * <p>
 * NicBean stores the values of interest specific to a physical NIC.
 *
 */

public class NicBean implements Serializable {
	
	/**
	 * Serializable, so renaming or retyping fields changes the serialized form; the version id is
	 * fixed at 1.
	 */
	private static final long serialVersionUID = 1L;
	private String physicalInterface;
	private String ipaddress;
	private String gateway;
	private String netmask;
	private String pciId;
	private String staticIpv6;
	private String nicDefaultLocation;
	private String hwaddr;
	/**
	 * Both speeds are ints that default to 0, and assignNicProperties also uses 0 as the cleared
	 * value.
	 */
	private int physicalInterfaceSpeed; // physical interface speed
	private int negotiatedInterfaceSpeed; // negotiated interface speed
	private String ipv6Init;
	

	public String getPhysicalInterface() {
		return physicalInterface;
	}

	public void setPhysicalInterface(String physicalInterface) {
		this.physicalInterface = physicalInterface;
	}

	public String getPciId() {
		return pciId;
	}

	public void setPciId(String s) {
		pciId = s;
	}
	
	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String s) {
		ipaddress = s;
	}
	
	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String s) {
		netmask = s;
	}
	
	public String getGateway() {
		return gateway;
	}

	public void setGateway(String s) {
		gateway = s;
	}

	public void setStaticIpv6(String staticIpv6) {
		this.staticIpv6 = staticIpv6;
	}
	
	public String getStaticIpv6() {
		return staticIpv6;
	}	
	
	public String getNicDefaultLocation() {
		return nicDefaultLocation;
	}

	public void setNicDefaultLocation(String nicDefaultLocation) {
		this.nicDefaultLocation = nicDefaultLocation;
	}
	
	public String getHwaddr() {
		return hwaddr;
	}

	public void setHwaddr(String hwaddr) {
		this.hwaddr = hwaddr;
	}
	
	public int getPhysicalInterfaceSpeed() {
		return physicalInterfaceSpeed;
	}

	public void setPhysicalInterfaceSpeed(int physicalInterfaceSpeed) {
		this.physicalInterfaceSpeed = physicalInterfaceSpeed;
	}
	
	/**
	 * Equality covers only interface name, IPv4 address, gateway, netmask, default location, PCI
	 * id and hardware address; staticIpv6, ipv6Init and both speeds are ignored.
	 */
	public boolean equals(Object object) {
		// Starts false, so a null argument or any object that is not a NicBean returns false.
		boolean equal = false;
		if (object instanceof NicBean) {
			NicBean anotherNic = (NicBean) object;
			// The && chain stops at the first field that differs.
			if (Comparison.equals(physicalInterface, anotherNic.physicalInterface) &&
					Comparison.equals(ipaddress, anotherNic.ipaddress) &&
					Comparison.equals(gateway, anotherNic.gateway) &&
					Comparison.equals(netmask, anotherNic.netmask) &&
					Comparison.equals(nicDefaultLocation, anotherNic.nicDefaultLocation) &&
					Comparison.equals(pciId, anotherNic.pciId) &&
					Comparison.equals(hwaddr, anotherNic.hwaddr)) {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * Hash code over the same fields that equals compares.
	 */
	public int hashCode() {
		// Arrays.hashCode counts null elements as 0. This list must stay in step with the fields
		// equals compares, or two equal beans could hash differently.
		return Arrays.hashCode(new Object[] {physicalInterface, ipaddress, gateway, netmask,
				nicDefaultLocation, pciId, hwaddr});
	}

	// setting methods to nicBean parameters 
	public void assignNicProperties(NicBean nic) {
		// Copies the interface name, hardware address, PCI id, default location and both speeds.
		// The IPv4 address, gateway, netmask, staticIpv6 and ipv6Init keep their current values.
		if (nic != null) {
			setPhysicalInterface(nic.getPhysicalInterface());
			setHwaddr(nic.getHwaddr());
			setPciId(nic.getPciId());
			setNicDefaultLocation(nic.getNicDefaultLocation());
			setPhysicalInterfaceSpeed(nic.getPhysicalInterfaceSpeed());
			setNegotiatedInterfaceSpeed(nic.getNegotiatedInterfaceSpeed());
		} else {
			// A null source clears the same six fields instead of leaving stale values, so for
			// example both speeds become 0.
			setPhysicalInterface(null);
			setHwaddr(null);
			setPciId(null);
			setNicDefaultLocation(null);
			setPhysicalInterfaceSpeed(0);
			setNegotiatedInterfaceSpeed(0);
		}	
	}

	public String getIpv6Init() {
		return ipv6Init;
	}

	public void setIpv6Init(String ipv6Init) {
		this.ipv6Init = ipv6Init;
	}

	public int getNegotiatedInterfaceSpeed() {
		return negotiatedInterfaceSpeed;
	}

	public void setNegotiatedInterfaceSpeed(int negotiatedInterfaceSpeed) {
		this.negotiatedInterfaceSpeed = negotiatedInterfaceSpeed;
	}

}
