package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.List;

/**
 * Bean for a network interface of Domain-0 (a nic, a VLAN or, through BondBean, a bond): its
 * addresses, the bridge it is used by and the VLANs defined on it.
 */
public class PhysicalNetworkInterface implements Serializable, Comparable<PhysicalNetworkInterface> {

    private static final long serialVersionUID = 1L;

    /**
     * All strings start empty rather than null, so compareTo works on a fresh instance.
     */
    private String name = "";
    private String ip = "";
    private String ipv6 = "";
    private String netmask = "";
    private String gateway = "";
    private String bridge = "";
    /**
     * The bridge (or "local service access") that uses this interface; "NA" when none does.
     */
    private String usedBy = "NA";
    private List<String> vlans;

    // booleans for keeping validity of the values entered by user
    private boolean ipValidity = true, ipv6Validity = true, netmaskValidity = true;
    private boolean configurable = true;

    public PhysicalNetworkInterface() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getBridge() {
        return bridge;
    }

    public void setBridge(String bridge) {
        this.bridge = bridge;
    }

    public String getUsedBy() {
        return usedBy;
    }

    public void setUsedBy(String usedBy) {
        this.usedBy = usedBy;
    }

    /**
     * The VLAN ids defined on this interface, e.g. "100" for eth0.100; null until set.
     */
    public List<String> getVlans() {
        return vlans;
    }

    public void setVlans(List<String> vlans) {
        this.vlans = vlans;
    }

    public boolean getIpValidity() {
        return ipValidity;
    }

    public void setIpValidity(boolean ipValidity) {
        this.ipValidity = ipValidity;
    }

    public boolean getIpv6Validity() {
        return ipv6Validity;
    }

    public void setIpv6Validity(boolean ipv6Validity) {
        this.ipv6Validity = ipv6Validity;
    }

    public boolean getNetmaskValidity() {
        return netmaskValidity;
    }

    public void setNetmaskValidity(boolean netmaskValidity) {
        this.netmaskValidity = netmaskValidity;
    }

    /**
     * Sets the ip, ipv6 and netmask flags to the given value. Passing true restores the state of
     * a new instance.
     */
    public void resetAllValidity(boolean validity) {
        this.ipValidity = validity;
        this.ipv6Validity = validity;
        this.netmaskValidity = validity;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    /**
     * Orders interfaces by their name, e.g. eth0, eth1, peth0. A null name stored through the
     * setter throws NullPointerException.
     */
    @Override
    public int compareTo(PhysicalNetworkInterface o) {
        return name.compareTo(o.name);
    }

    @Override
    public int hashCode() {
        // null and "" hash alike, as Comparison.equals treats them alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((ip == null) ? 0 : ip.hashCode());
        result = prime * result + ((ipv6 == null) ? 0 : ipv6.hashCode());
        result = prime * result + ((netmask == null) ? 0 : netmask.hashCode());
        result = prime * result + ((gateway == null) ? 0 : gateway.hashCode());
        result = prime * result + ((bridge == null) ? 0 : bridge.hashCode());
        result = prime * result + ((usedBy == null) ? 0 : usedBy.hashCode());
        result = prime * result + ((vlans == null || vlans.isEmpty()) ? 0 : vlans.hashCode());
        return result;
    }

    /**
     * Compares the settings only, not the validity and configurable flags. A null string equals
     * an empty one, and a null VLAN list equals an empty one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PhysicalNetworkInterface other = (PhysicalNetworkInterface) obj;
        return Comparison.equals(name, other.name) && Comparison.equals(ip, other.ip)
                && Comparison.equals(ipv6, other.ipv6) && Comparison.equals(netmask, other.netmask)
                && Comparison.equals(gateway, other.gateway) && Comparison.equals(bridge, other.bridge)
                && Comparison.equals(usedBy, other.usedBy) && Comparison.equals(vlans, other.vlans);
    }
}
