package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.action.VspNetworkAction;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * <p>
 * ProductSectionBean stores the product section of the template.
 * </p>
 */

public class ProductSectionBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * the product name
	 */
	public String product;
	/**
	 * the vendor
	 */
	public String vendor;
	/**
	 * the version
	 */
	public String version;
	/**
	 * The gateway to use
	 */
	public String gateway;

	/**
	 * The IPV6 gateway to use
	 */
	public String ipv6Gateway;

	/**
	 * The network mask
	 */
	public String netmask;
	/**
	 * The DNS name servers
	 */
	public String dns;

	public String class1;
	public String instance;

	/**
	 * The list of property beans
	 */
	public List<PropertyBean> propertyBeans;

	/**
	 * Shared across all instances; null means not loaded yet, so the matching static getter
	 * triggers loadDefaultNetworkConfiguration on its next call.
	 */
	public static String defaultDNS;
	public static String defaultGateway;
	public static String ipv6DefaultGateway;
	public static String defaultSubnet;
	public static String defaultSearchList;


	/**
	 * Clearing the shared defaults means any new instance forces the next default lookup to
	 * re-read the network settings; the lock is the class, the same one the static synchronized
	 * methods use.
	 */
	public ProductSectionBean() {
		synchronized (ProductSectionBean.class) {
			defaultDNS = null;
			defaultGateway = null;
			ipv6DefaultGateway = null;
			defaultSubnet = null;
			defaultSearchList = null;
		}
	}

	/**
	 * @return Returns the product.
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @param product
	 *            The product to set.
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * @return Returns the vendor.
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @param vendor
	 *            The vendor to set.
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return Returns the propertyBeans.
	 */
	public List<PropertyBean> getPropertyBeans() {
		// Created on first access so callers, including getPropertyBean, never iterate a null
		// list.
		if (this.propertyBeans == null) {
			this.propertyBeans = new ArrayList<PropertyBean>();
		}
		return this.propertyBeans;
	}

	/**
	 * @param propertyBeans
	 *            The propertyBeans to set.
	 */
	public void setPropertyBeans(List<PropertyBean> propertyBeans) {
		this.propertyBeans = propertyBeans;
	}

	/**
	 * Linear scan that returns the first bean whose key equals the argument, or null when none
	 * matches; with duplicate keys only the earliest entry is ever found.
	 */
	public PropertyBean getPropertyBean(String key) {
		Iterator<PropertyBean> iter = this.getPropertyBeans().iterator();
		PropertyBean propertyBean = null;
		while (iter.hasNext()) {
			propertyBean = iter.next();
			if (propertyBean.getKey().equals(key)) {
				return propertyBean;
			}
		}

		return null;
	}

	/**
	 * @return the dns
	 */
	public String getDns() {
		
		// The "dns" key wins over "DefaultDNS"; if neither exists, whatever the dns field already
		// held is used.
		PropertyBean dnsPropertyBean = getPropertyBean("dns");
		if (dnsPropertyBean == null) {
			dnsPropertyBean = getPropertyBean("DefaultDNS");
		}
		if (dnsPropertyBean != null)
			this.dns = dnsPropertyBean.getValue();
		// An empty or all-zero address counts as unset and falls back to the shared default, which
		// may load the network settings.
		if (dns == null || "".equals(dns) || "0.0.0.0".equals(dns)) {
			dns = getDefaultDNS();
		}
		// strip a trailing comma from the DNS server list
		if (dns!= null && dns.trim().endsWith(",")) {
			dns=dns.trim();
			dns=dns.substring(0,dns.length()-1);
		}
		// Callers always get a string, never null, even when no default could be loaded.
		return dns != null ? dns : "";
	}

	/**
	 * @param dns
	 *            the dns to set
	 */
	public void setDns(String dns) {
		this.dns = dns;
		PropertyBean dnsPropertyBean = getPropertyBean("dns");
		if (dnsPropertyBean == null) {
			dnsPropertyBean = getPropertyBean("DefaultDNS");
		}
		if (dnsPropertyBean != null) {
			// Removing and re-adding the bean moves it to the end of the list.
			this.getPropertyBeans().remove(dnsPropertyBean);
			dnsPropertyBean.setValue(this.getDns());
			this.getPropertyBeans().add(dnsPropertyBean);
		}
	}

	/**
	 * @return the gateway
	 */
	public String getGateway() {

		// Same lookup and fallback as getDns, using "gateway" then "DefaultGateway", but with no
		// comma stripping.
		PropertyBean gatewayPropertyBean = getPropertyBean("gateway");
		if (gatewayPropertyBean == null) {
			gatewayPropertyBean = getPropertyBean("DefaultGateway");
		}
		if (gatewayPropertyBean != null)
			this.gateway = gatewayPropertyBean.getValue();
		if (gateway == null || "".equals(gateway) || "0.0.0.0".equals(gateway)) {
			gateway = getDefaultGateway();
		}
		return gateway != null ? gateway : "";
	}

	/**
	 * @param gateway
	 *            the gateway to set
	 */
	public void setGateway(String gateway) {
		this.gateway = gateway;
		PropertyBean gatewayPropertyBean = getPropertyBean("gateway");
		if (gatewayPropertyBean == null) {
			gatewayPropertyBean = getPropertyBean("DefaultGateway");
		}
		if (gatewayPropertyBean != null) {
			this.getPropertyBeans().remove(gatewayPropertyBean);
			gatewayPropertyBean.setValue(this.getGateway());
			this.getPropertyBeans().add(gatewayPropertyBean);
		}
	}

	
	/**
	 * @return the IPV6 gateway
	 */
	public String getIpv6Gateway() {

		// Only the single key "DefaultGateway_ipv6" is tried; there is no alternate key.
		PropertyBean gatewayPropertyBean = getPropertyBean("DefaultGateway_ipv6");
		if (gatewayPropertyBean != null)
			this.ipv6Gateway = gatewayPropertyBean.getValue();
		if (ipv6Gateway == null || "".equals(ipv6Gateway) || "0.0.0.0".equals(ipv6Gateway)) {
			ipv6Gateway = getIpv6DefaultGateway();
		}
		return ipv6Gateway != null ? ipv6Gateway : "";
	}

	/**
	 * @param ipv6Gateway the IPV6 gateway to set
	 */
	public void setIpv6Gateway(String ipv6Gateway) {
		this.ipv6Gateway = ipv6Gateway;
		PropertyBean gatewayPropertyBean = getPropertyBean("DefaultGateway_ipv6");
		if (gatewayPropertyBean != null) {
			this.getPropertyBeans().remove(gatewayPropertyBean);
			gatewayPropertyBean.setValue(this.getIpv6Gateway());
			this.getPropertyBeans().add(gatewayPropertyBean);
		}
	}
	
	/**
	 * @return the netmask
	 */
	public String getNetmask() {
		// Tries "netmask" then "DefaultNetmask"; the fallback comes from the netmask of the
		// avpublic bridge.
		PropertyBean netmaskPropertyBean = getPropertyBean("netmask");
		if (netmaskPropertyBean == null) {
			netmaskPropertyBean = getPropertyBean("DefaultNetmask");
		}
		if (netmaskPropertyBean != null)
			this.netmask = netmaskPropertyBean.getValue();
		if (netmask == null || "".equals(netmask) || "0.0.0.0".equals(netmask) ) {
			netmask = getDefaultSubnet();
		}
		return netmask != null ? netmask : "";
	}

	/**
	 * @param netmask
	 *            the netmask to set
	 */
	public void setNetmask(String netmask) {
		this.netmask = netmask;
		PropertyBean netmaskPropertyBean = getPropertyBean("netmask");
		if (netmaskPropertyBean == null) {
			netmaskPropertyBean = getPropertyBean("DefaultNetmask");
		}
		if (netmaskPropertyBean != null) {
			this.getPropertyBeans().remove(netmaskPropertyBean);
			netmaskPropertyBean.setValue(this.getNetmask());
			this.getPropertyBeans().add(netmaskPropertyBean);
		}

	}

	/**
	 * @return the class1
	 */
	public String getClass1() {
		return class1;
	}

	/**
	 * @param class1
	 *            the class1 to set
	 */
	public void setClass1(String class1) {
		this.class1 = class1;
	}

	/**
	 * @return the instance
	 */
	public String getInstance() {
		return instance;
	}

	/**
	 * @param instance
	 *            the instance to set
	 */
	public void setInstance(String instance) {
		this.instance = instance;
	}

	/**
	 * Returns the ID of the default TimeZone.
	 */
	public static String getDefaultTimezone() {
		// The ID of the JVM default time zone, for example "Europe/Berlin".
		return TimeZone.getDefault().getID();
		}

	
	public void checkNetworkConfiguration() 
	{
		loadDefaultNetworkConfiguration();	 
		
		
		PropertyBean dnsProperty= getPropertyBean("dns");
		if(dnsProperty!=null)
		{
			String value=dnsProperty.getValue();
			if(value==null || "".equals(value) || "0.0.0.0".equals(value))
				dnsProperty.setValue(getDefaultDNS());
		}
		PropertyBean gwProperty= getPropertyBean("gateway");
		if(gwProperty!=null)
				{
					String value=gwProperty.getValue();
					if(value==null || "".equals(value) || "0.0.0.0".equals(value))
						gwProperty.setValue(getDefaultGateway());
				}
		PropertyBean subnetMaskProperty= getPropertyBean("netmask");
		if(subnetMaskProperty!=null)
			{
						String value=subnetMaskProperty.getValue();
						if(value==null || "".equals(value) || "0.0.0.0".equals(value))
							subnetMaskProperty.setValue(getDefaultSubnet());
			}
		
	}

	/**
	 * Builds a new VspNetworkAction and loads it on each call; being static synchronized, it
	 * shares the class lock with the constructor block and the lazy getters.
	 */
	public static synchronized void loadDefaultNetworkConfiguration() 
	{
		//Gets default gateway, dns, netmask and search list from the current network settings
		VspNetworkAction vna = new VspNetworkAction();
		vna.load();
		//Dns
		   String primaryDns = vna.getNetwork().getGeneralNetworkSettings().getPrimaryDns();
		   String secDns = vna.getNetwork().getGeneralNetworkSettings().getSecondaryDns();
		   // Reset so a value from an earlier load does not survive when both servers are now
		   // empty.
		   defaultDNS= null;
		   
		   if(primaryDns != null && !primaryDns.equals("")) 
			   defaultDNS = primaryDns;
		   
		   if(secDns != null && !secDns.equals("")) 
       		{	
       			if(defaultDNS != null ) 
       				defaultDNS += "," + secDns;
       			else  
       				defaultDNS = secDns;
       		}
		   
		   // Same single trailing-comma strip as in getDns.
		   if (defaultDNS!= null && defaultDNS.trim().endsWith(",")) {
				defaultDNS=defaultDNS.trim();
				defaultDNS=defaultDNS.substring(0,defaultDNS.length()-1);
		   }
		   		

			//Gateway
			defaultGateway = vna.getNetwork().getGeneralNetworkSettings().getDefaultGateway();
			
		//IPv6 gateway
			ipv6DefaultGateway = vna.getNetwork().getGeneralNetworkSettings().getIpv6DefaultGateway();
			//Netmask
			for (VirtualBridge bridge : vna.getNetwork().getVirtualBridges()) {
				// If several bridges share this name, the last one wins. If none matches,
				// defaultSubnet keeps its previous value.
				if ("avpublic".equals(bridge.getName())) {
					defaultSubnet = bridge.getNetmask();
				}
			}
			//SearchList
			defaultSearchList = vna.getNetwork().getGeneralNetworkSettings().getSearchString();
		  		
	}
	/**
	 * Loads only when the field is null. If the network has no DNS configured, the field stays
	 * null, so every call loads again.
	 */
	public static synchronized String getDefaultDNS() {
		if(defaultDNS==null)
			loadDefaultNetworkConfiguration();
		return defaultDNS;
	}


	public static synchronized String getDefaultGateway() {
		if(defaultGateway==null)
			loadDefaultNetworkConfiguration();
		return defaultGateway;
	}
	
	public static synchronized String getIpv6DefaultGateway() {
		if(ipv6DefaultGateway==null)
			loadDefaultNetworkConfiguration();
		return ipv6DefaultGateway;
	}

	public static synchronized String getDefaultSubnet() {
		if(defaultSubnet==null)
			loadDefaultNetworkConfiguration();
		return defaultSubnet;
	}

	public static synchronized String getDefaultSearchList() {
		if(defaultSearchList==null)
			loadDefaultNetworkConfiguration();
		return defaultSearchList;
	}
			
	
	/**
	 * Only product, vendor, version, class1 and instance are compared. The network fields and
	 * property beans are ignored, which matches the five fields hashed below.
	 */
	public boolean equals(Object object) {
		boolean equal = false;
		if (object instanceof ProductSectionBean) {
			ProductSectionBean anotherProductSection = (ProductSectionBean) object;
			if (Comparison.equals(product, anotherProductSection.product) &&
					Comparison.equals(vendor, anotherProductSection.vendor) &&
					Comparison.equals(version, anotherProductSection.version) &&
					Comparison.equals(class1, anotherProductSection.class1) &&
					Comparison.equals(instance, anotherProductSection.instance)) {
				equal = true;
			}
		}
		return equal;
	}

	public int hashCode() {
		// Arrays.hashCode accepts null elements, so unset fields still hash.
		return Arrays.hashCode(new Object[] {product, vendor, version, class1, instance});
	}

}
