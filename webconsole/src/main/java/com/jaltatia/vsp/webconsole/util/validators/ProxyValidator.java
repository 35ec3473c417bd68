/*
 * Checks a proxy string of the form address:port by splitting it at its last colon into a port and
 * an address. The port must be 1 to 65535, and the address must be a hostname, an IPv4 address or
 * an IPv6 address.
 */
package com.jaltatia.vsp.webconsole.util.validators;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class ProxyValidator {

	private static Logger logger = LoggerHelper.getLogger(ProxyValidator.class);
	
	/**
	 * Anchored at both ends, so the whole address must be a hostname or an IPv4 address.
	 */
	static String proxyAddressPattern = "^(("
			+ HostnameValidator.hostname + ")|("
			+ IpAddressValidator.ipAddressPattern + "))$";

	/**
	 * Validates a proxy configuration
	 * @param proxy
	 *            The proxy to validate in this form <address>:<port>
	 * @return boolean
	 */
	public static boolean validate(String proxy) {
		boolean isValid = false;
		int proxy_port = getProxyPort(proxy);
		String proxy_address = getProxyAddress(proxy);
		// A port of zero means no separator was found or the port text was not a number.
		if (proxy_port > 0 && proxy_port < 65536 && proxy_address != null) {
			if (proxy_address.matches(proxyAddressPattern)
					|| IpAddressValidator.validateIPV6(proxy_address)) {
				isValid = true;
			} else {
				logger.error("The proxy address " + proxy_address
						+ " is not valid.");
			}
		} else {
			logger.error("The proxy " + proxy + " has a bad syntax.");
		}

		return isValid;
	}

	private static int getProxyPort(String proxy) {
		int portSeparator, proxy_port = 0;
		// The last colon is used so IPv6 colons stay in the address. For example, "::1:8080" gives
		// port 8080.
		portSeparator = proxy.lastIndexOf(":");
		if (portSeparator > 0) {
			try {
				proxy_port = Integer
						.parseInt(proxy.substring(portSeparator + 1));
			} catch (NumberFormatException ne) {
				logger.error("Impossible to get the proxy port from " + proxy);
			}
		}
		return proxy_port;
	}

	private static String getProxyAddress(String proxy) {
		int portSeparator;
		String proxy_address = null;
		portSeparator = proxy.lastIndexOf(":");
		// A colon at index 0 counts as no separator, so ":80" gives a null address.
		if (portSeparator > 0) {
			proxy_address = proxy.substring(0, portSeparator);
		}
		return proxy_address;
	}
}
