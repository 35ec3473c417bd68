package com.jaltatia.vsp.webconsole.system.ipprovider;

/**
 * <pre>
 * The IPAddressProvider interface provides APIs that are used
 * to fetch the IP addresses of VSP inside VSP guest.
 * 
 * </pre>
 *
 */
public interface IPAddressProvider {
    
    /**
     * returns the IP address of the cdom.
     * 
     * @return the IP address of the cdom
     */
    String getCdomIpAddress();
    
    /**
     * returns the IP address of dom0.
     * 
     * @return the IP address of dom0
     */
    String getDom0IpAddress();
    
    /**
     * returns the IPv6 address of the cdom.
     * 
     * @return the IPv6 address of the cdom
     */
    String getCdomIpv6IpAddress();
    
    /**
     * returns the IPv6 address of dom0.
     * 
     * @return the IPv6 address of dom0
     */
    String getDom0Ipv6IpAddress();
    
    /**
     * returns the IP address of the given domain name. For instance,
     * it returns the IP address of the cdom given "cdom" as input. 
     * 
     * @param domainName the domain name for which the IP address
     * is returned.
     * @return the IP address for the given domain name
     */
    String getDomainIPAddress(String domainName);
    
    /**
     * returns the IP address of the given domain name. For instance,
     * it returns the IPv6 address of the cdom given "cdom" as input. 
     * 
     * @param domainName the domain name for which the IP address
     * is returned.
     * @return the IP address for the given domain name
     */
    String getDomainIpv6IPAddress(String domainName);
    
    /**
     * returns the IP address associated with the given mac address.
     *  
     * @param macAddress the mac address for the domain
     * @return the IP address
     */
    String getIPAddress(String macAddress);

    /**
     * returns the IPv6 address associated with the given mac address.
     *  
     * @param macAddress the mac address for the domain
     * @return the IPv6 address
     */
    String getIpv6IPAddress(String macAddress);
    
    /**
     * confirms if the dhcp entry associated with the given mac address 
     * is yet to expire.
     * 
     * @param ipAddress the IP address
     * @param macAddress the mac address
     * @return true if not yet expired
     */
    boolean confirmIPAddress(String ipAddress, String macAddress);
    
    /**
     * returns the symbolic name of the dom0. For instance "dom0.vsp".
     * 
     * @return the symbolic name of dom0
     */
    String getDom0SymbolicName();
    
    /**
     * alters the state of the instance such that the current ip address can be changed. 
     */
    void networkChangeNotify();
}
