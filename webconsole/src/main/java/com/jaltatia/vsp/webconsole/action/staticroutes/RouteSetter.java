/*
 * Manages static network routes on the public bridge interfaces of the DOM0 and CDOM domains. It
 * reads and rewrites the route-<iface> and route6-<iface> files under
 * /etc/sysconfig/network-scripts and issues live route add/del shell commands through the
 * inherited executeCommand. On the read side, bridge names come from grepping the ifcfg files,
 * each bridge's route file is read, and parsers turn IPv4 key=value records or IPv6
 * whitespace-separated lines into Route lists whose ids are list positions. The single-route
 * changes all run in the same order: validate, snapshot the file, run the live command, write the
 * full list back, and mirror to CDOM eth0 when the interface is avpublic. On failure they restore
 * the snapshot and restart networking; on success they notify listeners.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.action.Domain;
import com.jaltatia.vsp.webconsole.action.Setter;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class RouteSetter extends Setter implements RouteSetterIface {

	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
	 * produce only one.
	 */
	private static RouteSetter routeSetter;

	public static synchronized RouteSetter getInstance() {
		if (routeSetter == null) {
			routeSetter = new RouteSetter();
		}
		return routeSetter;
	}

	/**
	 * Cloning is refused so getInstance stays the only way to obtain the instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Map<String, List<Route>> loadRoutes() {
		return loadRoutes(Domain.DOM0);
	}

	/**
	 * The grep output may come from several ifcfg files at once; parsing keeps only the names that
	 * pass the filter below.
	 */
	@Override
	public List<String> loadPublicBridges(Domain domain) {
		CommandExecutorOutput readFile = readPublicBridgesCommand(domain);
		return parseToListOfPublicBridges(readFile.getOutput());
	}

	/**
	 * Null input yields an empty list. Each line must begin with the seven-character BRIDGE=
	 * prefix, because it is cut off by position without being checked; a shorter line makes
	 * substring throw. For example, "BRIDGE=avpublic" becomes "avpublic" and is kept, while any
	 * other bridge name is logged and dropped.
	 */
	public List<String> parseToListOfPublicBridges(String bundledBridges) {

		List<String> bridges = new ArrayList<String>();
		if (bundledBridges != null) {
			StringTokenizer retrievedBridges = new StringTokenizer(bundledBridges, "\n");
			while (retrievedBridges.hasMoreTokens()) {
				String bridge = retrievedBridges.nextToken().substring("BRIDGE=".length());
				if (logger.isInfoEnabled()) {
					logger.info("Found public bridge " + bridge + ".");
				}
				if (bridge.equals("avpublic")) {
					bridges.add(bridge);
				}
			}
		}
		return bridges;
	}

	/**
	 * Merges IPv4 and then IPv6 routes per bridge into one list. Both families number their ids
	 * from zero, so ids within a merged list can repeat.
	 */
	@Override
	public Map<String, List<Route>> loadRoutes(Domain domain) {

		if (logger.isInfoEnabled()) {
			logger.info("Retrieving configured interfaces and routes on " + domain.toString() + "...");
		}

		Map<String, List<Route>> routesOnIfaces = new HashMap<String, List<Route>>();
		List<String> ifaces = loadPublicBridges(domain);
		for (String iface : ifaces) {
			List<Route> allRoutes = new ArrayList<Route>();

			List<Route> ipv4Routes = loadRoutes(iface, domain);
			allRoutes.addAll(ipv4Routes);

			List<Route> ipv6Routes = loadRoutes(iface, domain, true);
			allRoutes.addAll(ipv6Routes);

			routesOnIfaces.put(iface, allRoutes);
		}
		return routesOnIfaces;
	}

	public Map<String, List<Route>> loadRoutes(Domain domain, boolean isIPv6) {

		if (logger.isInfoEnabled()) {
			String IP = isIPv6 ? " IPv6 " : " IP ";
			logger.info("Retrieving configured interfaces and" + IP + "routes on " + domain.toString() + "...");
		}

		Map<String, List<Route>> routesOnIfaces = new HashMap<String, List<Route>>();
		List<String> ifaces = loadPublicBridges(domain);
		for (String iface : ifaces) {
			routesOnIfaces.put(iface, loadRoutes(iface, domain, isIPv6));
		}
		return routesOnIfaces;
	}

	/**
	 * Route ids are list positions, so routeId indexes directly into the freshly loaded DOM0 list;
	 * an id outside the list makes get throw.
	 */
	@Override
	public Route getRoute(int routeId, String iface, boolean ipv6) {
		return loadRoutes(iface, Domain.DOM0, ipv6).get(routeId);
	}

	public List<Route> loadRoutes(String iface, Domain domain) {
		return loadRoutes(iface, domain, false);
	}

	/**
	 * A non-zero exit from cat, such as when the file is missing, is treated as having no routes
	 * and returns an empty list.
	 */
	public List<Route> loadRoutes(String iface, Domain domain, boolean ipv6) {
		CommandExecutorOutput readFile = readRouteFileCommand(iface, domain, ipv6);
		if (readFile.getExitValue() == 0) {
			if (ipv6) {
				return parseToListOfIPv6Routes(readFile.getOutput(), iface, domain);
			} else {
				return parseToListOfRoutes(readFile.getOutput(), iface, domain);
			}
		} else {
			return new ArrayList<Route>();
		}
	}

	/**
	 * Reads numbered triples ADDRESSn, NETMASKn and GATEWAYn starting at n = 0 and stops at the
	 * first n where any of the three is missing. For example, with complete triples for 0 and 1
	 * but no GATEWAY2, two routes come back and anything numbered 3 or higher is never read.
	 * Stored ids therefore have to stay contiguous.
	 */
	public List<Route> parseToListOfRoutes(String bundledRoutes, String iface, Domain domain) {

		List<Route> routes = new ArrayList<Route>();
		if (bundledRoutes != null) {
			Properties props = PropertyHelper.readPropFromString(bundledRoutes);
			String gateway = null;
			String netmask = null;
			String address = null;
			int id = 0;
			do {
				address = props.getProperty("ADDRESS" + id);
				netmask = props.getProperty("NETMASK" + id);
				gateway = props.getProperty("GATEWAY" + id);
				if ((gateway != null) && (netmask != null) && (address != null)) {
					Route route = new Route(address, netmask, gateway, iface, id, domain);
					routes.add(route);
					if (logger.isFineEnabled()) {
						logger.fine("Static route " + id + " found on " + iface + " on " + domain.toString() + " "
								+ route.getRouteData());
					}
					id++;
				}
			} while ((gateway != null) && (netmask != null) && (address != null));
		}
		return routes;
	}

	/**
	 * Each non-blank line is read as "prefix/length <word> gateway ...". For example, "fd00::/64
	 * via fd00::1" gives address "fd00::", netmask "64" and gateway "fd00::1", and the second
	 * token is skipped. A first token without '/' or a line with fewer than three tokens throws.
	 * Ids are assigned by counting non-blank lines.
	 */
	public List<Route> parseToListOfIPv6Routes(String bundledRoutes, String iface, Domain domain) {

		List<Route> routes = new ArrayList<Route>();
		if ((bundledRoutes != null) && (!"".equals(bundledRoutes))) {
			List<String> lines = readLines(bundledRoutes);
			int id = 0;
			boolean ipv6 = true;
			for (String line : lines) {
				if (!"".equals(line.trim())) {
					StringTokenizer routeInfo = new StringTokenizer(line.trim(), " ");
					String addressMask = routeInfo.nextToken();
					String address = addressMask.substring(0, addressMask.indexOf('/')).trim();
					String netmask = addressMask.substring(addressMask.indexOf('/') + 1, addressMask.length()).trim();
					routeInfo.nextToken();
					String gateway = routeInfo.nextToken().trim();
					Route route = new Route(address, netmask, gateway, iface, id, domain, ipv6);
					routes.add(route);
					if (logger.isFineEnabled()) {
						logger.fine("Static route " + id + " found on " + iface + " on " + domain.toString() + " "
								+ route.getRouteData());
					}
					id++;
				}
			}
		}
		return routes;
	}

	/**
	 * Returns one past the highest existing id, or 0 for a null or empty list. For example, ids 0,
	 * 2 and 1 give 3, and a single route with id 0 gives 1.
	 */
	public int getNextRouteId(List<Route> routesOnIface) {
		int routeId = 0;
		if (routesOnIface != null && routesOnIface.size() > 0) {
			for (Route route : routesOnIface) {
				if (route.getId().intValue() > routeId) {
					routeId = route.getId();
				}
			}
			routeId++;
		}
		return routeId;
	}

	private CommandExecutorOutput readRouteFileCommand(String iface, Domain domain, boolean ipv6) {
		String ROUTE_FILE = ipv6 ? "route6-" : "route-";
		String cmd = "cat /etc/sysconfig/network-scripts/" + ROUTE_FILE + iface;
		return executeCommand(cmd, domain);
	}

	private CommandExecutorOutput readPublicBridgesCommand(Domain domain) {
		String cmd = "cat /etc/sysconfig/network-scripts/ifcfg-* | grep BRIDGE=";
		return executeCommand(cmd, domain);
	}

	public CommandExecutorOutput addRouteCommand(Route route) {
		String cmd = (route.getDomain() == Domain.CDOM) ? "sudo " : "";
		if (route.isIpv6()) {
			cmd += "route -A inet6 add " + route.getAddress() + "/" + route.getNetmask();
		} else {
			cmd += "route add " + "-net " + route.getAddress() + " netmask " + route.getNetmask();
		}
		cmd += " gw " + route.getGateway() + " dev " + route.getIface();
		return executeCommand(cmd, route.getDomain());
	}

	/**
	 * Builds the same command shape as addRouteCommand with del in place of add, so the gateway
	 * and device must match the live route for it to succeed.
	 */
	public CommandExecutorOutput deleteRouteCommand(Route route) {
		String cmd = (route.getDomain() == Domain.CDOM) ? "sudo " : "";
		if (route.isIpv6()) {
			cmd += "route -A inet6 del " + route.getAddress() + "/" + route.getNetmask();
		} else {
			cmd += "route del " + "-net " + route.getAddress() + " netmask " + route.getNetmask();
		}
		cmd += " gw " + route.getGateway() + " dev " + route.getIface();
		return executeCommand(cmd, route.getDomain());
	}

	/**
	 * A temporary file is created even for a null or empty list, and in that case it is returned
	 * empty; writing an empty file is how deleteAllRoutes clears a route file. Any exception is
	 * logged and yields null.
	 */
	public File recordRoutesToFile(List<Route> routes, Domain domain) {
		File file = null;
		try {
			file = File.createTempFile("routes", domain.toString());
			if (routes != null && routes.size() > 0) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				try {
					for (int i = 0; i < routes.size(); i++) {
						writer.write(routes.get(i).getRouteRecord());
					}
				} finally {
					writer.close();
				}
			}
		} catch (Exception e) {
			logger.error("Error creating a temporary file for recording routes", e);
			file = null;
		}
		return file;
	}

	public boolean recordRoutes(List<Route> routes, String iface, boolean ipv6) {
		return recordRoutes(routes, iface, Domain.DOM0, ipv6);
	}

	public boolean recordRoutes(List<Route> routes, String iface, Domain domain, boolean ipv6) {
		String ROUTE_FILE = ipv6 ? "route6-" : "route-";
		String destinationFile = "/etc/sysconfig/network-scripts/" + ROUTE_FILE + iface;
		return recordRoutes(routes, domain, destinationFile);
	}

	/**
	 * Routes are staged in a local temporary file and then copied to the destination in the given
	 * domain by copyFile. The temporary file is deleted whether or not the copy succeeds, and only
	 * a zero copy exit counts as success.
	 */
	public boolean recordRoutes(List<Route> routes, Domain domain, String destinationFile) {

		boolean success = false;

		File file = recordRoutesToFile(routes, domain);
		if (file != null) {
			String sourceFile = file.getPath();
			if (copyFile(sourceFile, destinationFile, domain).getExitValue() == 0) {
				success = true;
			}
			file.delete();
		} else {
			logger.error("Temporary file with static routes has NOT been created");
		}
		return success;
	}

	/**
	 * Writes DOM0 route files one interface at a time, in map order, and stops at the first
	 * failure. Interfaces after that one keep their old files.
	 */
	public boolean recordRoutes(Map<String, List<Route>> routesToRecord, boolean ipv6) {
		boolean success = true;

		Iterator<String> ifacekeyIterator = routesToRecord.keySet().iterator();
		while (ifacekeyIterator.hasNext()) {
			String iface = ifacekeyIterator.next();
			success = recordRoutes(routesToRecord.get(iface), iface, ipv6);
			if (!success) {
				break;
			}
		}
		return success;
	}

	/**
	 * Reloads the interface's current file contents rather than using any cached list, then gives
	 * the new route the next free id. This changes the caller's Route object.
	 */
	public List<Route> addRouteToList(Route route) {
		String iface = route.getIface();
		boolean ipv6 = route.isIpv6();
		Domain domain = route.getDomain();
		
		List<Route> routes = loadRoutes(iface, domain, ipv6);
		int routeId = getNextRouteId(routes);
		route.setId(routeId);
		routes.add(route);
		return routes;
	}

	/**
	 * The starting map covers only the public bridges. A route aimed at any other interface causes
	 * that interface's file to be loaded separately and added to the map, so ids continue after
	 * its existing routes.
	 */
	public Map<String, List<Route>> addRoutesToList(List<Route> routesToAdd, Domain domain, boolean ipv6) {
		Map<String, List<Route>> routes = loadRoutes(domain, ipv6);
		for (Route route : routesToAdd) {
			String iface = route.getIface();
			if (routes.containsKey(iface)) {
				int routeId = getNextRouteId(routes.get(iface));
				route.setId(routeId);
				routes.get(iface).add(route);
			} else {
				List<Route> existingRoutes = loadRoutes(iface, domain, ipv6);
				int routeId = getNextRouteId(existingRoutes);
				route.setId(routeId);
				existingRoutes.add(route);
				routes.put(iface, existingRoutes);
			}
		}
		return routes;
	}

	/**
	 * Removes every stored route that Route.equals matches, then renumbers the remaining routes
	 * 0..n-1. Without the renumbering, the gap left by the removed id would stop
	 * parseToListOfRoutes at the next reload and hide the later routes. For example, removing id 1
	 * from ids 0, 1 and 2 leaves ids 0 and 1.
	 */
	public List<Route> deleteRouteFromList(Route route) {
		String iface = route.getIface();
		List<Route> routes = loadRoutes(iface, route.getDomain(), route.isIpv6());
		Iterator<Route> it = routes.iterator();
		while (it.hasNext()) {
			Route routeFromList = it.next();
			if (route.equals(routeFromList)) {
				it.remove();
			}
		}
		for (int i = 0; i < routes.size(); i++) {
			routes.get(i).setId(i);
		}
		return routes;
	}

	/**
	 * Builds the pre-change snapshot from Route.clone results in a new list, so later setId calls
	 * on the freshly loaded list do not renumber the snapshot entries.
	 */
	public List<Route> copyRoutes(String iface, Domain domain, boolean isIpv6) {
		List<Route> original = loadRoutes(iface, domain, isIpv6);
		List<Route> copy = new ArrayList<Route>();
		for (int i = 0; i < original.size(); i++) {
			copy.add(original.get(i).clone());
		}
		return copy;
	}

	/**
	 * A true input is replaced by the result of notifyListeners. A false input, or a failed
	 * notification, is logged and raises the A_STATIC_ROUTE_FAILURE event.
	 */
	public boolean notifyOrAlarm(boolean success) {
		if (success) {
			success = notifyListeners();
		}
		if (!success) {
			logger.error("Failed to rollback static routes!");
			logger.error(new EventMsg(MsgCodes.A_STATIC_ROUTE_FAILURE));
		}
		return success;
	}

	/**
	 * Restores each interface's DOM0 file and stops at the first failure; the DOM0 network restart
	 * runs only when every file was written. The reload result is discarded.
	 */
	public boolean rollback(Map<String, List<Route>> backupRoutes, boolean ipv6) {
		// restore previous routes
		boolean success = true;
		Iterator<String> ifacekeyIterator = backupRoutes.keySet().iterator();
		while (ifacekeyIterator.hasNext()) {
			String iface = ifacekeyIterator.next();
			success = recordRoutes(backupRoutes.get(iface), iface, ipv6);
			if (!success) {
				break;
			}
		}
		// restart network service
		if (success) {
			success = serviceNetworkRestartCommand(Domain.DOM0).getExitValue() == 0;
		}
		loadRoutes();
		return notifyOrAlarm(success);
	}

	/**
	 * Restarts networking in the given domain only after the file was rewritten; a non-zero
	 * restart exit also counts as failure.
	 */
	public boolean rollback(List<Route> initialRoutes, String iface, Domain domain, boolean ipv6) {
		// restore previous routes
		boolean success = recordRoutes(initialRoutes, iface, domain, ipv6);
		// restart network service
		if (success && (serviceNetworkRestartCommand(domain).getExitValue() != 0)) {
			success = false;
		}
		loadRoutes();
		return notifyOrAlarm(success);
	}

	/**
	 * Add Route
	 */
	@Override
	public boolean addRoute(Route route) {
		// Validation runs before any change, so an invalid route leaves both files and live routes
		// untouched. After that, the live command runs first and the file is written only if it
		// succeeded. A failure at any later step restores the snapshot file and restarts
		// networking to bring live state back to it.
		if (!RouteValidator.validate(Collections.singletonList(route))) {
			logger.error("Failed to add route " + route.getRouteData());
			return false;
		}
		String iface = route.getIface();
		Domain domain = route.getDomain();
		boolean isIpv6 = route.isIpv6();

		List<Route> initialRoutes = copyRoutes(iface, domain, isIpv6);
		boolean success = addRouteCommand(route).getExitValue() == 0;

		if (success) {
			List<Route> routesToRecord = addRouteToList(route);
			success = recordRoutes(routesToRecord, iface, domain, isIpv6);
		}

		if (success && "avpublic".equalsIgnoreCase(iface)) {
			success = recordRoutesOnCDom(isIpv6);
		}

		if (!success) {
			logger.error("Failed to add route " + route.getRouteData());
			rollback(initialRoutes, iface, domain, isIpv6);
		} else {
			success = notifyListeners();
		}
		loadRoutes(domain, isIpv6);
		return success;
	}

	/**
	 * Modifies existing route
	 */
	@Override
	public boolean modifyRoute(Route newRoute) {
		// newRoute's id is used as a list index into the current file contents, so it must lie
		// within 0..size-1 or set throws. Every old live route is deleted and every new route
		// added, because a single live route cannot be changed in place.
		if (!RouteValidator.validate(Collections.singletonList(newRoute))) {
			logger.error("Failed to modify route " + newRoute.getId() + " to " + newRoute.getRouteData());
			return false;
		}
		String iface = newRoute.getIface();
		Domain domain = newRoute.getDomain();
		boolean isIpv6 = newRoute.isIpv6();

		List<Route> initialRoutes = copyRoutes(iface, domain, isIpv6);
		List<Route> routesToRecord = loadRoutes(iface, domain, isIpv6);
		routesToRecord.set(newRoute.getId(), newRoute);
		// delete all routes
		boolean success = true;
		for (Route route : initialRoutes) {
			if (deleteRouteCommand(route).getExitValue() != 0) {
				logger.error("Error while deleting route " + route.getRouteData());
				success = false;
				break;
			}
		}
		// add all routes
		if (success) {
			for (Route route : routesToRecord) {
				if (addRouteCommand(route).getExitValue() != 0) {
					logger.error("Error while adding route " + route.getRouteData());
					success = false;
					break;
				}
			}
		}
		if (success) {
			success = recordRoutes(routesToRecord, iface, domain, isIpv6);
		}

		if (success && "avpublic".equalsIgnoreCase(iface)) {
			success = recordRoutesOnCDom(isIpv6);
		}

		if (!success) {
			logger.error("Failed to modify route " + newRoute.getId() + " to " + newRoute.getRouteData());
			rollback(initialRoutes, iface, domain, isIpv6);
		} else {
			success = notifyListeners();
		}
		loadRoutes(domain, isIpv6);
		return success;
	}

	/**
	 * Looks the route up only among IPv4 routes, since the two-argument loadRoutes reads
	 * route-<iface>.
	 */
	public boolean deleteRoute(int routeId, String iface, Domain domain) {
		Route route = loadRoutes(iface, domain).get(routeId);
		return deleteRoute(route);
	}

	/**
	 * Delete Route
	 */
	@Override
	public boolean deleteRoute(Route route) {
		// The live route is deleted before the file is rewritten. deleteRouteFromList then
		// renumbers the remaining ids so the file stays readable.
		if (!RouteValidator.validate(Collections.singletonList(route))) {
			logger.error("Failed to delete route " + route.getRouteData());
			return false;
		}
		String iface = route.getIface();
		Domain domain = route.getDomain();
		boolean isIpv6 = route.isIpv6();

		List<Route> initialRoutes = copyRoutes(iface, domain, isIpv6);
		boolean success = deleteRouteCommand(route).getExitValue() == 0;

		if (success) {
			List<Route> allRoutes = deleteRouteFromList(route);
			success = recordRoutes(allRoutes, iface, domain, isIpv6);
		}

		if (success && "avpublic".equalsIgnoreCase(iface)) {
			success = recordRoutesOnCDom(isIpv6);
		}

		if (!success) {
			logger.error("Failed to delete route " + route.getRouteData());
			rollback(initialRoutes, iface, domain, isIpv6);
		} else {
			success = notifyListeners();
		}
		loadRoutes(domain, isIpv6);
		return success;
	}

	/**
	 * The file is overwritten with an empty list even though the loop removed live routes one at a
	 * time. If any step fails, the full pre-delete list is written back.
	 */
	public boolean deleteAllRoutes(String iface, Domain domain, boolean isIpv6) {

		List<Route> routesToDelete = loadRoutes(iface, domain, isIpv6);
		List<Route> deletedRoutes = new ArrayList<Route>();
		boolean success = true;
		for (Route route : routesToDelete) {
			if (deleteRouteCommand(route).getExitValue() != 0) {
				logger.error("Error while deleteing route " + route.getRouteData());
				success = false;
				break;
			}
		}

		if (success) {
			success = recordRoutes(deletedRoutes, iface, domain, isIpv6);
		}

		if (success && "avpublic".equalsIgnoreCase(iface)) {
			success = recordRoutesOnCDom(isIpv6);
		}

		if (!success) {
			logger.error("Failed deleting all routes on " + iface + " of " + domain.toString());
			rollback(routesToDelete, iface, domain, isIpv6);
		} else {
			success = notifyListeners();
		}
		loadRoutes(iface, domain, isIpv6);
		return success;
	}

	/**
	 * IPv6 routes are cleared only after the IPv4 pass succeeds, so an IPv4 failure leaves the
	 * IPv6 routes in place.
	 */
	@Override
	public boolean deleteAllRoutes(String iface) {
		boolean success = false;
		if (deleteAllRoutes(iface, Domain.DOM0, false)) {
			if (deleteAllRoutes(iface, Domain.DOM0, true)) {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Routes are added live one by one. Persisting goes through addRoutesToList on DOM0, which
	 * rewrites the file of every public bridge plus each interface named by a route, not only
	 * iface. Ids on the routes in routesToAdd are set as a side effect.
	 */
	public boolean addRoutes(List<Route> routesToAdd, String iface, Domain domain, boolean isIpv6) {

		List<Route> initialRoutes = copyRoutes(iface, domain, isIpv6);
		boolean success = true;
		for (Route route : routesToAdd) {
			if (addRouteCommand(route).getExitValue() != 0) {
				logger.error("Error while adding route " + route.getRouteData());
				success = false;
				break;
			}
		}

		if (success) {
			Map<String, List<Route>> routesToRecord = addRoutesToList(routesToAdd, Domain.DOM0, isIpv6);
			success = recordRoutes(routesToRecord, isIpv6);
		}

		if (success && "avpublic".equalsIgnoreCase(iface)) {
			success = recordRoutesOnCDom(isIpv6);
		}

		if (!success) {
			logger.error("Failed adding a set of routes on " + iface + " of " + domain.toString());
			rollback(initialRoutes, iface, domain, isIpv6);
		} else {
			success = notifyListeners();
		}
		loadRoutes();
		return success;
	}

	/**
	 * An empty map returns true without running any command or reload. Otherwise interfaces are
	 * handled in map order, and the loop stops at the first interface that fails.
	 */
	public boolean addRoutes(Map<String, List<Route>> routesToAdd, boolean isIpv6) {
		boolean success = true;
		if (routesToAdd.size() > 0) {
			for (String device : routesToAdd.keySet()) {
				success = addRoutes(routesToAdd.get(device), device, Domain.DOM0, isIpv6);
				if (!success) {
					break;
				}
			}
			loadRoutes();
			return success;
		} else {
			return success;
		}
	}

	/**
	 * A null result from either reader rejects the whole set. Every IPv4 and IPv6 list is
	 * validated before anything is applied, so one bad route blocks all of them. IPv6 routes are
	 * added only if the IPv4 pass succeeded.
	 */
	public boolean addRoutes(Properties props) {

		Map<String, List<Route>> routesToAdd = RoutesPropertiesProcessor.readProperties(props);
		if (routesToAdd == null) {
			return false;
		}

		Map<String, List<Route>> ipv6RoutesToAdd = RoutesPropertiesProcessor.readIpv6Properties(props);
		if (ipv6RoutesToAdd == null) {
			return false;
		}

		if ((routesToAdd != null) && (routesToAdd.size() > 0)) {
			for (String key : routesToAdd.keySet()) {
				if (!RouteValidator.validate(routesToAdd.get(key))) {
					return false;
				}
			}
		}

		if ((ipv6RoutesToAdd != null) && (ipv6RoutesToAdd.size() > 0)) {
			for (String key : ipv6RoutesToAdd.keySet()) {
				if (!RouteValidator.validate(ipv6RoutesToAdd.get(key))) {
					return false;
				}
			}
		}

		if (addRoutes(routesToAdd, false) && addRoutes(ipv6RoutesToAdd, true)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects the current DOM0 routes, the bridge list and the DOM0 address for the processor.
	 * The IPv6 pass runs only when the IPv4 pass returns true.
	 */
	@Override
	public boolean setProperties(Properties props) {
		Map<String, List<Route>> routesToRecord = loadRoutes(Domain.DOM0);
		List<String> ifaces = loadPublicBridges(Domain.DOM0);
		String dom0IPaddress = TemplateConfig.getDom0Address();
		return (RoutesPropertiesProcessor.setProperties(props, routesToRecord, ifaces, dom0IPaddress)
				&& RoutesPropertiesProcessor.setIpv6Properties(props, routesToRecord, ifaces));
	}

	/**
	 * CDOM eth0 routes are backed up before being regenerated and are written back if regeneration
	 * fails. The CDOM network is restarted in both cases, and a failed restart turns the result
	 * false even when the files were written.
	 */
	public boolean recordRoutesOnCDom(boolean isIpv6) {
		List<Route> backupRoutes = loadRoutes("eth0", Domain.CDOM, isIpv6);
		boolean success = createRouteFilesOnCDom(TemplateConfig.getDom0Address(), isIpv6);
		if (!success) {
			logger.error("Failed to copy static routes to CDom.");
			recordRoutes(backupRoutes, "eth0", Domain.CDOM, isIpv6);
		}
		CommandExecutorOutput output = serviceNetworkRestartCommand(Domain.CDOM);
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while restarting network service on CDom.");
			success = false;
		}
		return success;
	}

	/**
	 * For IPv4, the fixed services route takes id 0 with the DOM0 address as its gateway, and the
	 * DOM0 avpublic routes are shifted up by one. For example, ids 0 and 1 become 1 and 2, which
	 * keeps the ADDRESSn keys contiguous. IPv6 adds no services route and keeps ids unchanged. All
	 * copied routes are retargeted to CDOM eth0.
	 */
	public boolean createRouteFilesOnCDom(String dom0IpAddress, boolean isIpv6) {
		List<Route> routesToRecord = new ArrayList<Route>();

		List<Route> routesOnDom0PublicBridge = loadRoutes(
				"avpublic", Domain.DOM0, isIpv6);

		Route servicesRoute = new Route("203.0.113.4", "255.255.255.252", dom0IpAddress,
				"eth0", 0, Domain.CDOM);

		if (!isIpv6) {
			routesToRecord.add(servicesRoute);
		}

		for (Route route : routesOnDom0PublicBridge) {
			if (isIpv6) {
				route.setId(route.getId());
			} else {
				route.setId(route.getId() + 1);
			}
			route.setDomain(Domain.CDOM);
			route.setIface("eth0");
			routesToRecord.add(route);
		}

		return recordRoutes(routesToRecord,
				"eth0", Domain.CDOM, isIpv6);
	}

	public boolean createRouteFilesOnCDom(String dom0IpAddress) {
		return createRouteFilesOnCDom(dom0IpAddress, false);
	}

	/**
	 * Roll back to previous set of routes
	 * 
	 * @param backupRoutes
	 *            routes to restore, keyed by interface
	 * @return if operation succeeded
	 */
	@Override
	public boolean rollback(Map<String, List<Route>> backupRoutes) {

		// Splits the backup by address family for each interface. An interface with routes of only
		// one family does not appear in the other map, so its file for that other family is not
		// rewritten. The IPv6 restore runs only if the IPv4 restore succeeded.
		Map<String, List<Route>> ipv4Routes = new HashMap<String, List<Route>>();
		Map<String, List<Route>> ipv6Routes = new HashMap<String, List<Route>>();

		for (String iface : backupRoutes.keySet()) {
			List<Route> currentIfaceRoutes = backupRoutes.get(iface);
			for (Route route : currentIfaceRoutes) {
				if (route.isIpv6()) {
					if (ipv6Routes.containsKey(iface)) {
						ipv6Routes.get(iface).add(route);
					} else {
						List<Route> routeList = new ArrayList<Route>();
						routeList.add(route);
						ipv6Routes.put(iface, routeList);
					}
				} else {
					if (ipv4Routes.containsKey(iface)) {
						ipv4Routes.get(iface).add(route);
					} else {
						List<Route> routeList = new ArrayList<Route>();
						routeList.add(route);
						ipv4Routes.put(iface, routeList);
					}
				}
			}
		}

		return rollback(ipv4Routes, false) && rollback(ipv6Routes, true);
	}
}
