/*
 * Holds one network interface of a domain: its name, bridge, IPv4 address, IPv6 address, netmask
 * and gateway, all as strings that start null. Four validity flags, one per address field, start
 * true and can be set one by one or together. Ordering uses the bridge name alone.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import java.io.Serializable;

/**
 * Bean for data for a network interface of a domain and the bridge it belongs to.
 */
public class DomainInterface implements Serializable, Comparable {
    String domainName, bridgeName;
    String nwinterface;
    String ip;
    String ipv6;    
    String netmask;
    String gateway;
    /**
     * Starting at true means a new bean reports every address field as valid until a flag is
     * cleared.
     */
    boolean ipValidity = true, ipv6Validity = true,  netmaskValidity = true, gatewayValidity = true;
    /**
     * Separate from the validity flags; resetAllValidity leaves it unchanged.
     */
    private boolean configurable = true;

    public String getNwinterface() {
        return this.nwinterface;
    }

    public void setNwinterface(String nwinterface) {
        this.nwinterface = nwinterface;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIpv6() {
        return this.ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return this.gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getBridgeName() {
        return this.bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    public boolean getIpValidity() {
        return ipValidity;
    }

    public void setIpValidity(boolean ipValidity) {
        this.ipValidity = ipValidity;
    }

    public boolean isIpv6Validity() {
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

    public boolean getGatewayValidity() {
        return gatewayValidity;
    }

    public void setGatewayValidity(boolean gatewayValidity) {
        this.gatewayValidity = gatewayValidity;
    }

    /**
     * Every flag becomes the value that is passed.
     */
    public void resetAllValidity(boolean validity) {
        // Sets exactly four flags, so resetAllValidity(false) marks IPv4, IPv6, netmask and
        // gateway invalid at once.
        this.ipValidity = validity;
        this.ipv6Validity = validity; 
        this.netmaskValidity = validity;
        this.gatewayValidity = validity;
    }
    
    public void setConfigurable(boolean b) {
        configurable = b;
    }

    public boolean isConfigurable() {
        return configurable;
    }
    /**
     * Interfaces on the same bridge compare as 0 whatever their domain, so a sort groups them by
     * bridge; this object's bridgeName must be non-null and o must be a DomainInterface.
     */
    @Override
    public int compareTo(Object o) {
        DomainInterface that = (DomainInterface) o;
        return bridgeName.compareTo(that.bridgeName);
    }   
}
