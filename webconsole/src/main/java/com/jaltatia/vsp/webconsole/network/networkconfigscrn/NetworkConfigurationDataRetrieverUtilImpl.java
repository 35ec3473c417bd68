package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BondOpts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads network settings by running shell commands on Domain-0 through the Dom0 executor's SSH
 * call and on the cdom through the DomU executor, then parsing their text output. Result caching
 * stays off until useCommandResultCache(true).
 */
public class NetworkConfigurationDataRetrieverUtilImpl implements NetworkConfigurationDataRetrieverUtil {
	
	public static final String BRTEST_ALL_DATA = "/opt/jaltatia/vsp/template/scripts/brtest.sh -a";
	public static final String BRTEST_PATH = "/opt/jaltatia/vsp/template/scripts/brtest.sh";
	public static final String LIST_OF_BRIDGES = "/opt/jaltatia/vsp/template/scripts/brtest.sh -l";
	public static final String DEFAULT_GATEWAY = "/opt/jaltatia/vsp/template/scripts/brtest.sh -g"; 
	public static final String IPv6_DEFAULT_GATEWAY = "/opt/jaltatia/vsp/template/scripts/brtest.sh -g6";
	public static final String DNS = "grep nameserver /etc/resolv.conf | cut -d ' ' -f 2";
	public static final String SEARCH_LIST = "grep search /etc/resolv.conf | sed -e 's/search //'";
	public static final String LIST_OF_ALL_INTERFACES_ON_DOM0 = "/opt/jaltatia/vsp/template/scripts/brtest.sh -if";
	public static final String IF_INFO_COMMAND = "/opt/jaltatia/vsp/template/scripts/brtest.sh -I";
	public static final String IF_INFO_COMMAND_ON_CDOM = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -I";
	/**
	 * Column indexes into the '|'-separated rows of brtest.sh -I. Index 0 holds the interface name
	 * that findLineFor matches on.
	 */
	public static final int IF_INFO_IP_COLUMN = 1;
	public static final int IF_INFO_NETMASK_COLUMN = 2;
	public static final int IF_INFO_GATEWAY_COLUMN = 3;
	public static final int IF_INFO_IPv6_COLUMN = 4;
	public static final String BRIDGE_INFO_COMMAND = "/opt/jaltatia/vsp/template/scripts/brtest.sh -B"; 
	/**
	 * Column indexes into the '|'-separated rows of brtest.sh -B. Index 0 holds the bridge name,
	 * and the domain and vif columns hold space-separated lists.
	 */
	public static final int BRIDGE_INFO_DOMAINS_COLUMN = 1;
	public static final int BRIDGE_INFO_PHYSIF_COLUMN = 2;
	public static final int BRIDGE_INFO_VIFIF_COLUMN = 3;

	/**
	 * Commands that end in a space expect a single argument appended after them; callers pass it
	 * through shellArg.
	 */
	public static final String IP_ADDR_OF_INTERFACE_ON_CDOM = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -i ";
	public static final String IPv6_ADDR_OF_INTERFACE_ON_CDOM = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -i6 ";
	public static final String IPv6_ADDR_OF_INTERFACE_ON_CDOM_FROM_FILE = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -f6 ";
	public static final String IPv6_ADDR_OF_INTERFACE_ON_DOM0_FROM_FILE = "/opt/jaltatia/vsp/template/scripts/brtest.sh -f6 ";
	public static final String IPv6_ADDR_OF_INTERFACE_ON_DOM0 = "/opt/jaltatia/vsp/template/scripts/brtest.sh -i6 ";
	
	
	public static final String NETMASK_FOR_INTERFACE_ON_CDOM = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -k ";
	public static final String GATEWAY_FOR_INTERFACE_ON_CDOM = "/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -g ";
	/**
	 * sed drops the two header lines and the last line of virsh list. Both commands must select
	 * the same rows so that names and ids stay paired by position in getDomainVsDomainIdMapping.
	 */
	public static final String DOMAIN_LIST = "virsh list  | sed -e '1,2d' -e '$d' | grep -v 'Name' | awk '{print $2}'";
	public static final String DOMAIN_ID_LIST = "virsh list | sed -e '1,2d' -e '$d' | grep -v 'Name' | awk '{print $1}'";
	
	public static final String JALTATIA_TEMPLATE_SCRIPTS_DIR = "/opt/jaltatia/vsp/template/scripts/";
	/**
	 * Ends in a space so each mode and action suffix below can be appended directly.
	 */
	public static final String BOND_UTILS = JALTATIA_TEMPLATE_SCRIPTS_DIR + "bond_utils ";
	public static final String ADD_BOND_CMD = BOND_UTILS + "-m bond -a add";
	public static final String LIST_BOND_CMD = BOND_UTILS + "-m bond -a list";
	public static final String LIST_BOND_SLAVES_CMD = BOND_UTILS + "-m bond -a list_slaves -i ";
	public static final String REMOVE_BOND_CMD = BOND_UTILS + "-m bond -a delete";
	public static final String UPDATE_BOND_CMD = BOND_UTILS + "-m bond -a update";
	public static final String NETWORK_SCRIPT_DIR = "/etc/sysconfig/network-scripts/";
	public static final String NETWORK_SCRIPT_PREFIX = "ifcfg-";
	public static final String LIST_ALL_PHYSICAL_INTEFACES_ON_DOM0 = BOND_UTILS + "-m iface -a list";
	public static final String CAT_INF = BOND_UTILS + "-m iface -a cat -i ";
	public static final String ENSLAVE_INF = BOND_UTILS + "-m bridge -a enslave ";
	public static final String UNENSLAVE_INF = BOND_UTILS + "-m bridge -a unenslave ";
	public static final String LIST_VLANED_PIF = BOND_UTILS + "-m iface -a list_vlaned_pif";
	public static final String LIST_VLANS = BOND_UTILS + "-m iface -a list_vlans -i ";
	public static final String LIST_ALL_VLANS = BOND_UTILS + "-m iface -a list_all_vlans";
	public static final String HOSTNAME="hostname";
	
	
	private Dom0CommandExecutor dom0CommandExecutor;
	private DomUCommandExecutor domUCommandExecutor;

	private CommandResultCacher commandResultCacher = null;

	private static Logger log = LoggerHelper.getLogger(NetworkConfigurationDataRetrieverUtilImpl.class);

	/**
	 * 
	 * NetworkConfigurationDataRetrieverUtilImpl constructor taking the command executors to use
	 * 
	 */
	public NetworkConfigurationDataRetrieverUtilImpl(Dom0CommandExecutor dom0CommandExecutor,
			DomUCommandExecutor domUCommandExecutor) {
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.domUCommandExecutor = domUCommandExecutor;
	}

	/**
	 * 
	 * NetworkConfigurationDataRetrieverUtilImpl default constructor - creates default instances of the command
	 * executors
	 * 
	 */
	public NetworkConfigurationDataRetrieverUtilImpl() {
		this(Dom0CommandExecutorFactory.createDom0CommandExecutor(), DomUCommandExecutorFactory
				.createDomUCommandExecutor());
	}

	// --------------------------------------------------------------------------
	private String runCommandOnDom0CommandExecutor(String command) {

		// Fails on missing or empty output, except for DNS, where empty output means no nameserver
		// is configured.
		CommandExecutorOutput out = runCachableDomSshCommand(command); 
		if (out == null) {
			throw new RuntimeException("output from command '" + command + "' is null");
		}
		
		String output = out.getOutput();
		if (output == null || output.length() == 0) {
			// empty output is only tolerated for the DNS command
			if (! command.equals(NetworkConfigurationDataRetrieverUtilImpl.DNS)) {
				throw new RuntimeException("output from command '" + command + "' is null or of 0 length");
			}
			else {
				log.info("error getting DNS information, assuming not configured");
			}
		}
		return output.trim();
	}

	private CommandExecutorOutput runCachableDomSshCommand(String command) {

		CommandExecutorOutput out = null;
		
		// With a cacher set, commands are routed through it; otherwise every call goes over SSH.
		if (commandResultCacher != null) {
			out = commandResultCacher.run(dom0CommandExecutor, command);
		}
		else {
			out = dom0CommandExecutor.runSshCommand(command);
		}

		return out;
	}

	// --------------------------------------------------------------------------
	private static String shellArg(String value) {
		// Quotes a value for the remote shell. A null value becomes the text "null" through
		// String.valueOf.
		String s = String.valueOf(value);
		// Values made only of the listed characters pass unchanged, for example eth0.100 or br0.
		// An empty string is also returned unchanged.
		if (s.length() == 0 || s.matches("[A-Za-z0-9._:@%+=/-]+")) {
			return s;
		}
		// Anything else is wrapped in single quotes, and each embedded quote is closed, escaped
		// and reopened: it's becomes 'it'\''s'. A space or ';' in the value therefore reaches the
		// script inside a single argument.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// --------------------------------------------------------------------------
	private String[] runCommandOnDom0CommandExecutor(String command, String delim) {
		String output = runCommandOnDom0CommandExecutor(command);
		// delim is a regular expression, as String.split requires.
		return output.split(delim);
	}

	// --------------------------------------------------------------------------
	private String runCommandOnDomUCommandExecutor(String command) {

		CommandExecutorOutput out = null;
		// Follows the same rules as the Dom0 runner, except that empty output is never tolerated.
		if (commandResultCacher != null) {
			out = commandResultCacher.run(domUCommandExecutor, command);
		}
		else {
			out = domUCommandExecutor.runCommand(command);
		}
		
		if (out == null) {
			throw new RuntimeException("output from command '" + command + "' is null");
		}
		String output = out.getOutput();
		if (output == null || output.length() == 0) {
			throw new RuntimeException("output from command '" + command + "' is null or of 0 length");
		}
		return output.trim();
	}

	// --------------------------------------------------------------------------
	/**
	 * <p>
	 * Calls /opt/jaltatia/vsp/template/scripts/brtest.sh -a to load all data in brtest.sh in to the cache at once. This
	 * helps to minimize the amount of individual SSH commands
	 * </p>
	 */
	public void getBrtestData() {
		// commandResultCacher is used here without a null check, so this may only run after a
		// cacher exists; useCommandResultCache(true) creates it just before calling this.
		String[] brtestDataSplit2;
		String brtestData = runCommandOnDom0CommandExecutor(BRTEST_ALL_DATA);
		String[] brtestDataParser = brtestData.split("\\^\n");
		CommandExecutorOutput out = null;
		for (String row : brtestDataParser) {
			// Each record is cached under the exact command text a single-option call would use,
			// BRTEST_PATH + " " + option, so the "-g" record answers DEFAULT_GATEWAY without SSH.
			// This only holds while those constants are spelled as BRTEST_PATH, one space, then
			// the option.
			brtestDataSplit2 = row.split("=");

			// A value is cached with a trailing newline so it looks like raw command output. A
			// record with no '=' or with more than one is cached as a bare newline.
			if (brtestDataSplit2.length == 2) {
				// Loads brtest information from brtest.sh -a to cache
				out = commandResultCacher.run(brtestDataSplit2[1] + "\n", BRTEST_PATH + " " + brtestDataSplit2[0]);
			}
			else {
				out = commandResultCacher.run("\n", BRTEST_PATH + " " + brtestDataSplit2[0]); // Loads brtest information
				// from brtest.sh -a to cache
			}
		}
	}

	// --------------------------------------------------------------------------

	@Override
	public String getDefaultGateway() {
		String defaultGateway = runCommandOnDom0CommandExecutor(DEFAULT_GATEWAY);
		log.info("default gateway is " + defaultGateway);
		return defaultGateway;
	}

	// --------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtil#getIpv6DefaultGateway()
	 */
	@Override
	public String getIpv6DefaultGateway() {
		String defaultGateway = runCommandOnDom0CommandExecutor(IPv6_DEFAULT_GATEWAY);
		log.info("IPV6 default gateway is " + defaultGateway);
		return defaultGateway;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes the command and returns an array String with the output split by '\n' determined from the "nameserver"
	 * field of the /etc/resolv.conf file on Domain-0. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @return Returns an array of strings representing the DNS servers that are currently configured, or null if
	 *         they could not be read
	 */
	@Override
	public String[] getDNS() {

		String[] dnsList = null;
		try {
			// Any failure here is swallowed and reported as null, which callers read as DNS not
			// configured.
			dnsList = runCommandOnDom0CommandExecutor(DNS, "\n");
		}
		catch (Exception e) {
			if (log.isInfoEnabled()) {
				log.info("error getting DNS information, assuming not configured: ", e);
			}
		}

		if (dnsList != null && dnsList.length > 0) {
			for (String dns : dnsList) {
				log.info("dns is : " + dns);
			}
		}
		return dnsList;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes the command and returns an array String with the output split by ' ' determined from the "search"
	 * field of the /etc/resolv.conf file on Domain-0. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @return Returns an array of strings representing the search domains that are currently configured, or null if
	 *         the command produced no output
	 */
	@Override
	public String[] getSearchList() {

		String[] searchList = null;
		try {
			// Only failures raised by the runners, whose messages start with "output from
			// command", are swallowed and give null. Any other runtime exception propagates.
			searchList = runCommandOnDom0CommandExecutor(SEARCH_LIST, " ");
		}
		catch (RuntimeException e) {
			if (!e.getMessage().startsWith("output from command")) {
				throw e;
			}
		}

		return searchList;
	}
	
	
	@Override
	public String getHostnameOnCdom(){
		return runCommandOnDomUCommandExecutor(HOSTNAME);
	}


	@Override
	public String getHostnameOnDom0() {
		return runCommandOnDom0CommandExecutor(HOSTNAME);
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes brtest.sh -I and returns the IP address for the specified interface on Domain-0.
	 * <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g.br0
	 * 
	 * @return Returns the IP address for the specified interface, or an empty string if not found
	 */
	@Override
	public String getIpAddrOfIntfOnDom0(String inf) {
		// The three Dom0 per-interface getters all read the same brtest.sh -I output, so with
		// caching on they share one command.
		String out = runCommandOnDom0CommandExecutor(IF_INFO_COMMAND);
		String ifLine = findLineFor(inf + " |", out);
		String ip = getColumn(ifLine, IF_INFO_IP_COLUMN);
		log.info("getIpAddrOfIntfOnDom0 " + inf + " returning " + ip);
		return ip;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes brtest.sh -I and returns the Netmask for the specified interface on Domain-0. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. br0
	 * 
	 * @return Returns the Netmask for the specified interface, or an empty string if not found
	 */
	@Override
	public String getNetmaskForIntfOnDom0(String inf) {
		String out = runCommandOnDom0CommandExecutor(IF_INFO_COMMAND);
		String ifLine = findLineFor(inf + " |", out);
		String netmask = getColumn(ifLine, IF_INFO_NETMASK_COLUMN);
		log.info("getNetmaskForIntfOnDom0 " + inf + " returning " + netmask);
		return netmask;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes brtest.sh -I and returns the Gateway for the specified interface on Domain-0. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. br0
	 * 
	 * @return Returns the Gateway for the specified interface, or an empty string if not found
	 */
	@Override
	public String getGatewayForIntfOnDom0(String inf) {
		String out = runCommandOnDom0CommandExecutor(IF_INFO_COMMAND);
		String ifLine = findLineFor(inf + " |", out);
		String gateway = getColumn(ifLine, IF_INFO_GATEWAY_COLUMN);
		log.info("getGatewayForIntfOnDom0 " + inf + " returning " + gateway);
		return gateway;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes retrieveCdomNetworkInfo.sh -i and returns the IP address for the specified interface on the cdom.
	 * <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. br0
	 * 
	 * @return Returns the IP address for the specified interface on the cdom
	 */
	@Override
	public String getIpAddrOfIntfOnCdom(String inf) {
		return runCommandOnDomUCommandExecutor("/opt/jaltatia/vsp/bin/network/retrieveCdomNetworkInfo.sh -i "
				+ shellArg(inf));
	}
	
	/**
	 * <br>
	 * Returns the IPv6 address for the specified interface on the cdom.
	 * <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. eth1
	 * 
	 * @return Returns the IPv6 address for the specified interface on the cdom
	 */
	@Override
	public String getIpv6AddrOfIntfOnCdom(String inf) {
		return getIpv6AddrOfIntf(inf, "cdom");
		
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes retrieveCdomNetworkInfo.sh -k and returns the Netmask for the specified interface on the cdom. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. br0
	 * 
	 * @return Returns the Netmask for the specified interface on the cdom
	 */
	@Override
	public String getNetmaskForIntfOnCdom(String inf) {
		return runCommandOnDomUCommandExecutor(NETMASK_FOR_INTERFACE_ON_CDOM + shellArg(inf));
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Executes retrieveCdomNetworkInfo.sh -g and returns the Gateway for the specified interface on the cdom. <DL>
	 * <DT><B>Note:</B>
	 * <DD>This method uses caching of shell command output, by default caching is off
	 * </DL>
	 * 
	 * @param inf - Network Interface Name: e.g. br0
	 * 
	 * @return Returns the Gateway for the specified interface on the cdom
	 */
	@Override
	public String getGatewayForIntfOnCdom(String inf) {
		return runCommandOnDomUCommandExecutor(GATEWAY_FOR_INTERFACE_ON_CDOM + shellArg(inf));
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Gets the list of all interfaces on Dom0, including any bridges not already listed, and returns in an array of
	 * strings
	 * 
	 * @return Returns a list of strings representing all interfaces on Dom0
	 */
	@Override
	public String[] getListOfAllInterfacesOnDom0() {
		// Interfaces come from brtest.sh -if, one per line. Bridges from brtest.sh -l that are
		// missing from that list are appended at the end, in bridge-list order.
		CommandExecutorOutput out = runCachableDomSshCommand(LIST_OF_ALL_INTERFACES_ON_DOM0);

		if (out == null) {
			throw new RuntimeException("output from command '" + LIST_OF_ALL_INTERFACES_ON_DOM0 + "' is null");
		}

		String output = out.getOutput();
		if (output == null || output.length() == 0) {
			throw new RuntimeException("output from command '" + LIST_OF_ALL_INTERFACES_ON_DOM0
					+ "' is null or of 0 length");
		}
		String[] interfaces = output.split("\n");

		if (interfaces == null) {
			throw new RuntimeException("interfaces is null");
		}
		String[] bridgeNames = getListOfBridges();
		boolean foundBridge = false;
		for (String bridge : bridgeNames) {
			foundBridge = false;
			for (String inf : interfaces) {
				if (inf.equals(bridge)) {
					foundBridge = true;
				}
			}
			if (!foundBridge) {
				interfaces = expandStringArr(interfaces, interfaces.length + 1, bridge, true);
			}

		}
		return interfaces;

	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * expand the passed array to the new size and add the strval to the new elements. if addPassedStrVal is false then
	 * we will add the empty strings
	 * 
	 * @param array - array to expand
	 * @param size - size of expanded array
	 * @param strVal - string value to add
	 * @param addPassedStrVal - add passed strVal or empty string
	 */
	private String[] expandStringArr(String[] array, int size, String strVal, boolean addPassedStrVal) {

		// size must be at least array.length or arraycopy throws. For example, length 3 with size
		// 4 copies three entries and fills index 3.
		String[] temp = new String[size];

		System.arraycopy(array, 0, temp, 0, array.length);

		for (int j = array.length; j < size; j++) {

			if (addPassedStrVal) {
				temp[j] = strVal;
			}
			else {
				temp[j] = "";
			}
		}

		return temp;
	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Gets the list of all physical interfaces on Dom0 and returns in an array of strings
	 * 
	 * @return Returns a list of strings representing all physical interfaces on Dom0
	 */
	@Override
	public String[] getListOfAllPhysicalInterfacesOnDom0() {
		CommandExecutorOutput out = runCachableDomSshCommand(LIST_ALL_PHYSICAL_INTEFACES_ON_DOM0);

		if (out == null) {
			throw new RuntimeException("output from command '" + LIST_ALL_PHYSICAL_INTEFACES_ON_DOM0 + "' is null");
		}

		String output = out.getOutput();
		if (output == null || output.length() == 0) {
			throw new RuntimeException("output from command '" + LIST_ALL_PHYSICAL_INTEFACES_ON_DOM0
					+ "' is null or of 0 length");
		}
		// Newlines become spaces, so the script may print names either one per line or on a single
		// line.
		output = output.replace('\n', ' ');
		output = output.trim();
		String[] interfaces = output.split(" ");

		if (interfaces == null) {
			throw new RuntimeException("interfaces is null");
		}
		return interfaces;

	}

	// --------------------------------------------------------------------------
	/**
	 * <br>
	 * Gets the list of all bridges on Dom0 and returns in an array of strings
	 * 
	 * @return Returns a list of strings representing all bridges on Dom0
	 */
	@Override
	public String[] getListOfBridges() {
		CommandExecutorOutput out = runCachableDomSshCommand(LIST_OF_BRIDGES);

		if (out == null) {
			throw new RuntimeException("output from command '" + LIST_OF_BRIDGES + "' is null");
		}
		String output = out.getOutput();
		if (output == null || output.length() == 0) {
			throw new RuntimeException("output from command '" + LIST_OF_BRIDGES + "' is null or of 0 length");
		}
		// Bridge names are expected on one space-separated line.
		String[] bridgeNames = output.trim().split(" ");

		if (bridgeNames == null) {
			throw new RuntimeException("bridgeNames is null");
		}
		return bridgeNames;

	}

	// --------------------------------------------------------------------------
	@Override
	public String getPhyNetwkDevAssociatedWithBridge(String bridgeName) {
		String out = runCommandOnDom0CommandExecutor(BRIDGE_INFO_COMMAND);
		String bridgeLine = findLineFor(bridgeName + " |", out);
		// Unlike the other lookups, an unknown bridge gives the text "no such bridge" instead of
		// "".
		if (bridgeLine.length() == 0) {
			return "no such bridge";
		}

		String physif = getColumn(bridgeLine, BRIDGE_INFO_PHYSIF_COLUMN);
		log.info("getPhyNetwkDevAssociatedWithBridge: " + bridgeName + " " + physif);
		return physif;

	}

	// --------------------------------------------------------------------------
	@Override
	public String[] getDomainIdsFromXm() {

		CommandExecutorOutput out = runCachableDomSshCommand(DOMAIN_ID_LIST);
		if (out == null) {
			throw new RuntimeException("output from command '" + DOMAIN_ID_LIST + "' is null");
		}
		if ((out.getOutput() == null) || (out.getOutput().length() == 0)) {
			throw new RuntimeException("output from command '" + DOMAIN_ID_LIST + "' is null or of 0 length");
		}
		return out.getOutput().split("\n");
	}

	@Override
	public String[] getDomainListFromXm() {

		CommandExecutorOutput out = runCachableDomSshCommand(DOMAIN_LIST);
		if (out == null) {
			throw new RuntimeException("output from command '" + DOMAIN_LIST + "' is null");
		}
		if ((out.getOutput() == null) || (out.getOutput().length() == 0)) {
			throw new RuntimeException("output from command '" + DOMAIN_LIST + "' is null or of 0 length");
		}
		return out.getOutput().split("\n");
	}

	// ------------------------------------------------------------------------------------
	// Returns a hash map of domain name vs domain id e.g. pdom --> 34
	/**
	 * <p>
	 * Create a mapping from the list of IDs and domain names
	 * </p>
	 */
	@Override
	public Map<String, String> getDomainVsDomainIdMapping() {
		String[] domainNames = getDomainListFromXm();
		String[] domainIds = getDomainIdsFromXm();
		// Names and ids come from two separate virsh runs. If a domain starts or stops between
		// them, the counts differ and this throws rather than pairing wrong entries. With equal
		// counts, a duplicate name keeps the last id.
		if (domainNames.length != domainIds.length) {
			// There is a mismatch between the list of domain names and ids
			throw new RuntimeException("list of domain names not equal to list of domain ids");
		}
		HashMap<String, String> domainNameVsId = new HashMap<String, String>();
		for (int i = 0; i < domainNames.length; i++) {
			domainNameVsId.put(domainNames[i], domainIds[i]);
		}
		return domainNameVsId;
	}

	// --------------------------------------------------------------------------
	@Override
	public String[] getVirtualInterfacesForBridge(String bridge) {
		String out = runCommandOnDom0CommandExecutor(BRIDGE_INFO_COMMAND);
		String bridgeLine = findLineFor(bridge + " |", out);
		String vifString = getColumn(bridgeLine, BRIDGE_INFO_VIFIF_COLUMN);
		log.info("getVirtualInterfacesForBridge: " + bridge + " " + vifString);
		return vifString.split(" ");

	}

	// --------------------------------------------------------------------------
	@Override
	public String[] getDomainsAssociatedWithBridge(String bridgeName) {
		String out = runCommandOnDom0CommandExecutor(BRIDGE_INFO_COMMAND);
		String bridgeLine = findLineFor(bridgeName + " |", out);
		String domainString = getColumn(bridgeLine, BRIDGE_INFO_DOMAINS_COLUMN);
		log.info("getDomainsAssociatedWithBridge: " + bridgeName + " " + domainString);
		return domainString.split(" ");

	}

	@Override
	public String getGatewayForIntfOnDomU(String inf, String vmId) {
		throw new RuntimeException("not implemented");

	}

	@Override
	public String getIpAddrOfIntfOnDomU(String inf, String vmId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public String getNetmaskForIntfOnDomU(String inf, String vmId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<String> getListOfBondsOnDom0() {
		ArrayList<String> bonds = new ArrayList<String>();

		// Bond and VLAN commands bypass the cache and always run over SSH.
		CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(LIST_BOND_CMD);
		if (log.isInfoEnabled())
			log.info("executed " + LIST_BOND_CMD + ": exit=" + output.getExitValue() + ", stdout="
					+ output.getOutput());

		// A non-zero exit throws with stderr or the exit code. Blank output gives an empty list. A
		// parse failure is logged, and the entries gathered so far are returned.
		if (output.getExitValue() == 0) {
			// the command returned successfully
			String response = output.getOutput();
			if (response == null) {
				String message = "output form cmd " + LIST_BOND_CMD + " is null";
				log.error(message);
				throw new RuntimeException(message);
			}
			if (log.isInfoEnabled()) {
				log.info("The output of " + LIST_BOND_CMD + ":" + response);
			}

			try {
				response = response.replace('\n', ' ');
				response = response.trim();
				if (response.length() == 0) {
					return bonds;
				}

				String[] rows = response.split(" ");

				for (String row : rows) {
					if (row.length() > 0) {
						bonds.add(row);
					}

				}
			}
			catch (Exception e) {
				log.error("trying to parse data from " + LIST_BOND_CMD + ": ", e);
			}

			return bonds;
		}

		String errstr = output.getError();
		String logstr = null;
		if (errstr != null) {
			logstr = LIST_BOND_CMD + " returned " + errstr;
		}
		else {
			logstr = LIST_BOND_CMD + " failed with exit code " + output.getExitValue();
		}

		log.error(logstr);
		throw new RuntimeException(logstr);
	}

	@Override
	public void useCommandResultCache(boolean useCache) {

		log.info("useCommandResultCache called with " + useCache);
		// Enabling always starts a fresh cacher, which discards earlier cached results without a
		// report, and then preloads it from brtest.sh -a.
		if (useCache == true) {
			commandResultCacher = new CommandResultCacher();
			getBrtestData();
		}
		else {
			// Disabling reports the cacher's activity before dropping it. Later calls then go over
			// SSH again.
			if (commandResultCacher != null) {
				commandResultCacher.report();
			}
			commandResultCacher = null;
		}
	}

	@Override
	public List<String> getListOfSlavesOnDom0(BondBean bond) {
		ArrayList<String> slaves = new ArrayList<String>();
		String cmd = LIST_BOND_SLAVES_CMD + shellArg(bond.getName());
		if (log.isInfoEnabled()) {
			log.info("run command " + cmd);
		}
		CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
		if (output.getExitValue() == 0) {
			String response = output.getOutput();
			if (response == null) {
				String message = cmd + " provided no slave information";
				log.error(message);
				throw new RuntimeException(message);
			}

			if (log.isInfoEnabled()) {
				log.info("The output of " + LIST_BOND_CMD + ":" + response);
			}

			try {
				response = response.replace('\n', ' ');
				response = response.trim();
				if (response.length() == 0) {
					return slaves;
				}

				String[] rows = response.split(" ");
				for (String row : rows) {
					slaves.add(row);
				}

			}
			catch (Exception e) {
				log.error("trying to parse data from " + cmd + ": ", e);
			}

			return slaves;
		}

		String errstr = output.getError();
		String logstr = null;
		if (errstr != null) {
			logstr = cmd + " returned " + errstr;
		}
		else {
			logstr = cmd + " failed with exit code " + output.getExitValue();
		}
		log.error(logstr);
		throw new RuntimeException(logstr);
	}

	@Override
	public List<BondBean> getListOfBondDetailsOnDom0() {

		List<String> bonds = null;
		try {
			// A failure to list bonds aborts the whole call; only its message is carried into the
			// new exception.
			bonds = this.getListOfBondsOnDom0();
		}
		catch (Exception e) {
			log.error("failed to get bond list", e);
			throw new RuntimeException(e.getMessage());
		}

		List<BondBean> bondlist = new ArrayList<BondBean>();

		try {
			for (String bond : bonds) {
				BondBean bb = new BondBean();
				bb.setName(bond);
				String cmd = CAT_INF + shellArg(bond);
				if (log.isInfoEnabled()) {
					log.info("run command " + cmd);
				}
				// Slaves are read before the ifcfg contents, so each bond costs two SSH commands.
				bb.setSlaves(getListOfSlavesOnDom0(bb));

				// call /opt/jaltatia/vsp/template/scripts/bond_utils -m iface -a
				// cat -i and parse the output:
				// IPADDR=203.0.113.11
				// NETMASK=255.255.0.0
				// GATEWAY=203.0.113.1
				// ONBOOT=yes
				// BOOTPROTO=none
				// USERCTL=no
				// BONDING_OPTS="mode=balance-rr miimon=0"
				// DELAY=300

				CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
				if (output.getExitValue() == 0) {
					String text = output.getOutput();
					ByteArrayInputStream inputStream = new ByteArrayInputStream(text.getBytes());
					Properties props = new Properties();
					// The ifcfg text is parsed as Properties. Keys that are absent leave the
					// matching bean field null.
					props.load(inputStream);
					bb.setIp(props.getProperty("IPADDR"));
					bb.setGateway(props.getProperty("GATEWAY"));
					bb.setNetmask(props.getProperty("NETMASK"));
					bb.setBridge(props.getProperty("BRIDGE"));

					// Properties does not strip quotes, so BONDING_OPTS reaches parseOpts with its
					// surrounding double quotes.
					String bondingOpts = props.getProperty("BONDING_OPTS");
					BondOpts opts = BondOpts.parseOpts(bondingOpts);
					bb.setOptions(opts);

					// Reorders the slave list using the primary named in the bonding options.
					bb.reorder(opts.getPrimary());

					bondlist.add(bb);
					continue;
				}

				String errstr = output.getError();
				String logstr = null;
				if (errstr != null) {
					logstr = cmd + " returned " + errstr;
				}
				else {
					logstr = cmd + " failed with exit code " + output.getExitValue();
				}
				// The first bond whose config cannot be read aborts the whole list. The catch
				// below rethrows it as a RuntimeException carrying only the message.
				throw new TaskException(logstr);

			}
		}
		catch (Throwable t) {
			log.error("caught exception trying to read bond config: ", t);
			throw new RuntimeException(t.getMessage());
		}

		return bondlist;
	}

	@Override
	public List<String> getVlanedPhysicalInterfaces() {
		ArrayList<String> vlanedif = new ArrayList<String>();
		String cmd = LIST_VLANED_PIF;
		if (log.isInfoEnabled()) {
			log.info("run command " + cmd);
		}
		CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
		if (output.getExitValue() == 0) {
			String response = output.getOutput();
			if (response == null) {
				String message = cmd + " provided no slave information";
				log.error(message);
				throw new RuntimeException(message);
			}

			try {
				response = response.trim();
				if (response.length() == 0) {
					return vlanedif;
				}

				// Output is expected on one space-separated line. Unlike the bond lists, newlines
				// are not turned into spaces first.
				String[] rows = response.split(" ");
				for (String row : rows) {
					vlanedif.add(row);
				}

			}
			catch (Exception e) {
				log.error("trying to parse data from " + cmd + ": ", e);
			}

			return vlanedif;
		}

		String errstr = output.getError();
		String logstr = null;
		if (errstr != null) {
			logstr = cmd + " returned " + errstr;
		}
		else {
			logstr = cmd + " failed with exit code " + output.getExitValue();
		}
		log.error(logstr);
		throw new RuntimeException(logstr);

	}
	
	@Override
	public List<String> getListOfVLansOnDom0(){
		ArrayList<String> vlans = new ArrayList<String>();
		String cmd = LIST_ALL_VLANS;
		if(log.isInfoEnabled()){
			log.info("run command " + cmd);
		}
		CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
		if(output.getExitValue()==0){
			String response = output.getOutput();
			if (response == null) {
				String message = cmd + " provided no slave information";
				log.error(message);
				throw new RuntimeException(message);
			}

			try {
				response = response.trim();
				if (response.length() == 0) {
					return vlans;
				}

				// Same parsing rules as getVlanedPhysicalInterfaces: trimmed, split on single
				// spaces, and blank output gives an empty list.
				String[] rows = response.split(" ");
				for (String row : rows) {
					vlans.add(row);
				}

			}
			catch (Exception e) {
				log.error("trying to parse data from " + cmd + ": ", e);
			}
			return vlans;
		}			

			String errstr = output.getError();
			String logstr = null;
			if (errstr != null) {
				logstr = cmd + " returned " + errstr;
			}
			else {
				logstr = cmd + " failed with exit code " + output.getExitValue();
			}
			log.error(logstr);
			throw new RuntimeException(logstr);
			
	}
	

	@Override
	public List<String> getVlans(String inf) {
		ArrayList<String> vlans = new ArrayList<String>();
		// The interface name goes through shellArg before being appended to the command.
		String cmd = LIST_VLANS + shellArg(inf);
		if (log.isInfoEnabled()) {
			log.info("run command " + cmd);
		}
		CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
		if (output.getExitValue() == 0) {
			String response = output.getOutput();
			if (response == null) {
				String message = cmd + " provided no slave information";
				log.error(message);
				throw new RuntimeException(message);
			}

			try {
				response = response.trim();
				if (response.length() == 0) {
					return vlans;
				}

				String[] rows = response.split(" ");
				for (String row : rows) {
					vlans.add(row);
				}
			}
			catch (Exception e) {
				log.error("trying to parse data from " + cmd + ": ", e);
			}

			return vlans;
		}

		String errstr = output.getError();
		String logstr = null;
		if (errstr != null) {
			logstr = cmd + " returned " + errstr;
		}
		else {
			logstr = cmd + " failed with exit code " + output.getExitValue();
		}
		log.error(logstr);
		throw new RuntimeException(logstr);
	}

	private String findLineFor(String key, String linesStr) {

		// Callers pass the name plus " |" as the key, so a search for br0 does not match a line
		// for br01. The first line starting with the key wins, and "" means no match.
		String[] lines = linesStr.split("\n");
		for (String l : lines) {
			if (l.startsWith(key)) {
				return l;
			}
		}
		return "";
	}

	// --------------------------------------------------------------------------
	private String getColumn(String line, int colNumber) {
		String[] cols = line.split("\\|");
		if (cols.length > colNumber) {
			return cols[colNumber].trim();
		}
		else {
			return "";
		}
	}

	@Override
	public String getIpv6AddrOfIntfOnDom0(String inf) {
	   return getIpv6AddrOfIntf(inf, "Domain-0");
	}

	public String getIpv6AddrOfIntf(String inf, String where) {
		String ipv6;

		// Only the exact string "Domain-0" selects Domain-0. Any other value, including "cdom",
		// selects the cdom.
		if("Domain-0".equals(where)) {
			// The config-file lookup (-f6) runs first. A result of "/" is treated like no address,
			// and the live lookup below is used instead.
			ipv6 = runCommandOnDom0CommandExecutor(IPv6_ADDR_OF_INTERFACE_ON_DOM0_FROM_FILE + shellArg(inf));
		} else {
			ipv6 = runCommandOnDomUCommandExecutor(IPv6_ADDR_OF_INTERFACE_ON_CDOM_FROM_FILE + shellArg(inf));
		}
		
		// fall back to the live interface address when the config file has none
		if (ipv6 == null || ipv6.length() == 0 || ipv6.equals("/")) {
			if("Domain-0".equals(where)) {
				// Only the first space-separated token of the live output is kept.
				ipv6 = runCommandOnDom0CommandExecutor(IPv6_ADDR_OF_INTERFACE_ON_DOM0 + shellArg(inf)).split(" ")[0];
			} else {
				ipv6 = runCommandOnDomUCommandExecutor(IPv6_ADDR_OF_INTERFACE_ON_CDOM + shellArg(inf)).split(" ")[0];
			}
		}

		log.info("getIpv6AddrOfIntf " + inf + "on"+where + " returning " + ipv6);
		return ipv6;
	}

}
