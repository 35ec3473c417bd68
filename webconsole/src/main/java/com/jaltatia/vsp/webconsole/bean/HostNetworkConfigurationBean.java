/*
 * Holds a host's network settings (host name, DNS servers, gateway, domain, search list, key and a
 * list of NIC beans) and compares two of them. equals checks the seven string fields through
 * StrUtil.theSame and then the NIC lists through compareNICs. getNIC finds a NIC in the list by
 * its name.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean to hold the host configuration data.
 */
public class HostNetworkConfigurationBean implements Cloneable, Serializable{
	
	private static final long serialVersionUID = 1L;
 	/**
 	 * The host name for this system.
 	 */
	private String hostName;
	
	/**
	 * The primary DNS address.
	 */
	private String primaryDNS;
	
	/**
	 * The secondary DNS address.
	 */
	private String secondaryDNS;
	
	/**
	 * The default gateway address to use.
	 */
	private String defaultGateway;
	/**
	 * Holds the domain information.
	 */
	private String domain = "localdomain";
	
	/**
	 * holds the searchList
	 */
	private String searchList;
	
	/**
	 * holds the hostKey
	 */
	private String key;

	/**
	 * The Network Interfaces Cards on this system.
	 */
	private List<NICConfigurationBean> NICS = new ArrayList<NICConfigurationBean>();

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPrimaryDNS() {
		return primaryDNS;
	}

	public void setPrimaryDNS(String primaryDNS) {
		this.primaryDNS = primaryDNS;
	}

	public String getSecondaryDNS() {
		return secondaryDNS;
	}

	public void setSecondaryDNS(String secondaryDNS) {
		this.secondaryDNS = secondaryDNS;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	/**
	 * Returns the bean's own list, so changes made by the caller change this bean.
	 */
	public List<NICConfigurationBean> getNICS() {
		return NICS;
	}

	/**
	 * Stores the given reference, which may be null. compareNICs accepts null, but getNIC would
	 * throw NullPointerException when it iterates.
	 */
	public void setNICS(List<NICConfigurationBean> nics) {
		NICS = nics;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the searchList
	 */
	public String getSearchList() {
		return searchList;
	}

	/**
	 * @param searchList the searchList to set
	 */
	public void setSearchList(String searchList) {
		this.searchList = searchList;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * The parameter type is this class, so this overloads Object.equals and only calls whose
	 * argument is statically typed as this class reach it. A null argument throws
	 * NullPointerException at the first getter.
	 */
	public boolean equals(HostNetworkConfigurationBean another) {
		if (!StrUtil.theSame(getHostName(), another.getHostName())) {
			return false;
		}
		if (!StrUtil.theSame(getDefaultGateway(), another.getDefaultGateway())) {
			return false;
		}
		if (!StrUtil.theSame(getPrimaryDNS(), another.getPrimaryDNS())) {
			return false;
		}
		if (!StrUtil.theSame(getSecondaryDNS(), another.getSecondaryDNS())) {
			return false;
		}
		if (!StrUtil.theSame(getDomain(), another.getDomain())) {
			return false;
		}
		if (!StrUtil.theSame(getSearchList(), another.getSearchList())) {
			return false;
		}
		if (!StrUtil.theSame(getKey(), another.getKey())) {
			return false;
		}
		
		// Runs only after all seven string fields have matched.
		return compareNICs(getNICS(), another.getNICS());
	}
	
	private boolean compareNICs(List<NICConfigurationBean> nics1, List<NICConfigurationBean> nics2) {
		// Two null lists are equal, and exactly one null list makes them unequal.
		if (nics1 == null || nics2 == null) {
			if (nics1 == nics2) {
				return true;
			} else {
				return false;
			}
		}
		
		// The lists are compared position by position, so the same NICs in a different order are
		// unequal.
		if (nics1.size() != nics2.size()) {
			return false;
		}
		
		for (int i = 0; i < nics1.size(); i++) {
			NICConfigurationBean n1 = nics1.get(i);
			NICConfigurationBean n2 = nics2.get(i);
			// A null entry matches only a null entry at the same index.
			if (n1 == null || n2 == null) {
				if (n1 == n2) {
					continue;
				} else {
					return false;
				}
			}
			
			// Equality of each NIC pair is decided by NICConfigurationBean.equals.
			if (!n1.equals(n2)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first NIC whose name equals ethernetName (case-sensitive), or null if none does.
	 * Every NIC must have a non-null name, because getName() is dereferenced.
	 */
	public NICConfigurationBean getNIC(String ethernetName) {
		for (NICConfigurationBean ncb : getNICS()) {
			if (ncb.getName().equals(ethernetName)) {
				return ncb;
			}
		}
		return null;
	}

}
