/*
 * Collects network configuration for a web console screen by asking a
 * NetworkConfigurationDataRetrieverUtil about bridges, interfaces, addresses, DNS and bonds, and
 * turning the string answers into view beans. retrieveBridgeViewInfo builds one BridgeView per
 * bridge from the Domain-0 interfaces of retrievePhysicalNetworkInterfaces plus udom interfaces
 * matched by domain id. retrieveDomainViewInfo regroups those interfaces by domain, and the two
 * per-domain methods pick Domain-0 or udom out of that result and mark some interfaces as not
 * configurable. Answers such as "no such bridge", "no such interface" or a "no gateway defined
 * for" prefix stand for missing values and are kept out of the beans in several places. The
 * instance holds only the util and a logger, so every call queries the util again, and
 * useCommandResultCache switches the util's caching for all later calls.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.BridgeView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.util.network.TemplateNetworkConfigurationParser;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkConfigurationDataRetrieverForGUIImpl implements
		NetworkConfigurationDataRetrieverForGUI {

	/**
	 * Source of every command-derived value; set once by a constructor and never reassigned.
	 */
	private NetworkConfigurationDataRetrieverUtil networkConfigDataRetrieverUtil;
	
	/**
	 * Domain name of the guest domain as it appears in the util's domain-to-bridge and
	 * domain-to-id answers.
	 */
	public final static String UDOM = "udom";
	public final static String DOM0 = "Domain-0";
	/**
	 * Display name used for the private bridge and for interfaces whose physical device is
	 * PRIVATE_BRIDGE.
	 */
	public final static String AVPRIVATE = "avprivate";
	/**
	 * Used both as a usedBy value and as a bridge name for the local service access interface,
	 * which the retrieve methods mark as not configurable.
	 */
	public static final String LOCAL_SERVICE_ACCESS = "local service access";
	/**
	 * A plain Domain-0 interface whose IPv4 answer equals this string gets LOCAL_SERVICE_ACCESS as
	 * its usedBy.
	 */
	public static final String LOCAL_SERVICE_ACCESS_IP = "203.0.113.6";
    /**
     * Physical-device answer that identifies the private bridge; entries with it are renamed to
     * AVPRIVATE.
     */
    private static final String PRIVATE_BRIDGE = "private_bridge";
    /**
     * usedBy values that retrieveDomainViewInfo skips when adding unbridged Domain-0 interfaces.
     */
    private static final String LOCAL_LOOP = "lo";
    private static final String VLAN_4093 = "eth1.4093";

    private Logger log = LoggerHelper.getLogger(NetworkConfigurationDataRetrieverForGUIImpl.class);
	public NetworkConfigurationDataRetrieverForGUIImpl(
			NetworkConfigurationDataRetrieverUtil networkConfigDataRetrieverUtil) {

		this.networkConfigDataRetrieverUtil = networkConfigDataRetrieverUtil;

	}
	
	/**
	 * Default wiring uses NetworkConfigurationDataRetrieverUtilImpl; the other constructor lets a
	 * caller supply its own util.
	 */
	public NetworkConfigurationDataRetrieverForGUIImpl() {

		this(new NetworkConfigurationDataRetrieverUtilImpl());
	}


	
	   @Override
	   public TemplateConfigurableParametersBean retrieveOvfEnvProps() {
		   
		   // A new parser is made for each call; the util is not involved here.
		   TemplateNetworkConfigurationParser parser = new TemplateNetworkConfigurationParser();
		   return parser.retrieveConfigurableNetworkParameters();
		   
	   }
	/**
	 * retrieve bridgeName , domains, interfaces, ip, gateway, netmask.  This is over all, of all domains.
	 * Note that information of Domain0 also comes along with the domain information of all domains.
	 * To get domain0 specific info, pass this output to retrieveDomainViewInfo and its result
	 * to retrieveDom0SpecificDomainViewInfo.
	 */
	@Override
	public List<BridgeView> retrieveBridgeViewInfo() {
		/** populate bridgeView **/
		String[] listOfBridges = networkConfigDataRetrieverUtil.getListOfBridges();
		// Domain name to domain id; used below to tell which vif entries belong to the udom.
		Map<String,String> domainVsDomainId = networkConfigDataRetrieverUtil.getDomainVsDomainIdMapping();
		Set<String> domainset = domainVsDomainId.keySet();
		for(String domain : domainset)
		{
			log.info("domains:" + domain);
			log.info("domainId is " + domainVsDomainId.get(domain));
		}
	
		
		List<BridgeView> bridgeViewList = new ArrayList<BridgeView>();
		
		// No bridges gives an empty list rather than null.
		if(listOfBridges == null)
		{
			return bridgeViewList;
		}

		// Each bridge name is trimmed before it is compared with usedBy values and passed to the
		// util.
		for (String bridgeName : listOfBridges) {
			bridgeName = bridgeName.trim();
			BridgeView bridgeView = new BridgeView();
			List<DomainInterface> domainInterfacesList = new ArrayList<DomainInterface>();
			bridgeView.setBridgeName(bridgeName);
			bridgeView.setDomainInterfacesList(domainInterfacesList);

			/** collect all interfaces of bridge **/
			List<PhysicalNetworkInterface> pniList = retrievePhysicalNetworkInterfaces();
			// The Domain-0 interface query runs again for every bridge, so with N bridges the util
			// is asked N times.
			for (PhysicalNetworkInterface pni : pniList) {

				// A Domain-0 entry belongs to this bridge when its usedBy is the bridge name,
				// which retrieveDom0NetworkInterfaces sets for bridged devices.
				if (bridgeName.equals(pni.getUsedBy().trim())) {

					DomainInterface di = new DomainInterface();
					di.setDomainName(DOM0);
					
					di.setBridgeName(bridgeName);
					di.setNwinterface(pni.getName());
					// The "no gateway" answer is not copied, so the gateway stays unset for such
					// interfaces.
					if(!pni.getGateway().startsWith("no gateway defined for"))
					{
					di.setGateway(pni.getGateway());
					}
					di.setIp(pni.getIp());
					di.setIpv6(pni.getIpv6());
					di.setNetmask(pni.getNetmask());
					domainInterfacesList.add(di); 
					
				}

			}

			/** for avprivate bridge the network interface of domain0 is added again **/
			if(bridgeName.equals(AVPRIVATE))
			{
				DomainInterface di = new DomainInterface();
				di.setDomainName(DOM0);
				
				di.setBridgeName(bridgeName);
				di.setNwinterface("NA");
				di.setGateway(networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(bridgeName).trim());
				di.setIp(networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(bridgeName).trim());
				di.setIpv6(networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(bridgeName).trim());
				di.setNetmask(networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(bridgeName).trim());
				domainInterfacesList.add(di);	
			}
			
			/** populate domain view **/
			/**
			 * to get ip, gateway and netmask of a udom interface, pass
			 * the interface to networkConfigDataRetrieverUtil.
			 */

			String[] domains = networkConfigDataRetrieverUtil.getDomainsAssociatedWithBridge(bridgeName);
		    if(domains == null)
		    	continue;
 
			for (String domain : domains) {
				// Only the udom is expanded here; any other domain name on the bridge is ignored.
				if (domain.trim().equals(UDOM)) {
					log.info("domain is " + domain);
					/**
					 * Use xm list output to map domain against domain id
					 */
					String domainIdFromXmList = domainVsDomainId.get(domain);
					/**
					 * get interfaces for bridge name
					 */
					String[] virtualInterfaces = networkConfigDataRetrieverUtil.getVirtualInterfacesForBridge(bridgeName);

					for (String vif : virtualInterfaces) {
						vif = vif.trim();
						log.info("vinf is " + vif);
						log.info(
								"start index for substring is " + (vif.indexOf(".")
										+ 1));
						// For vif "vif2.9" the text after the dot gives "eth9", and the text
						// between "vif" and the dot gives id "2"; the format assumes a "vif"
						// prefix and a dot.
						String infOnDom = "eth" + vif.substring((vif.indexOf(".")) + 1);
						
						
						/**
						 * e.g. vif2.9: 2 is the domain id and 9 gives the
						 * interface eth9 on that domain
						 */
						String idOfDomFromVifString = vif.substring("vif".length(),vif.indexOf("."));
						log.info("domain id is from interface "+ idOfDomFromVifString);
						log.info("domain id from map "+ domainIdFromXmList);
						// Virtual interfaces of other domains on the same bridge have a different
						// id and are skipped.
						if(idOfDomFromVifString.equals(domainIdFromXmList))
						{
						/** get ip address for given interface **/
						DomainInterface domainInterface = new DomainInterface();
						domainInterface.setDomainName(domain);
						domainInterface.setBridgeName(bridgeName);
						domainInterface.setNwinterface(infOnDom);

						// The udom values are stored exactly as the util returns them, with no
						// filtering of sentinel answers.
						String ipaddr = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnCdom(infOnDom);
						String ipv6addr = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnCdom(infOnDom);
						
						String gw = networkConfigDataRetrieverUtil
								.getGatewayForIntfOnCdom(infOnDom);
						String netmask = networkConfigDataRetrieverUtil
								.getNetmaskForIntfOnCdom(infOnDom);

						domainInterface.setGateway(gw);
						domainInterface.setIp(ipaddr);
						domainInterface.setIpv6(ipv6addr);
						domainInterface.setNetmask(netmask);
						domainInterfacesList.add(domainInterface);
					}

					}// end of for loop

				}

			}
			
			// Added once per bridge, with Domain-0, avprivate and udom entries in that order.
			bridgeViewList.add(bridgeView);
			
		
		}
		
	return bridgeViewList;
	}

	/**
	 * This retreives domain specific information of Udom out of the ouytput
	 * result set made by method retrieveDomainViewInfo().
	 */
	@Override
	public DomainView retrieveUdomSpecificDomainViewInfo(
			List<DomainView> domainViewList) {
		
		// Stays an empty bean when no view is named "udom"; if several match, the last one wins.
		DomainView udomDomainView = new DomainView();

		for (DomainView domainView : domainViewList) {

			if (domainView.getDomainName().equals("udom")) {
				
				udomDomainView = domainView;
			
			}
		}
		// All the interfaces for avprivate, which in command domain is 'private bridge' shall have ip, netmask, ipv6 values configurable. However , for guest domain, that request is that , these should be non configurable.
		
		List<DomainInterface> domainInterfaceList = udomDomainView.getDomainInterfaceList();
		// Changes the DomainInterface objects in place, so the same objects seen through the
		// bridge views also lose their gateway and become not configurable.
		for(DomainInterface domainInterface : domainInterfaceList)
		{
			if(domainInterface.getBridgeName().equals(AVPRIVATE))
			{
				
				domainInterface.setGateway("");
				
				domainInterface.setConfigurable(false);
			}
		}
		
		return udomDomainView;
	}
	/**
	 * This retreives domain0 specific  information of Domain 0 out of the ouytput result set made by method retrieveDomainViewInfo().
	 */
	@Override
	public DomainView retrieveDom0SpecificDomainViewInfo(
			List<DomainView> domainViewList) {
		
		// Stays an empty bean when no view is named "Domain-0"; if several match, the last one
		// wins.
		DomainView dom0DomainView = new DomainView();

		for (DomainView domainView : domainViewList) {

			if (domainView.getDomainName().equals("Domain-0")) {
				
				dom0DomainView = domainView;
			
			}
			/*
			 * Interfaces of the local service access bridge are not configurable.
			 */
			
			for(DomainInterface domainInterface : domainView.getDomainInterfaceList())
			{
				
				// This check runs inside the outer loop over every domain view, so local service
				// access interfaces of any domain in the input are marked, not just those of
				// Domain-0.
				if(domainInterface.getBridgeName().equals(LOCAL_SERVICE_ACCESS))
				{
					domainInterface.setConfigurable(false);
				}
			}
		}
		
		return dom0DomainView;
	}
	/**
	 * This is input to method retrieveUdomSpecificDomainViewInfo and retrieveDom0SpecificDomainViewInfo  
	 */
	@Override
	public List<DomainView> retrieveDomainViewInfo(List<BridgeView> bridgeViewList, List<PhysicalNetworkInterface> pniList)
	{
		// Turns the bridge-oriented lists into one DomainView per domain name; pniList supplies
		// Domain-0 interfaces that sit on no bridge.
		List<DomainView> domainViewList = new ArrayList<DomainView>();
		
		List<DomainInterface> allDomainInterfacesList = new ArrayList<DomainInterface>();
		// A null bridge list returns the empty list before pniList is read.
		if(bridgeViewList == null)
		{
			return domainViewList;
		}
		// The same DomainInterface objects are shared, not copied, so later setConfigurable calls
		// also show up in the bridge views.
		for(BridgeView bridgeView : bridgeViewList)
		{
			List<DomainInterface> domainInterfaces = bridgeView.getDomainInterfacesList();
			for(DomainInterface domainInterface : domainInterfaces)
				allDomainInterfacesList.add(domainInterface);
			
		}

		if(pniList != null)
		   log.info("pniList size is "+pniList.size());
		
		/** collect all pni not added i.e which are not associated with any bridges **/
		for(PhysicalNetworkInterface pni : pniList)
		{
			// Loopback and the eth1.4093 interface are left out of the domain views.
			if(pni.getUsedBy().equals(LOCAL_LOOP) || pni.getUsedBy().equals(VLAN_4093))
			{
				continue;
			}
			log.info("pni.getUsedBy() is "+pni.getUsedBy());
			/**
			 * Check if domain0 has network interface which is not associated with any bridge, so add them to allDomainInterfaceList for further processing
			 */
			if(pni.getUsedBy().equals(LOCAL_SERVICE_ACCESS))
           {
			
			log.info("" + pni.getName() + " adding pni from pniList "+pni.getUsedBy());
			
			// Only interfaces tagged LOCAL_SERVICE_ACCESS are added; retrieveDom0NetworkInterfaces
			// tags them by IP, and their bridge name here becomes LOCAL_SERVICE_ACCESS, which
			// retrieveDom0SpecificDomainViewInfo later marks not configurable.
			DomainInterface di = new DomainInterface();
			di.setDomainName(DOM0);
		    di.setBridgeName(pni.getUsedBy());
			di.setNwinterface(pni.getName());
			di.setGateway(pni.getGateway());
			di.setIp(pni.getIp());
			di.setIpv6(pni.getIpv6());
			di.setNetmask(pni.getNetmask());
			allDomainInterfacesList.add(di);
          }
		}
		
		

		
		/** derive the domain names from all interfaces **/
		HashMap<String, String> domainNameMap = new HashMap<String, String>();
		// The HashMap acts as a set of distinct domain names, so the order of the returned views
		// follows HashMap iteration, not input order.
		for (DomainInterface domainInterface : allDomainInterfacesList) {
			
			if(!domainNameMap.containsKey(domainInterface.getDomainName()))
		         domainNameMap.put(domainInterface.getDomainName(), "");
		}

		/** for each domain , get interfaces by iterating through all interfaces **/

		Set<String> domainNames = domainNameMap.keySet();
		for (String domain : domainNames) {

			DomainView domView = new DomainView();
			domView.setDomainName(domain);
			ArrayList<DomainInterface> domainInterfaceList = new ArrayList<DomainInterface>();
			domView.setDomainInterfaceList(domainInterfaceList);
			// Every domain scans the whole interface list, so within a domain the interfaces keep
			// their bridge order.
			for (DomainInterface domainInterface : allDomainInterfacesList) {

				if (domainInterface.getDomainName().equals(domain))
				{
					domainInterfaceList.add(domainInterface);
				}
			}
			
			domainViewList.add(domView);
		}
		
		return domainViewList;

	}

	/**
	 * retrieves all general network settings like dns, host name etc
	 */
	@Override
	public GeneralNetworkSetting retrieveGeneralNetworkSettings() {
		GeneralNetworkSetting gns = new GeneralNetworkSetting();
		
		gns.setDefaultGateway(networkConfigDataRetrieverUtil
				.getDefaultGateway());
		gns
				.setIpv6DefaultGateway(networkConfigDataRetrieverUtil
						.getIpv6DefaultGateway());

		// Only the first two DNS entries are used, as primary and secondary; further entries are
		// ignored and a null answer leaves both unset.
		String[] dnsArray = networkConfigDataRetrieverUtil.getDNS();
		if (dnsArray != null) {
			for (int i = 0; i < dnsArray.length; i++) {
				if (i == 0)
					gns.setPrimaryDns(dnsArray[0]);
				if (i == 1)
					gns.setSecondaryDns(dnsArray[1]);

			}
		}
		String[] searchString = networkConfigDataRetrieverUtil.getSearchList();
		// Search entries are joined with commas, e.g. {"a.example", "b.example"} becomes
		// "a.example,b.example"; a null or empty list leaves the search string unset.
		if (searchString != null && searchString.length > 0) {
			String ss = searchString[0];
			for (int i = 1; i < searchString.length; i++) {
				ss += "," + searchString[i];
			}
			gns.setSearchString(ss);
		}
		gns.setCdomHostname(networkConfigDataRetrieverUtil.getHostnameOnCdom());
		gns.setDom0Hostname(networkConfigDataRetrieverUtil.getHostnameOnDom0());

		return gns;
	}

	/**
	 * This returns a list of network interfaces.
	 * The information it shall retrieve are 
	 * 1. mapping between bridge and network interface
	 * 2. ip address per network interface
	 * 3. ipv6 address per network interface
	 * 4. netmask per network interface
	 * 5. gateway per interface
	 */
	private List<PhysicalNetworkInterface> retrieveDom0NetworkInterfaces() {
		// Each listed name is classified by getPhyNetwkDevAssociatedWithBridge: "no such bridge"
		// means the name is a plain interface, and any other answer is the physical device under a
		// bridge of that name.
		String[] interfaces =  networkConfigDataRetrieverUtil.getListOfAllInterfacesOnDom0();
		List<PhysicalNetworkInterface> pniList = new ArrayList<PhysicalNetworkInterface>();
		// A null list gives an empty result.
		if(interfaces == null)
		{
			return pniList;
		}
		for (String inf : interfaces) {
			PhysicalNetworkInterface pni = new PhysicalNetworkInterface();

			String result = networkConfigDataRetrieverUtil.getPhyNetwkDevAssociatedWithBridge(inf).trim();
			
			log.info("inf is " + inf);
			log.info("result is " + result);
			log.fine("result length is " + result.length());
			
			if (result == null) {
			   log.info("*** Result is NULL--");
			   return pniList;
		    }
			// tracks whether this interface is a duplicate
			boolean comeOut = false;
			// Plain interface: if an entry with this name already exists, for example from a
			// bridge that listed this device earlier, its fields are left empty; the nameless bean
			// is still appended below, and retrievePhysicalNetworkInterfaces drops nameless
			// entries.
			if (result.equals("no such bridge")) {
				for (PhysicalNetworkInterface p: pniList) {
				   if (p.getName().equals(inf)) {
				      log.info("Duplicate Pni found - " + p.getName());
				      comeOut = true;
				      break;
				   }
				}
				if (!comeOut) {
				   pni.setName(inf);
			        String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
			        String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
					// Only an IP equal to LOCAL_SERVICE_ACCESS_IP sets usedBy in this branch;
					// other plain interfaces keep it unset.
					if (ip != null && ip.equals(LOCAL_SERVICE_ACCESS_IP)) {
					pni.setUsedBy(LOCAL_SERVICE_ACCESS);
				   }
					// IPv6 is copied only when the IPv4 answer is not the sentinel, so both
					// addresses are set together or not at all.
					if (!ip.equals("no such bridge")) {
					pni.setIp(ip);
					pni.setIpv6(ipv6);
			        }
					String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
					if (!mask.equals("no such bridge")) {
					pni.setNetmask(mask);
					}
					log.info("finding gateway for " + inf);
					String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
					log.info("got gateway "+ gw);
					// The gateway is set only when the answer is neither sentinel, so a missing
					// gateway stays unset.
					if (!gw.equals("no such bridge") && !gw.startsWith("no gateway defined for")) 
					{
						pni.setGateway(gw);
					}
				}
				else{
					log.info("Come out as an already pni found");
				}
			} else {
			   // Bridged device: an earlier entry with the device's name is removed, so with eth0
			   // listed before a bridge br0 on eth0, the plain eth0 entry is replaced by one named
			   // eth0 with usedBy br0.
			   PhysicalNetworkInterface dupPni = null;
			   for (PhysicalNetworkInterface p: pniList) {
				if (p.getName().equals(result)) {
				   dupPni = p;
				   comeOut = true;
				   break;
				}
			   }
			   if (comeOut) {
			      log.info("remove the pni which we don't want from the list");
			      pniList.remove(dupPni);
			   }
				pni.setName(result);
				pni.setUsedBy(inf);
				// the private bridge is shown as avprivate
				if (result.equals(PRIVATE_BRIDGE)) {
				   pni.setName(AVPRIVATE);
				   pni.setUsedBy(AVPRIVATE);
				}
				// The addresses come from the bridge name inf, not the physical device, so the
				// entry shows the bridge's IP, netmask and gateway; this branch compares against
				// "no such interface".
				String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
				String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
				if (!ip.equals("no such interface")) {
				pni.setIp(ip);
				   pni.setIpv6(ipv6);
				}
				String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
				if (!mask.equals("no such interface")) {
				pni.setNetmask(mask);
				}
				log.info("2. finding gateway for " + inf);
				String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
				log.info("got gateway "+ gw);
				if (!gw.equals("no such interface") && !gw.startsWith("no gateway defined for")) {
				   pni.setGateway(gw);
				}
			}
			// Appended in both branches, including the duplicate case of a plain interface.
			pniList.add(pni);
		}
		return pniList;
	}
	/**
	 * This has all network interfaces except those with an empty name, vif interfaces, lo and avprivate.
	 */
	@Override
	public List<PhysicalNetworkInterface>  retrievePhysicalNetworkInterfaces() {

		List<PhysicalNetworkInterface> pniList = retrieveDom0NetworkInterfaces();
		if (pniList == null) {
			return pniList;
		}
		// Sorted by the bean's own Comparable order before filtering, so the result keeps that
		// order.
		Collections.sort(pniList);
		ArrayList<PhysicalNetworkInterface> filteredList = new ArrayList<PhysicalNetworkInterface>();
		for(PhysicalNetworkInterface pni : pniList)
		{
			// Kept only when the name is non-blank and is not a vif, lo or AVPRIVATE entry.
			if(pni.getName() != null && !"".equals(pni.getName().trim()) && !pni.getName().startsWith("vif") && !pni.getName().equals("lo") && !pni.getName().equals(AVPRIVATE))
			{
				filteredList.add(pni);
			}
			// The flag is set on the shared bean whether or not it passed the filter above, so
			// kept local service entries come back not configurable.
			if(pni.getUsedBy().equals(LOCAL_SERVICE_ACCESS))
			{
				pni.setConfigurable(false);
			}

		}

		
		return filteredList;
	}
	/**
	 * Same two-branch classification as retrieveDom0NetworkInterfaces, but over the util's VLAN
	 * list and with no duplicate removal.
	 */
	private List<PhysicalNetworkInterface> retrieveDom0VLANs() {
		List<String> vlansInterfaces =  networkConfigDataRetrieverUtil.getListOfVLansOnDom0();
		String[] interfaces = null;
		// The list is copied into an array; a null list leads to an empty result.
		if (vlansInterfaces != null) {
			interfaces = new String[vlansInterfaces.size()];
			interfaces = vlansInterfaces.toArray(interfaces);
		}
		List<PhysicalNetworkInterface> pniList = new ArrayList<PhysicalNetworkInterface>();
		if(interfaces == null)
		{
			return pniList;
		}
		for (String inf : interfaces) {
			PhysicalNetworkInterface pni = new PhysicalNetworkInterface();

			// Each bean is appended before its fields are filled in.
			pniList.add(pni);
			String result = networkConfigDataRetrieverUtil.getPhyNetwkDevAssociatedWithBridge(inf).trim();
			log.info("inf is " + inf);
			log.fine("result is " + result);
			log.fine("result length is " + result.length());
			if (result == null) {
			   return pniList;
			}
			
			if (result.equals("no such bridge")) {
				pni.setName(inf);
				String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
				String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
				
				if (ip != null && ip.equals(LOCAL_SERVICE_ACCESS_IP)) {
					pni.setUsedBy(LOCAL_SERVICE_ACCESS);
				}
				if (!ip.equals("no such bridge")) {
				pni.setIp(ip);
				pni.setIpv6(ipv6);
				}
				String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
				if (!mask.equals("no such bridge")) {
				pni.setNetmask(mask);
				}
				log.info("finding gateway for " + inf);
				String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
				log.info("got gateway "+ gw);
				if (!gw.equals("no such bridge") && !gw.startsWith("no gateway defined for")) {
					pni.setGateway(gw);
				}
			} else {
				pni.setName(result);
				pni.setUsedBy(inf);
				
				// the private bridge is shown as avprivate
				if (result.equals(PRIVATE_BRIDGE)) {
				   pni.setName(AVPRIVATE);
				   pni.setUsedBy(AVPRIVATE);
				}
				String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
				String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
                 if(!ip.equals("no such interface"))
                 {
				pni.setIp(ip);
				pni.setIpv6(ipv6);
                 }
				String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
				if(!mask.equals("no such interface"))
				{
				   pni.setNetmask(mask);
				}
				log.info("2. finding gateway for " + inf);
				String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
				log.info("got gateway "+ gw);
				if (!gw.equals("no such interface") && !gw.startsWith("no gateway defined for")) {
				   pni.setGateway(gw);
				}
			}

		}
		return pniList;
	}
	@Override
	public List<PhysicalNetworkInterface> retrieveVLANs() {

		// Unlike retrievePhysicalNetworkInterfaces there is no sort and no blank-name or vif
		// filter; only lo and AVPRIVATE entries are dropped.
		List<PhysicalNetworkInterface> pniList = retrieveDom0VLANs();
		if (pniList == null) {
			return pniList;
		}
		ArrayList<PhysicalNetworkInterface> filteredList = new ArrayList<PhysicalNetworkInterface>();
		for(PhysicalNetworkInterface pni : pniList)
		{
			if(!pni.getName().equals(LOCAL_LOOP) && !pni.getName().equals(AVPRIVATE))
			{
				filteredList.add(pni);
			}
			
			// Local service access VLAN entries are marked not configurable, in place, as in
			// retrievePhysicalNetworkInterfaces.
			if(pni.getUsedBy().equals(LOCAL_SERVICE_ACCESS))
			{
				pni.setConfigurable(false);
			}

		}
		
		return filteredList;

	}
	@Override
	public List<PhysicalNetworkInterface> retrieveAllPhysicalNetworkInterfaces()
	{
		
		// Uses the util's physical interface list and the same two branches, adds each interface's
		// VLANs, and returns every entry without sorting, filtering or duplicate removal.
		String[] interfaces =  networkConfigDataRetrieverUtil.getListOfAllPhysicalInterfacesOnDom0();
		List<PhysicalNetworkInterface> pniList = new ArrayList<PhysicalNetworkInterface>();
		for (String inf : interfaces) {
			PhysicalNetworkInterface pni = new  PhysicalNetworkInterface();
			
			// The bean is in the list before its fields are filled in.
			pniList.add(pni);
			String result = networkConfigDataRetrieverUtil.getPhyNetwkDevAssociatedWithBridge(inf).trim();
			log.info("inf is " + inf);
			log.fine("result is " + result);
			log.fine("result length is " + result.length());
			if (result == null) {
			   return pniList;
			}
			if(result.equals("no such bridge"))
			{
				pni.setName(inf);
				String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
				
				String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
				if (ip != null && ip.equals(LOCAL_SERVICE_ACCESS_IP)) {
					pni.setUsedBy(LOCAL_SERVICE_ACCESS);
				}
				if (!ip.equals("no such bridge")) {
				pni.setIp(ip);
				pni.setIpv6(ipv6);
				}
				String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
				if (!mask.equals("no such bridge")) {
				pni.setNetmask(mask);
				}
				log.info("finding gateway for " + inf);
				String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
				log.info("got gateway "+ gw);
				if (!gw.equals("no such bridge") && !gw.startsWith("no gateway defined for")) {
					pni.setGateway(gw);
				}
				// VLANs are read for inf in both branches, so a bridged entry carries the bridge
				// name's VLANs.
				pni.setVlans(networkConfigDataRetrieverUtil.getVlans(inf));
			} else {
				pni.setName(result);
				pni.setUsedBy(inf);
				// the private bridge is shown as avprivate
				if (result.equals(PRIVATE_BRIDGE)) {
				   pni.setName(AVPRIVATE);
				   pni.setUsedBy(AVPRIVATE);
				}
              
				String ip = networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(inf);
				String ipv6 = networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(inf);
               if(!ip.equals("no such interface"))
               {
				pni.setIp(ip);
				pni.setIpv6(ipv6);
               }
				String mask = networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(inf);
				if (!mask.equals("no such interface")) {
				pni.setNetmask(mask);
				}
				log.info("2. finding gateway for " + inf);
				String gw = networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(inf);
				log.info("got gateway "+ gw);
				if (!gw.equals("no such interface") && !gw.startsWith("no gateway defined for")) {
					pni.setGateway(gw);
				}
				pni.setVlans(networkConfigDataRetrieverUtil.getVlans(inf));
			}
			
			
		}
		return pniList;

	}
	
	/** virtual bridge contains vlan information, subnet information etc **/
  	@Override
  	public List<VirtualBridge> retrieveVirtualBridgeInfo()
  	{
  		
  	    ArrayList<VirtualBridge> virtualBridgeList = new ArrayList<VirtualBridge>();

  	   
  	    // One VirtualBridge per bridge name, classified by its physical device.
  	    String[] bridgeNames = networkConfigDataRetrieverUtil.getListOfBridges();
  	    
  	    //Added to display automatically disable ipv6 checkbox on screen if ipv6 is not enabled
  	    boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
  	    
  	    if(bridgeNames == null)
		{
			return virtualBridgeList;
		}
  	   
  	    for(String bridge : bridgeNames)
  	    {
  	    	String phyDevice = networkConfigDataRetrieverUtil.getPhyNetwkDevAssociatedWithBridge(bridge).trim();
  	    	// The private bridge keeps its own bridge name here, rather than AVPRIVATE, gets
  	    	// interface "NA" and no gateway, and is always not configurable.
  	    	if(phyDevice.equals(PRIVATE_BRIDGE))
  	    	{
  	    		VirtualBridge virtualBridge = new VirtualBridge();
                virtualBridge.setName(bridge);
           	 	virtualBridge.setNetworkInterface("NA");
                // Values are trimmed but not checked for sentinel answers, so any such text is
                // stored as returned.
                virtualBridge.setIp(networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(bridge).trim());
                virtualBridge.setNetmask(networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(bridge).trim());
                virtualBridge.setIpv6(networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(bridge).trim());
                
                log.info("DEVLOG >> isIPv6Enabled: " + isIPv6Enabled);
                if(isIPv6Enabled)
                	virtualBridge.setIpv6Init("yes");
                else
                	virtualBridge.setIpv6Init("no");
                
              //For Private Network, interface configuration of the private bridge will be disabled
                virtualBridge.setConfigurable(false);
                
                virtualBridgeList.add(virtualBridge);
  	    		
  	    	}
  	    	else
  	    	{
  	    		 // Other bridges show their physical device as the interface and also get a
  	    		 // gateway; configurable keeps the bean's default.
  	    		 VirtualBridge virtualBridge = new VirtualBridge();
                  virtualBridge.setName(bridge);
                  virtualBridge.setNetworkInterface(phyDevice);
                  virtualBridge.setIp(networkConfigDataRetrieverUtil.getIpAddrOfIntfOnDom0(bridge).trim());
                  virtualBridge.setNetmask(networkConfigDataRetrieverUtil.getNetmaskForIntfOnDom0(bridge).trim());
                  virtualBridge.setGateway(networkConfigDataRetrieverUtil.getGatewayForIntfOnDom0(bridge).trim());
                  virtualBridge.setIpv6(networkConfigDataRetrieverUtil.getIpv6AddrOfIntfOnDom0(bridge).trim());
                  if(isIPv6Enabled)
                      virtualBridge.setIpv6Init("yes");
                  else
                  	  virtualBridge.setIpv6Init("no");
                  
                  virtualBridgeList.add(virtualBridge);
  	    	}
  	    }
  	    
  	   return virtualBridgeList;
  	}
  	
  	@Override
  	public boolean isTemplateInstalled()
  	{
  		// Answered from static state in CurrentlyInstalledTemplateBean, not from the util.
  		return CurrentlyInstalledTemplateBean.isTemplateInstalled();
  		
  	}

    @Override
    public List<BondBean> retrieveBondInfo() {
        // The util's bond list is returned as is, with no filtering.
        return networkConfigDataRetrieverUtil.getListOfBondDetailsOnDom0();
    }


    /**
	 * Enables or disables the command result cache of the underlying retriever util.
	 *
	 * @param useCache should or should not use the commandResultsCache or not
	 * @see NetworkConfigurationDataRetrieverUtil#useCommandResultCache(boolean)
	 */
	@Override
	public void useCommandResultCache(boolean useCache) {
		// Because every retrieve method goes through this util, the setting applies to all later
		// calls on this instance.
		networkConfigDataRetrieverUtil.useCommandResultCache(useCache);
	}
}
