package com.jaltatia.vsp.webconsole.system.ipprovider;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * <pre>
 * The IPAddressProviderLinux class provides APIs that fetches
 * the IP- related information from a Linux environment. This 
 * class is not the default provider of the factory
 * but can be used as reference to implement other IPAddressProvider
 * classes for any other custom requirements. 
 * 
 * </pre>
 *
 */
public class IPAddressProviderLinux implements IPAddressProvider {
    
    private static Logger logger = LoggerHelper.getLogger(IPAddressProviderLinux.class);
    
    private String url;

    /**
     * the constructor. Sets the symbolic name of CDOM.
     * 
     * @param url the symbolic name of the CDOM
     * @param dom0URL the symbolic name of the dom0
     */
    public IPAddressProviderLinux(String url, String dom0URL) {
        
        if (url.length() > 0) {
            this.url = url.substring(url.lastIndexOf("/") + 1, url.length());
        } else {
            this.url = "";
        }
    }

    //implementation of the interface methods.
    public String getIPAddress(String macAddress) {

        // In this class all address lookups throw UnsupportedOperationException. Only
        // getDom0SymbolicName and networkChangeNotify return normally.
        throw new UnsupportedOperationException();
    }
    
    public String getIpv6IPAddress(String macAddress) {

        throw new UnsupportedOperationException();
    }
    
    public boolean confirmIPAddress(String ipAddress, String macAddress){
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the IP address of the given domain name. For instance,
     * it returns the IP address of the cdom given "cdom" as input. 
     * 
     * @param domainName the domain name for which the IP address
     * is returned.
     * @return the IP address for the given domain name
     */
    public String getDomainIPAddress(String domainName) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the IP address of the given domain name. For instance,
     * it returns the IPv6 address of the cdom given "cdom" as input. 
     * 
     * @param domainName the domain name for which the IPv6 address
     * is returned.
     * @return the IPv6 address for the given domain name
     */
    public String getDomainIpv6IPAddress(String domainName) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the IP address of the CDOM.
     * 
     * @return the IP address of the CDOM.
     */
    public String getCdomIpAddress()   {
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the IPv6 address of the CDOM.
     * 
     * @return the IPv6 address of the CDOM.
     */
    public String getCdomIpv6IpAddress()   {
        throw new UnsupportedOperationException();
    }

    /**
     * returns the IP address of the dom0.
     * 
     * @return the IP address of the dom0.
     */
    public String getDom0IpAddress()   {
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the IPv6 address of the dom0.
     * 
     * @return the IPv6 address of the dom0.
     */
    public String getDom0Ipv6IpAddress()   {
        throw new UnsupportedOperationException();
    }
    
    /**
     * returns the symbolic name of the dom0. For instance, "dom0.vsp".
     * 
     * @return the symbolic name of the dom0.
     */
    public String getDom0SymbolicName()   {
        // Fixed value, the same one IPAddressProviderTemplate returns.
        return "dom0.vsp";
    }
    
    /**
     * alters the state of the instance such that the current ip address can be changed.
     * The method is a no op in IPAddressProviderLinux. 
     */
    public void networkChangeNotify() {
        //noop in IPAddressProviderLinux.
    }
    
}
