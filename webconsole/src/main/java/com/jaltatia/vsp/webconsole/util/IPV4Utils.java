package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtilImpl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Util class for Strings representations of IPs
 *
 */
public class IPV4Utils {

	private static Logger logger =   LoggerHelper.getLogger(IPV4Utils.class);
	
	/**
	 * Matches the interface by display name and returns the first IPv4 address bound to it,
	 * skipping IPv6 addresses. Returns null when no interface matches or the match has no IPv4
	 * address.
	 */
	public static String getIPAddress(String interfaceName) throws SocketException{
    	
    	String domUAddress = null;
    	NetworkInterface iface = null;
    	Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            iface = ifaces.nextElement(); 
            if(iface.getDisplayName().equals(interfaceName)){
            	
            	Enumeration<InetAddress> ips = iface.getInetAddresses();
            	while (ips.hasMoreElements()) {
            		InetAddress ia = null;
            	    ia = ips.nextElement();
            	    if (ia instanceof Inet4Address) {
            	        return ia.getHostAddress();
            	    }
            	}
            }
        }
        return null;
    }
    
	
	/**
	 * Passes null for the Dom0 executor, so only the DomU executor backs this lookup. A
	 * RuntimeException is logged and the result is null.
	 */
	public static String getCDomNetmask(String interfaceName) {
		String netmaskOnCdom = null;
		try {
			NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl(
					null,
					DomUCommandExecutorFactory.createDomUCommandExecutor());
			netmaskOnCdom = util.getNetmaskForIntfOnCdom(interfaceName);
		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
		}
		return netmaskOnCdom;
	}
	
	/**
	 * A RuntimeException from building either executor or from the lookup is logged, and null is
	 * returned.
	 */
	public static String getDom0Address(String interfaceName) {
		String dom0addr = null;
		try {
			NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl(
					Dom0CommandExecutorFactory.createDom0CommandExecutor(),
					DomUCommandExecutorFactory.createDomUCommandExecutor());
			dom0addr = util.getIpAddrOfIntfOnDom0(interfaceName);
		} catch (RuntimeException re) {
			logger.error(re.getMessage(), re);
		}
		return dom0addr;
	}
	
	public static String getNextIP(String ipAddress) {
		return toDottedIP(toIntIP(ipAddress) + 1);
	}
	
	public static String getPreviousIP(String ipAddress) {
		return toDottedIP(toIntIP(ipAddress) - 1);
	}
	
	/**
	 * Takes the low byte four times and puts each in front of the string. 3232235777 gives 1, 1,
	 * 168, 192, so the result is 192.168.1.1.
	 */
	public static String toDottedIP(long intIp) {
		String stringIp = "";
		for (int i = 0; i < 4; i++) {
			long value = (intIp % 256);
			intIp = intIp / 256;
			if (i == 0) {
				stringIp = value + "";
			} else {
				stringIp = value + "." + stringIp;
			}
		}
		return stringIp;
	}
	
	public static long toIntIP(String dottedIp) {
		String[] sections = dottedIp.split("\\.");
		long intIp = 0;
		for (int i = 0; i <sections.length; i++) {
			String value = sections[i];
			int intValue = Integer.parseInt(value);
			intIp = intIp * 256 + intValue;
		}
		return intIp;
	}
}
