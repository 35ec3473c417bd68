/*
 * Parses xenstore dump text line by line into two maps of helper beans, one for block devices and
 * one for network interfaces, each keyed "domid-deviceId" from the two path parts after a dom0
 * backend prefix. Lines sharing a key fill fields of one helper, created when first needed, and
 * each "key=" marker found in a line sets its field to the rest of that line. The disk map then
 * loses helpers whose id is one of four fixed names. A parse error is printed and the map built so
 * far is returned.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class parses the xenstore entries and creates the required disk and
 * network hashmaps with key as domainId-deviceId. Disk parser will not add
 * unwanted udom specific disks like udomswap.
 */
public class XenStoreParser {
	public static final String PHYSICAL_DISK_TYPE = "phy";

	/**
	 * this method parses the xenstore information
	 * 
	 * @param xen - xenstore -dump input
	 * @return hashmap of the string domainid-disk name and diskhelper.
	 */
	public HashMap<String, DiskHelper> parseDisk(String xen) {

		// A null input makes the StringReader constructor throw; the catch below prints it and an
		// empty map is returned.
		HashMap<String, DiskHelper> map = new HashMap<String, DiskHelper>();
		try {
			StringReader stringReader = new StringReader(xen);
			BufferedReader reader = new BufferedReader(stringReader);
			String DOM0_VBD = "/local/domain/0/backend/vbd/";
			String DOM_SEARCH = "domain=";
			String PARAMS_SEARCH = "params=";
			String SECTORS_SEARCH = "sectors=";
			String SECTORS_SIZE_SEARCH = "sector-size=";
			String TYPE_SEARCH = "type=";
			String line = null;
			while ((line = reader.readLine()) != null) {
				// The prefix is searched anywhere in the line but stripped as if it began the
				// line, so the first two parts after it become the domain id and device id.
				if (line.indexOf(DOM0_VBD) >= 0) {
					String domSpecific = line.substring(DOM0_VBD.length());
					// A line with fewer than two path parts after the prefix names no disk and is
					// skipped.
					String[] tokens = domSpecific.split("/", 3);
					if (tokens.length < 2) {
						continue;
					}
					String domid = tokens[0];
					String diskKey = tokens[1];
					// Example: "/local/domain/0/backend/vbd/3/51712/params=/dev/vg0/disk1" splits
					// into 3, 51712 and the rest, giving key "3-51712".
					String mapKey = domid + "-" + diskKey;
					int index = -1;
					String domName = null;
					// Each marker's value is everything after it to the end of the line; the
					// helper for the key is created the first time any marker for it is seen, so
					// later lines fill in the same object.
					index = line.indexOf(DOM_SEARCH);
					if (index > 0) {
						domName = line.substring(index + DOM_SEARCH.length());
						DiskHelper helper = map.get(mapKey);
						if (helper == null) {
							helper = new DiskHelper();
							map.put(mapKey, helper);
						}
						helper.setName(domName);
					}
					String domParams = null;
					String volGroupName = null;
					index = line.indexOf(PARAMS_SEARCH);
					if (index > 0) {
						// The id is the text after the last slash of the whole line and the volume
						// group lies between "/dev/" and that id; for the example line this gives
						// id disk1 and group vg0.
						index = line.lastIndexOf("/");
						domParams = line.substring(index + 1);
						DiskHelper helper = map.get(mapKey);
						if (helper == null) {
							helper = new DiskHelper();
							map.put(mapKey, helper);
						}
						helper.setId(domParams);
						index = line.indexOf("/dev/");
						volGroupName = line.substring(index + 5,
								line.indexOf(domParams) - 1);
						helper.setVolGroupName(volGroupName);
					}
					String type = null;
					index = line.indexOf(TYPE_SEARCH);
					if (index > 0) {
						type = line.substring(index + TYPE_SEARCH.length());
						DiskHelper helper = map.get(mapKey);
						if (helper == null) {
							helper = new DiskHelper();
							map.put(mapKey, helper);
						}
						helper.setType(type);
					}
					String domSectors = null;
					index = line.indexOf(SECTORS_SEARCH);
					// "sector-size=" does not contain "sectors=", so a sector-size line sets only
					// the sector size below.
					if (index > 0) {
						domSectors = line.substring(index
								+ SECTORS_SEARCH.length());
						DiskHelper helper = map.get(mapKey);
						if (helper == null) {
							helper = new DiskHelper();
							map.put(mapKey, helper);
						}
						helper.setSectors(domSectors);
					}
					String domSectorSize = null;
					index = line.indexOf(SECTORS_SIZE_SEARCH);
					if (index > 0) {
						domSectorSize = line.substring(index
								+ SECTORS_SIZE_SEARCH.length());
						DiskHelper helper = map.get(mapKey);
						if (helper == null) {
							helper = new DiskHelper();
							map.put(mapKey, helper);
						}
						helper.setSectorSize(domSectorSize);
					}
				}
			}
		} catch (Exception e) {
			// An exception on any line ends the loop, so later lines are not read; what was parsed
			// so far is still filtered and returned.
			e.printStackTrace();
		}
		// Filtering runs after all lines are read, because a helper's id is only known once its
		// params line has been seen.
		filterUnwantedDisks(map);
		return map;
	}

	/**
	 * This method is to filter the unwanted udomswap and isos
	 * tmpl-env.iso,udomswap and vsp-template are udom specific entries. This
	 * method will filter the unwanted isos and udom specific information.
	 * 
	 * @param map
	 */
	private void filterUnwantedDisks(HashMap<String, DiskHelper> map) {
		// Removing through the iterator of the values view deletes the whole entry from the map.
		// Ids are compared exactly; helpers with a null id are kept.
		Collection<DiskHelper> values = map.values();

		Iterator<DiskHelper> itor = values.iterator();
		while (itor.hasNext()) {
			DiskHelper helper = itor.next();
			if ("tmpl-env.iso".equals(helper.getId())
					|| "udomswap".equals(helper.getId())
					|| "vsp-template".equals(helper.getId())
					|| "udom".equals(helper.getId())) {
				itor.remove();
			}
		}
	}

	@SuppressWarnings("unused")
	private void printAllHelperIds(Collection<DiskHelper> values) {

		{
			Iterator<DiskHelper> itor = values.iterator();
			while (itor.hasNext()) {
				DiskHelper helper = itor.next();
				System.out.println("helper.getId(): " + helper.getId());
			}
		}
	}

	@SuppressWarnings("unused")
	private void printAllKeys(Set<String> keySet) {
		{
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				System.out.println("key: " + iter.next());

			}
		}
	}

	/**
	 * networkParser method parses the xenstore to get the necessary
	 * network setting for the appliance.
	 * 
	 * @param xen
	 *            xenstore -dump input to parse.
	 * @return Hashmap of domain_id-vif_id as key and the network helper bean of
	 *         the specific network settings
	 */
	public HashMap<String, NetworkHelper> parseNetwork(String xen) {

		// Keys follow the same domid-vifId scheme as parseDisk, taken after the vif backend
		// prefix; unlike the disk map, no entries are filtered out.
		HashMap<String, NetworkHelper> netmap = new HashMap<String, NetworkHelper>();

		try {

			StringReader stringReader = new StringReader(xen);
			BufferedReader reader = new BufferedReader(stringReader);
			String DOM0_VIF = "/local/domain/0/backend/vif/";
			String DOM_SEARCH = "domain=";
			String BRIDGE_SEARCH = "bridge=";
			String SCRIPT_SEARCH = "script=";
			String NOP_TYPE = "vif-base-nop";
			String MAC_SEARCH = "mac=";
			String IP_SEARCH = "ip=";
			String GATEWAY_SEARCH = "gateway=";
			String NETMASK_SEARCH = "netmask=";
			String DNS_SEARCH = "dns=";
			String NTP_SEARCH = "ntp=";
			String VIFNAME_SEARCH = "vifname=";
			String line = null;
			while ((line = reader.readLine()) != null) {

				if (line.indexOf(DOM0_VIF) >= 0) {
					String domSpecific = line.substring(DOM0_VIF.length());
					String[] tokens = domSpecific.split("/", 3);
					if (tokens.length < 2) {
						continue;
					}
					String domid = tokens[0];
					String vifKey = tokens[1];
					String mapKey = domid + "-" + vifKey;

					int index = -1;
					String domName = null;
					index = line.indexOf(DOM_SEARCH);
					if (index > 0) {
						domName = line.substring(index + DOM_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setDomainName(domName);
					}
					String bridgeName = null;

					// A bridge line sets the network name and type "bridge"; a script line naming
					// vif-base-nop sets both to "dummy". Lines are handled in input order, so
					// whichever of the two comes later for a key decides the final values.
					index = line.indexOf(BRIDGE_SEARCH);
					if (index > 0) {
						bridgeName = line.substring(index
								+ BRIDGE_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setNetworkName(bridgeName);
						helper.setNetworkType("bridge");
					}
					// Script lines without the nop marker change nothing.
					index = line.indexOf(SCRIPT_SEARCH);
					if (index > 0) {
						if (line.indexOf(NOP_TYPE) >= 0) {
							NetworkHelper helper = netmap.get(mapKey);
							if (helper == null) {
								helper = new NetworkHelper();
								netmap.put(mapKey, helper);
							}
							helper.setNetworkType("dummy");
							helper.setNetworkName("dummy");
						}
					}
					String macAddr = null;
					// The MAC, IP, gateway, netmask, DNS, NTP and vif-name markers each copy the
					// rest of the line into the matching helper field, creating the helper if
					// needed.
					index = line.indexOf(MAC_SEARCH);
					if (index > 0) {
						macAddr = line.substring(index + MAC_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setMac(macAddr);
					}
					String ipAddr = null;
					index = line.indexOf(IP_SEARCH);
					if (index > 0) {
						ipAddr = line.substring(index + IP_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setIpaddr(ipAddr);
					}
					String gateway = null;
					index = line.indexOf(GATEWAY_SEARCH);
					if (index > 0) {
						gateway = line.substring(index
								+ GATEWAY_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setGatway(gateway);
					}
					String netmask = null;
					index = line.indexOf(NETMASK_SEARCH);
					if (index > 0) {
						netmask = line.substring(index
								+ NETMASK_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setNetmask(netmask);
					}
					String dns = null;
					index = line.indexOf(DNS_SEARCH);
					if (index > 0) {
						dns = line.substring(index + DNS_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setDNS(dns);
					}
					String ntp = null;
					index = line.indexOf(NTP_SEARCH);
					if (index > 0) {
						ntp = line.substring(index + NTP_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setNTP(ntp);
					}
					String vifname = null;
					index = line.indexOf(VIFNAME_SEARCH);
					if (index > 0) {
						vifname = line
								.substring(index + VIFNAME_SEARCH.length());
						NetworkHelper helper = netmap.get(mapKey);
						if (helper == null) {
							helper = new NetworkHelper();
							netmap.put(mapKey, helper);
						}
						helper.setVifName(vifname);
					}
				}
			}

		} catch (Exception e) {
			// As in parseDisk, an exception stops the loop and the interfaces parsed so far are
			// returned.
			e.printStackTrace();
		}
		return netmap;
	}
}
