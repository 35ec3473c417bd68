/*
 * Converts host network settings between java.util.Properties text and beans. Keys take the form
 * prefix_NAME, and per-NIC keys add an index, for example dom0_IPADDR0. updateProperties and
 * toString turn beans into text for the apply script. The parse overloads turn retrieved text or a
 * file back into HostNetworkConfigurationBean objects, and parse(NetworkConfigurationBean,
 * Properties) discovers host prefixes and fills in the dom0 and cdom parts.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SystemNetworkConfigurationParser {
    // Keys for properties file
    public static final String HOSTNAME_KEY = "HOSTNAME";
    public static final String PRIMARYDNS_KEY = "NAMESERVER1";
    public static final String SECONDARYDNS_KEY = "NAMESERVER2";
    public static final String DEFAULTGATEWAY_KEY = "GATEWAY";
    public static final String NICPREFIX_KEY = "nic.";
    public static final String COUNT_KEY = "count";
    public static final String NICNUMBER_KEY = "nic.count";
    public static final String IPADDRESS_KEY = "IPADDR";
    public static final String SUBNETMASK_KEY = "NETMASK";
    public static final String SEARCH_KEY = "SEARCH";
    public static final String BRIDGE = "BRIDGE";
    public static final String BONDING_OPTS_KEY = "BONDING_OPTS";
    public static final String DEVICE_KEY = "DEVICE";

    public static final String KEY_DELIMILATOR = "_";
    public static final String VALUE_DELIMILATOR = ",";
    
	public SystemNetworkConfigurationParser() {
	}
	
    /**
     * Returns null, not an exception, when the file cannot be opened or read;
     * parse(NetworkConfigurationBean, File) treats that null as leaving the configuration
     * unchanged.
     */
    public Properties loadProperties(File file) {
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);

            Properties properties = new Properties();

            properties.load(is);

            return properties;

        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
    }
    
	public static HostNetworkConfigurationBean parse(Properties properties, String prefix) {
		HostNetworkConfigurationBean network = new HostNetworkConfigurationBean();
		if ( prefix == null ) {
			prefix = "";
		}
		
		// Appends the delimiter so prefix "dom0" and "dom0_" both yield keys such as
		// dom0_HOSTNAME; an empty or null prefix reads the unprefixed keys such as HOSTNAME.
		if (prefix != null && prefix.length() > 0 && !prefix.endsWith(KEY_DELIMILATOR)) {
			prefix = prefix + KEY_DELIMILATOR;
		}

		network.setHostName((String) properties.get(prefix + HOSTNAME_KEY));
		network.setPrimaryDNS((String) properties.get(prefix + PRIMARYDNS_KEY));
		network.setSecondaryDNS((String) properties.get(prefix + SECONDARYDNS_KEY));
		network.setDefaultGateway((String) properties.get(prefix + DEFAULTGATEWAY_KEY));
		network.setSearchList((String) properties.get(prefix + SEARCH_KEY));
		// The scan is fixed at indices 0 to 9, so NICs written by updateProperties at index 10 or
		// higher are not read back.
		int nicCount = 10;

		for (int i = 0; i < nicCount; i++) {
			NICConfigurationBean nic = new NICConfigurationBean();
			nic.setName("eth" + i);
            // A NIC is kept only when its IPADDR key exists, and each NIC keeps its index, so
            // IPADDR0 and IPADDR2 give eth0 and eth2. An empty value still counts, since
            // updateProperties writes "" for a null address.
            if ((String) properties.get(prefix + IPADDRESS_KEY + i) != null) {
                nic.setIpAddress((String) properties.get(prefix + IPADDRESS_KEY + i));
                nic.setDefaultGateway(properties.getProperty(prefix + DEFAULTGATEWAY_KEY + i));
                nic.setSubnetMask(properties.getProperty(prefix + SUBNETMASK_KEY+ i));
                nic.setBridge(properties.getProperty(prefix +  BRIDGE + i));
                
                network.getNICS().add(nic);
            }
		}
		return network;
	}
	
	public HostNetworkConfigurationBean parse(Properties properties) {
		return parse(properties, "");
	}
	
	public HostNetworkConfigurationBean parse(String networkInfo) {
		StringBufferInputStream is = new StringBufferInputStream(networkInfo);
		Properties properties = new Properties();

		try {
			properties.load(is);
			return parse(properties);
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	public HostNetworkConfigurationBean parse(File file) {

		Properties properties = new Properties();

		 return parse(properties);
	}

	/**
	 * Writes NICs by list position, not by name, so a list holding eth0 and eth2 is stored at
	 * indices 0 and 1 and reads back as eth0 and eth1.
	 */
	static void updateProperties(Properties properties, HostNetworkConfigurationBean network, String prefix) {
		if ( prefix == null ) {
			prefix = "";
		}
		
		if (prefix != null && prefix.length() > 0 && !prefix.endsWith(KEY_DELIMILATOR)) {
			prefix = prefix + KEY_DELIMILATOR;
		}

	    StringBuffer devices = new StringBuffer();
		
		properties.setProperty(prefix + HOSTNAME_KEY, checkNull(network.getHostName()));
		properties.setProperty(prefix + PRIMARYDNS_KEY, checkNull(network.getPrimaryDNS()));
		properties.setProperty(prefix + SECONDARYDNS_KEY, checkNull(network.getSecondaryDNS()));
		properties.setProperty(prefix + DEFAULTGATEWAY_KEY, checkNull(network.getDefaultGateway()));
		properties.setProperty(prefix + SEARCH_KEY, checkNull(network.getSearchList()));
		for (int i = 0; i < network.getNICS().size(); i++) {
			NICConfigurationBean nic = network.getNICS().get(i);
			properties.setProperty(prefix +IPADDRESS_KEY + i, checkNull(nic.getIpAddress()));
			properties.setProperty(prefix +DEFAULTGATEWAY_KEY + i, checkNull(nic.getDefaultGateway()));
			properties.setProperty(prefix +SUBNETMASK_KEY + i, checkNull(nic.getSubnetMask()));
			properties.setProperty(prefix +BRIDGE + i, checkNull(nic.getBridge()));
		}
		
	}

	public String toString(Properties properties){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String str = null;
        try {
            // Before the entries, store writes a comment line for the empty comment and a
            // timestamp line, and it escapes characters outside Latin-1; the method returns null
            // if storing fails.
            properties.store(bos, "");
            str =  new String(bos.toByteArray());
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
 
	}
	public String toString(HostNetworkConfigurationBean bean){
	   Properties properties = new Properties();
	   updateProperties(properties, bean, "");
	   return toString(properties);
	}
	
	
	public Properties toProperties(String networkInfo) {
		StringBufferInputStream is = new StringBufferInputStream(networkInfo);
		Properties properties = new Properties();
		try {
			properties.load(is);
			return properties;
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	public NetworkConfigurationBean parse(NetworkConfigurationBean configuration, String strConfiguration) {
		Properties properties = toProperties(strConfiguration);
		
		return parse(configuration, properties);
	}

    public NetworkConfigurationBean parse(NetworkConfigurationBean configuration, File file) {
        Properties props = loadProperties(file);
        if (props == null) {
            return configuration;
        }
        return parse(configuration, props);
    }
	
	/**
	 * A key adds a prefix only when the text before its first underscore is non-empty and
	 * prefix_HOSTNAME exists. For example, dom0_IPADDR0 adds dom0 if dom0_HOSTNAME is set, while
	 * nic.count has no underscore and is skipped.
	 */
	public NetworkConfigurationBean parse(NetworkConfigurationBean configuration, Properties props) {
		Enumeration keys = props.keys();
		List<String> vmNames = new ArrayList<String>();
		while (keys.hasMoreElements()) {
		    String key = (String) keys.nextElement();
		    
		    int pos = key.indexOf(KEY_DELIMILATOR);
		    if (pos > 0) {
		        String vmName = key.substring(0, pos);
		        if (props.getProperty(vmName + KEY_DELIMILATOR + HOSTNAME_KEY) != null) {
		            // The list check keeps each prefix once, even though many keys share it.
		            if (!vmNames.contains(vmName)) {
		                vmNames.add(vmName);
		            }
		        }
		    }
		}
		
		Iterator<String> it = vmNames.iterator();
		while (it.hasNext()) {
		    String name = it.next();
			HostNetworkConfigurationBean bean = parse(props, name);
			// The prefix is kept as the bean key so that updateProperties(Properties,
			// NetworkConfigurationBean) writes back under the same prefix.
			bean.setKey(name);
			
			// Only the prefixes dom0 and cdom are stored; any other discovered prefix is parsed
			// and then dropped. A host missing from the text leaves that part of the configuration
			// untouched.
			if (name.equals("dom0")) {
				configuration.setDom0(bean); // The dom0 part
			}
			else if (name.equals("cdom")) {
				configuration.setCdom(bean); // the cdom part
			}
	    }
		
		return configuration;
	}
	
	/**
	 * Both getDom0 and getCdom must be non-null here; a null key is treated as an empty prefix,
	 * which writes unprefixed keys.
	 */
	public static void updateProperties(Properties properties, NetworkConfigurationBean config) {
		updateProperties(properties, config.getDom0(), config.getDom0().getKey());
		updateProperties(properties, config.getCdom(), config.getCdom().getKey());
	}
	
	/**
	 * Every value written passes through here because Properties.setProperty, a Hashtable put,
	 * rejects null with a NullPointerException.
	 */
	private static String checkNull(String str) {
		return str == null ? "" : str;
	}
	
}
