/*
 * Holds settings that apply to the host as a whole rather than to one interface: IPv4 and IPv6
 * default gateways, primary and secondary DNS, a search string and two hostnames, each starting as
 * "". Each of these seven fields has a matching validity flag that starts true, and
 * resetAllValidity sets all seven at once. No method checks a value; the flags change only when a
 * caller sets them.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import java.io.Serializable;

/**
 * General network configuration attributes
 */
public class GeneralNetworkSetting implements Serializable {

    /**
     * Every string field starts as "", so a fresh bean returns no null from its getters until a
     * setter is given null.
     */
    String defaultGateway = "";
    String ipv6DefaultGateway = "";

    String primaryDns = "";
    String secondaryDns = "";
    String searchString = "";
    String cdomHostname = "";
    String dom0Hostname = "";

    // booleans for keeping validity of the values entered by user
    boolean defaultGatewayValidity = true, ipv6DefaultGatewayValidity = true;
    /**
     * Each flag pairs with the field of the same stem, such as primaryDns with primaryDnsValidity.
     */
    boolean primaryDnsValidity = true;
    boolean secondaryDnsValidity = true;
    boolean searchStringValidity = true;
    boolean cdomHostnameValidity = true;
    boolean dom0HostnameValidity = true;

    public String getDefaultGateway() {
        return this.defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getIpv6DefaultGateway() {
        return this.ipv6DefaultGateway;
    }

    public void setIpv6DefaultGateway(String ipv6DefaultGateway) {
        this.ipv6DefaultGateway = ipv6DefaultGateway;
    }
    
    
    public String getPrimaryDns() {
        return this.primaryDns;
    }

    public void setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
    }

    public String getSecondaryDns() {
        return this.secondaryDns;
    }

    public void setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public boolean getDefaultGatewayValidity() {
        return defaultGatewayValidity;
    }

    public void setDefaultGatewayValidity(boolean defaultGatewayValidity) {
        this.defaultGatewayValidity = defaultGatewayValidity;
    }

    /**
     * Some boolean accessors use "is" and others "get"; for a primitive boolean, either prefix
     * yields the same JavaBeans property name.
     */
    public boolean isIpv6DefaultGatewayValidity() {
        return ipv6DefaultGatewayValidity;
    }

    public void setIpv6DefaultGatewayValidity(boolean ipv6DefaultGatewayValidity) {
        this.ipv6DefaultGatewayValidity = ipv6DefaultGatewayValidity;
    }
    
    
    public boolean getPrimaryDnsValidity() {
        return primaryDnsValidity;
    }

    public void setPrimaryDnsValidity(boolean primaryDnsValidity) {
        this.primaryDnsValidity = primaryDnsValidity;
    }

    public boolean getSecondaryDnsValidity() {
        return secondaryDnsValidity;
    }

    public void setSecondaryDnsValidity(boolean secondaryDnsValidity) {
        this.secondaryDnsValidity = secondaryDnsValidity;
    }

    public boolean getSearchStringValidity() {
        return searchStringValidity;
    }

    public void setSearchStringValidity(boolean searchStringValidity) {
        this.searchStringValidity = searchStringValidity;
    }
   
    
    public boolean getDom0HostnameValidity() {
        return dom0HostnameValidity;
    }

    public void setDom0HostnameValidity(boolean dom0HostnameValidity) {
        this.dom0HostnameValidity = dom0HostnameValidity;
    }

    /**
     * Covers all seven flags, including the two hostname flags whose accessors sit further down;
     * resetAllValidity(true) restores the state of a new bean.
     */
    public void resetAllValidity(boolean validity) {
        this.defaultGatewayValidity = validity;
        this.ipv6DefaultGatewayValidity = validity;
        this.primaryDnsValidity = validity;
        this.secondaryDnsValidity = validity;
        this.searchStringValidity = validity;
        this.cdomHostnameValidity = validity;
        this.dom0HostnameValidity = validity;

    }

    /**
     * The two hostnames are stored and validated separately; setting one never changes the other.
     */
    public String getCdomHostname() {
        return cdomHostname;
    }

    public void setCdomHostname(String cdomHostname) {
        this.cdomHostname = cdomHostname;
    }

    public String getDom0Hostname() {
        return dom0Hostname;
    }

    public void setDom0Hostname(String dom0Hostname) {
        this.dom0Hostname = dom0Hostname;
    }

    /**
     * Like the other flags, it starts true and changes only through its setter or
     * resetAllValidity.
     */
    public boolean isCdomHostnameValidity() {
        return cdomHostnameValidity;
    }

    public void setCdomHostnameValidity(boolean cdomHostnameValidity) {
        this.cdomHostnameValidity = cdomHostnameValidity;
    }
}
