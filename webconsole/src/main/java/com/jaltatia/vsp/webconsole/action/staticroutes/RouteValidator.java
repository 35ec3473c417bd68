/*
 * Checks routes before they are applied. IPv4 routes get address, netmask, gateway and
 * network/mask checks, and IPv6 routes only an address check. A list passes only if each route
 * passes the check chosen by its IPv6 flag, and every failure is logged before false is returned.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.util.validators.NetmaskValidator;

import java.util.List;

public class RouteValidator {
	public static Logger logger = LoggerHelper.getLogger(RouteValidator.class);

	/**
	 * Checks return at the first failure, so the network/mask test is reached only with a
	 * well-formed address and netmask.
	 */
	public static boolean validate(Route route) {
		if (!IpAddressValidator.validate(route.getAddress()) || "0.0.0.0".equals(route.getAddress()) || "255.255.255.255".equals(route.getAddress())) {
			logger.error("Invalid network address in route " + route.getRouteData());
			return false;
		}
		if (!NetmaskValidator.validate(route.getNetmask())) {
			logger.error("Invalid network mask in route " + route.getRouteData());
			return false;
		}
		if (!IpAddressValidator.validate(route.getGateway()) && !"0.0.0.0".equals(route.getGateway()) && !"255.255.255.255".equals(route.getGateway())) {
			logger.error("Invalid gateway in route " + route.getRouteData());
			return false;
		}
		if (!NetmaskValidator.validateNetAddressForNetmask(route.getAddress(), route.getNetmask())) {
		    logger.error("Invalid netmask for network address in route " + route.getRouteData());
		    return false;
		}
		return true;
	}

    /**
     * Only the IPv6 flag and the destination address are checked; the prefix length and gateway
     * are not.
     */
    public static boolean validateIpv6(Route route) {
        if (!route.isIpv6()) {
            logger.error("Address is not a legal IPv6 type" + route.getAddress());
            return false;
        }
        if (!IpAddressValidator.validateIPV6(route.getAddress())) {
            logger.error("Address is not a legal IPv6 type" + route.getAddress());
            return false;
        }
        return true;
    }
    
	/**
	 * An empty list is valid; otherwise checking stops at the first route that fails.
	 */
	public static boolean validate(List<Route> routes) {
		for (Route route : routes) {
		    if(!route.isIpv6() && !validate(route)) {
                logger.error("Invalid route " + route.getRouteData());
                return false;
            }
            if(route.isIpv6() && !validateIpv6(route)) {
                logger.error("Invalid route " + route.getRouteData());
                return false;
            }
		}
		return true;
	}

}
