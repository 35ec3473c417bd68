package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import java.io.Serializable;

/**
 * Bean for a bridge of Domain-0: its addresses and the network interface enslaved to it ("NA" for
 * the private bridge).
 */
public class VirtualBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All strings start empty rather than null, as the screen reads them without null checks.
     */
    private String name = "";
    private String networkInterface = "";
    private String ip = "";
    private String ipv6 = "";
    private String netmask = "";
    private String gateway = "";
    /**
     * "yes" or "no": whether IPv6 is brought up on the bridge.
     */
    private String ipv6Init = "";

    // booleans for keeping validity of the values entered by user
    private boolean ipValidity = true, ipv6Validity = true, netmaskValidity = true;
    private boolean configurable = true;

    public VirtualBridge() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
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

    public String getIpv6Init() {
        return ipv6Init;
    }

    public void setIpv6Init(String ipv6Init) {
        this.ipv6Init = ipv6Init;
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

    @Override
    public String toString() {
        return "name = " + name + ", interface = " + networkInterface + ", ip = " + ip + ", netmask = " + netmask
                + ", gateway = " + gateway + ", ipv6 = " + ipv6 + ", ipv6Init = " + ipv6Init;
    }
}
