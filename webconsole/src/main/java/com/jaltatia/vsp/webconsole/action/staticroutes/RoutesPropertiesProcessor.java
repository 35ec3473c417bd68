/*
 * Converts static routes to and from flat indexed keys in an environment Properties object. IPv4
 * routes use static_route_N, static_netmask_N, static_via_N and static_dev_N with a
 * number_static_routes count. IPv6 routes use the same names with an ipv6_ prefix and prefixlen in
 * place of netmask. The writers clear every old indexed key of their family, then renumber from
 * the given interface order, skipping routes of the other family. The readers rebuild a map from
 * interface to routes, giving each route an id equal to its position in its interface list, and
 * the IPv4 writer always puts the local service route in slot 0.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RoutesPropertiesProcessor {
	public static Logger logger = LoggerHelper.getLogger(RoutesPropertiesProcessor.class);

    /**
     * Builds the route to the fixed local service network via the given host address on the
     * default public bridge. A null address becomes an empty gateway because Properties, being a
     * Hashtable, rejects null values.
     */
    public static Route getLocalServiceRoute(String dom0IpAddress) {
        String address = RouteSetterIface.LOCAL_SERVICE_NETWORK;
        String netmask = RouteSetterIface.LOCAL_SERVICE_NETMASK;
        String gateway = dom0IpAddress;
        String dev = RouteSetterIface.DEFAULT_PUBLIC_BRIDGE;
        if (gateway == null) {
            gateway = "";
        }
        return (new Route(address, netmask, gateway, dev));
    }

	/**
	 * Always writes slot 0; setProperties relies on this by numbering user routes from 1.
	 */
	public static void setLocalServiceRoute(Properties props, String dom0IpAddress) {
	    Route route = getLocalServiceRoute(dom0IpAddress);
		int routeId = 0;
		props.put("static_route_" + routeId, route.getAddress());
		props.put("static_netmask_" + routeId, route.getNetmask());
		props.put("static_via_" + routeId, route.getGateway());
		props.put("static_dev_" + routeId, route.getIface());
        if (logger.isInfoEnabled()) {
            logger.info("Route " + route.getRouteData() + " recorded as " + "route " + routeId
                    + " to enviroment properties.");
        }
	}
	
	public static boolean setIpv6Properties(Properties props, Map<String, List<Route>> routes, List<String> ifaces) {
	    if (props != null) {
            try {
                // write routes to properties
                Set<String> envPropskeySet = (Set<String>) (Set) props.keySet();
                Object[] keysArr = envPropskeySet.toArray();
                for (Object k : keysArr) {
                    String key = (String) k;
                    if (key.startsWith("ipv6_static_route_") || key.startsWith("ipv6_static_prefixlen_") || key.startsWith("ipv6_static_via_")
                            || key.startsWith("ipv6_static_dev_")) {
                        props.remove(key);
                    }
                }
                // Numbering is global across interfaces and counts only IPv6 routes, so N runs
                // contiguously from 0. Each interface in ifaces must have a list in routes, or the
                // null list throws and the method returns false after the old keys are already
                // gone.
                int routeId = 0;
                for (String iface : ifaces) {
                    for (Route route : routes.get(iface)) {
                        if(route.isIpv6()) {
                            props.put("ipv6_static_route_" + routeId, route.getAddress());
                            props.put("ipv6_static_prefixlen_" + routeId, route.getNetmask());
                            props.put("ipv6_static_via_" + routeId, route.getGateway());
                            props.put("ipv6_static_dev_" + routeId, route.getIface());
                            if (logger.isInfoEnabled()) {
                                logger.info("IPv6 Route " + route.getRouteData() + " recorded as " + "route " + routeId
                                        + " to enviroment properties.");
                            }
                            routeId++;
                        }
                    }
                }
                String numberOfRoutes = "" + routeId;
                if (logger.isInfoEnabled()) {
                    logger.info("The number of IPv6 routes " + numberOfRoutes + " recorded to enviroment properties file.");
                }
                // Unlike the IPv4 count, this key is removed rather than written as 0;
                // readIpv6Properties treats a missing count the same as no routes.
                if (routeId > 0) {
                    props.put("ipv6_number_static_routes", numberOfRoutes);
                } else {
                    // no IPv6 routes left, drop the stale count
                    props.remove("ipv6_number_static_routes");
                }
            } catch (Exception e) {
                logger.error("Exception caught while writting ipv6 static route properties"
                        + "into environment properties file.", e);
                return false;
            }
            return true;
        }
	    return false;
	}

	public static boolean setProperties(Properties props, Map<String, List<Route>> routes, List<String> ifaces, String dom0IpAddress) {
		if (props != null) {
			try {
				// write routes to properties
				Set<String> envPropskeySet = (Set<String>) (Set) props.keySet();
				Object[] keysArr = envPropskeySet.toArray();
				for (Object k : keysArr) {
					String key = (String) k;
					if (key.startsWith("static_route_") || key.startsWith("static_netmask_") || key.startsWith("static_via_")
							|| key.startsWith("static_dev_")) {
						props.remove(key);
					}
				}
				setLocalServiceRoute(props, dom0IpAddress);
				// Example: ifaces [avpublic, b], with avpublic holding two IPv4 routes and b one,
				// gives the local route at 0, avpublic at 1 and 2, b at 3, and
				// number_static_routes "4".
				int routeId = 1;
				for (String iface : ifaces) {
					for (Route route : routes.get(iface)) {
					    if(!route.isIpv6()) {
					        props.put("static_route_" + routeId, route.getAddress());
					        props.put("static_netmask_" + routeId, route.getNetmask());
					        props.put("static_via_" + routeId, route.getGateway());
					        props.put("static_dev_" + routeId, route.getIface());
					        if (logger.isInfoEnabled()) {
					            logger.info("Route " + route.getRouteData() + " recorded as " + "route " + routeId
					                    + " to enviroment properties.");
					        }
					        routeId++;
					    }
					}
				}
				// The count is the final next-free slot, so it includes slot 0 and is at least 1;
				// readProperties then reads slots 0 to count-1.
				String numberOfRoutes = "" + routeId;
				if (logger.isInfoEnabled()) {
					logger.info("The number of routes " + numberOfRoutes + " recorded to enviroment properties file.");
				}
				props.put("number_static_routes", numberOfRoutes);
			} catch (Exception e) {
				logger.error("Exception caught while writting static route properties"
						+ "into environment properties file.", e);
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null if any indexed key is missing, and an empty map when the count is absent or not
	 * positive.
	 */
	public static Map<String, List<Route>> readIpv6Properties(Properties props) {
    	Map<String, List<Route>> readRoutes = new HashMap<String, List<Route>>();
        List<Route> readRoutesOnIface = new ArrayList<Route>();

        String propsNumberOfRoutes = props.getProperty("ipv6_number_static_routes");
        if(logger.isInfoEnabled()) {
            logger.info("The number of ipv6 routes in properties is " + propsNumberOfRoutes);
        }
        if (propsNumberOfRoutes != null) {
            // A non-numeric count makes the Integer constructor throw NumberFormatException out of
            // this method.
            int numberOfRoutes = new Integer(propsNumberOfRoutes).intValue();
            if (numberOfRoutes > 0) {

                // get the first interface
                String previousIface = props.getProperty("ipv6_static_dev_" + 0);
                if (previousIface == null) {
                    logger.error("Invalid ipv6 static routes property " + "ipv6_static_dev_" + 0 + ".");
                    return null; // corrupted property file
                }

                // The per-interface id resets to 0 whenever the device changes, compared
                // case-insensitively, so ids match list positions.
                int routeId = 0; // iterator over all routes

                for (int i = 0; i < numberOfRoutes; i++) {
                    String currentIface = props.getProperty("ipv6_static_dev_" + i);
                    if (currentIface == null) {
                        logger.error("Invalid ipv6 static routes property " + "ipv6_static_dev_" + i + ".");
                        return null; // corrupted property file
                    }
                    // Grouping assumes the entries of one interface are contiguous, as the writers
                    // produce them; if an interface reappears later, a fresh list replaces its
                    // earlier map entry.
                    if (!previousIface.equalsIgnoreCase(currentIface)) {
                        if (logger.isInfoEnabled()) {
                            logger.info("New interface found: " + currentIface);
                        }

                        // handle passed iface
                        previousIface = currentIface;

                        // reset iface iterator
                        routeId = 0;

                        // new list of routes
                        readRoutesOnIface = new ArrayList<Route>();
                    }

                    String address = props.getProperty("ipv6_static_route_" + i);
                    if (address == null) {
                        logger.error("Invalid static routes property " + "ipv6_static_address_" + i + ".");
                        return null; // corrupted property file
                    }
                    String netmask = props.getProperty("ipv6_static_prefixlen_" + i);
                    if (netmask == null) {
                        logger.error("Invalid static routes property " + "ipv6_static_prefixlen_" + i + ".");
                        return null; // corrupted property file
                    }
                    String gateway = props.getProperty("ipv6_static_via_" + i);
                    if (gateway == null) {
                        logger.error("Invalid static routes property " + "ipv6_static_via_" + i + ".");
                        return null; // corrupted property file
                    }

                    // Values are trimmed, but the map key is the untrimmed device string; the
                    // prefix length is stored in the netmask field.
                    Route readRoute = new Route(address.trim(), netmask.trim(), gateway.trim(), currentIface.trim());
                    readRoute.setIpv6(true);
                    readRoute.setId(routeId);
                    logger.info("Route processed : " + readRoute.getRouteData());
                    routeId++;
                    readRoutesOnIface.add(readRoute);
                    // update hash
                    readRoutes.put(previousIface, readRoutesOnIface);
                }
            }
        }
		return readRoutes;	    
	}

	public static Map<String, List<Route>> readProperties(Properties props) {
		Map<String, List<Route>> readRoutes = new HashMap<String, List<Route>>();
		List<Route> readRoutesOnIface = new ArrayList<Route>();

		String propsNumberOfRoutes = props.getProperty("number_static_routes");
		if(logger.isInfoEnabled()) {
			logger.info("The number of routes in properties is " + propsNumberOfRoutes);
		}
		if (propsNumberOfRoutes != null) {
			int numberOfRoutes = new Integer(propsNumberOfRoutes).intValue();
			if (numberOfRoutes > 0) {

				// get the first interface
				String previousIface = props.getProperty("static_dev_" + 0);
				if (previousIface == null) {
					logger.error("Invalid static routes property " + "static_dev_" + 0 + ".");
					return null; // corrupted property file
				}

				int routeId = 0; // iterator over all routes

				// Example: with count 4 and devices avpublic, avpublic, avpublic, b, the map gets
				// avpublic with ids 0 to 2, slot 0 being the local service route, and b with id 0.
				for (int i = 0; i < numberOfRoutes; i++) {
					String currentIface = props.getProperty("static_dev_" + i);
					if (currentIface == null) {
						logger.error("Invalid static routes property " + "static_dev_" + i + ".");
						return null; // corrupted property file
					}
					if (!previousIface.equalsIgnoreCase(currentIface)) {
						if (logger.isInfoEnabled()) {
							logger.info("New interface found: " + currentIface);
						}

						// handle passed iface
						previousIface = currentIface;

						// reset iface iterator
						routeId = 0;

						// new list of routes
						readRoutesOnIface = new ArrayList<Route>();
					}

					String address = props.getProperty("static_route_" + i);
					if (address == null) {
						logger.error("Invalid static routes property " + "static_address_" + i + ".");
						return null; // corrupted property file
					}
					String netmask = props.getProperty("static_netmask_" + i);
					if (netmask == null) {
						logger.error("Invalid static routes property " + "static_netmask_" + i + ".");
						return null; // corrupted property file
					}
					String gateway = props.getProperty("static_via_" + i);
					if (gateway == null) {
						logger.error("Invalid static routes property " + "static_via_" + i + ".");
						return null; // corrupted property file
					}

					// No setIpv6 call is made here, so the route keeps the default flag of Route.
					Route readRoute = new Route(address.trim(), netmask.trim(), gateway.trim(), currentIface.trim());
					readRoute.setId(routeId);
					routeId++;
					readRoutesOnIface.add(readRoute);
					// update hash
					readRoutes.put(previousIface, readRoutesOnIface);
				}
			}
		}
		return readRoutes;
	}

}
