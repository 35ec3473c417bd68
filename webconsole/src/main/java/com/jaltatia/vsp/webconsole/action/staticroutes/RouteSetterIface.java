package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.vsp.webconsole.action.Domain;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Interface with various methods that allow adding, removing and modifying routes and route/user property files. 
 *
 */
public interface RouteSetterIface {

	public static final String SERVICES_ACCESS = "eth1";
	public static final String LOCAL_SERVICE_ADDRESS = "203.0.113.6";
	public static final String LOCAL_SERVICE_NETWORK = "203.0.113.4";
	public static final String LOCAL_SERVICE_NETMASK = "255.255.255.252";
	/**
	 * Device of the local service route, and the interface preselected when the static routes page
	 * loads.
	 */
	public static final String DEFAULT_PUBLIC_BRIDGE = "avpublic";
	public static final String CDOM_PUBLIC_BRIDGE_ACCESS = "eth0";
	
	/**
	 * Directory holding the per-interface IPv4 and IPv6 route files named by the prefixes below.
	 */
	public static final String ROUTE_FILES_DIRECTORY = "/etc/sysconfig/network-scripts/";
	/**
	 * File name prefixes ending in a dash. IPv6 routes use their own route6- files, separate from
	 * the IPv4 ones.
	 */
	public static final String IP_ROUTE_FILE = "route-";
	public static final String IPv6_ROUTE_FILE = "route6-";
	
	/**
	 * Loads the static routes of the given domain into the returned map. Keys of the map are the interfaces
	 * and the values are lists of routes on them.
	 *
	 * @param srcDomain Constant indicating the domain from which to retrieve the routes.
	 * @return Map indexed by interface with lists of routes as values.   
	 */
	public Map<String, List<Route>> loadRoutes(Domain srcDomain);
	
	
	/**
	 * Adds a single static route to the specified interface and route list.
	 * 
	 * @param route  Route to be added.
	 */
	boolean addRoute(Route route);

	/**
	 * Removes a single static route from the specified interface and route list.
	 * 
	 * @param route The route to be deleted
	 */
	boolean deleteRoute(Route route);
	

	/**
	 * Removes all static routes from the specified interface and route list.
	 * 
	 * @param iface The interface
	 */
	boolean deleteAllRoutes(String iface);
	

	/**
	 * Attempts to reset all of the routes in the respecive files. This method is used in case the requested changes
	 * to the routes file fail and need to be reverted.
	 * 
	 * @param routes Map of all static routes indexed by interface.
	 * @return a boolean with the value false on error. 
	 */
	boolean rollback(Map<String, List<Route>> routes);
	
	
	/**
	 * Updates the routes according to the properties provided.
	 * 
	 * @param props The properties holding the routes to be set
	 * @return boolean indicating success or failure
	 */
	boolean setProperties(Properties props);
		
	
	/**
	 * Retrieves the static route with the ID specified in the given interface and route list.
	 * 
	 * @param id The route ID
	 * @param iface The interface
	 * @param isIpv6 Whether the IPv6 route list is used
	 * @return The route
	 */
	Route getRoute(int id, String iface, boolean isIpv6);

	
	/**
	 * Modifies a single static route from the specified interface and route list.
	 * 
	 * @param route The route to be modified
	 */
	boolean modifyRoute(Route route);
	
	
	/**
	 * Retrieve the list of public bridges available on the given domain.
	 */
	public List<String> loadPublicBridges(Domain srcDomain);

}
