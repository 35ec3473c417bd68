package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.bean.network.BondBean;

import java.util.List;
import java.util.Map;

/**
 * Fetches configuration related data from the domains.
 */

public interface NetworkConfigurationDataRetrieverUtil {
	
	/**
	 * Interface fields are implicitly public static final, so every implementer and caller can use
	 * these texts by their plain names.
	 */
	public static final String NO_SUCH_INTERFACE = "no such interface";
	public static final String NO_SUCH_BRIDGE = "no such bridge";
	public static final String NO_GATEWAY_DEFINED_FOR = "no gateway defined for";

	/**
	 * This method retrieves the default gateway.
	 * @return
	 */
	public String getDefaultGateway(); 
	
	/**
	 * This method retrieves the IPv6 default gateway.
	 * @return
	 */
	public String getIpv6DefaultGateway();
	/**
	 * This method retrieves the name servers for domain-0.
	 * @return list of name servers
	 */
	public String[] getDNS();
	
	/**
	 * This method fetches the DNS search list.
	 * @return
	 */
	public String[] getSearchList();
	
	/**
	 * This method fetches the hostname for cdom.
	 * @return
	 */
	public String getHostnameOnCdom();
	
	/**
	 * This method fetches the hostname for dom0.
	 * @return
	 */
	public String getHostnameOnDom0();

	/**
	 * This method fetches the ip address of the interface on Dom0.
	 * @return
	 */
	public String getIpAddrOfIntfOnDom0(String intfName);
	
	/**
	 * This method fetches the ipv6 address of the interface on Dom0.
	 * @return
	 */
	public String getIpv6AddrOfIntfOnDom0(String intfName);
	
	/**
	 *This method fetches the netmask of the interface on Dom0.
	 * @param intfName
	 * @return
	 */
	public String getNetmaskForIntfOnDom0(String intfName);
	/**
	 * This method fetches the gateway of the interface on Dom0.
	 * @param intfName
	 * @return
	 */
	public String getGatewayForIntfOnDom0(String intfName);
	/**
	 * This method fetches the ip address of the interface on udom.
	 * @return
	 */
	public String getIpAddrOfIntfOnCdom(String intfName);
	/**
	 * This method fetches the ipv6 address of the interface on udom.
	 * @return
	 */
	public String getIpv6AddrOfIntfOnCdom(String intfName);

	/**
	 * This method fetches the netmask of the interface on Cdom.
	 * @param intfName
	 * @return
	 */
	public String getNetmaskForIntfOnCdom(String intfName);
	
	/**
	 *This method fetches the gateway of the interface on Cdom.
	 * @param intfName
	 * @return
	 */
	public String getGatewayForIntfOnCdom(String intfName);
	
	/**
	 *This method fetches the ip address of the interface on the passed domain.
	 * @param intfName
	 * @return
	 */
	public String getIpAddrOfIntfOnDomU(String domainName, String intfName);
	
	/**
	 *This method fetches the netmask of the interface on the passed domain.
	 * @param intfName
	 * @return
	 */
	public String getNetmaskForIntfOnDomU(String domainName, String intfName);

	/**
	 * Like the IP and netmask getters above it, this takes a domain name as well as an interface
	 * name, so the same interface name can be looked up on different domains.
	 */
	public String getGatewayForIntfOnDomU(String domainName, String intfName);
	
	/**
	 * Returns a List, unlike the array-returning interface getters below.
	 */
	public List<String> getVlanedPhysicalInterfaces();
	
	/**
	 * This method fetches the list of all the interfaces.
	 * @return
	 */
	public String[] getListOfAllInterfacesOnDom0();

    /**
     * This method fetches the list of physical interfaces.
     * 
     * @return
     */
    public String[] getListOfAllPhysicalInterfacesOnDom0();

	/**
	 * This method fetches the list of bridge interfaces.
	 * @return
	 */
	public String[] getListOfBridges();
	
	/**
	 * This method fetches physical interface associated with passed bridge.
	 * @return
	 */
	public String getPhyNetwkDevAssociatedWithBridge(String bridgeName);
	
	/**
	 * This method fetches the ids of domains that are running.
	 * @return
	 */
	public String[] getDomainIdsFromXm();

	/**
	 * This method fetches the domains that are running on a server.
	 * @return
	 */
	public String[] getDomainListFromXm();

	/**
	 * This method maps the domains that are running on a server to their IDs.
	 * @return
	 */
	public Map<String, String> getDomainVsDomainIdMapping();

	
	/**
	 * This method fetches the virtual interfaces associated with the passed bridge.
	 * @return
	 */
	public String[] getVirtualInterfacesForBridge(String bridgeName);
	
	/**
	 * This method fetches the domains associated with the passed bridge.
	 * @return
	 */
	public String[] getDomainsAssociatedWithBridge(String bridgeName);
	
	/**
	 * This method returns the name list of bond devices available on Domain-0.
	 * @return
	 */
	public List<String> getListOfBondsOnDom0();
	
	/**
	 * This method returns the list of the detailed information about all the bonds available on Domain-0.
	 * @return
	 */
	public List<BondBean> getListOfBondDetailsOnDom0();
	
	/**
	 * This method returns the list of slaves available on Domain-0 for the passed bond.
	 * @return
	 */
	public List<String> getListOfSlavesOnDom0(BondBean bond);
	
	/**
	 * This method returns the list of vlans present on the passed network interface.
	 * @return
	 */
	public List<String> getVlans(String interfaceName);

    /**
     * Whether to use command cacher.
     */
    void useCommandResultCache(boolean useCache);
    
    /**
     * Returns list of vlans on Dom0
     * @return
     */
    List<String> getListOfVLansOnDom0();
    
}
