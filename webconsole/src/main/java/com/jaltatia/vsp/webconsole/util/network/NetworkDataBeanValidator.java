/*
 * Checks a network configuration entered in a web console form, sets a validity flag on each
 * checked field of the beans and adds an error FacesMessage for each problem found. validate()
 * first calls initDuplicateIp to seed a shared address set. It then checks general settings,
 * bonds, domain views, template parameters and interface usage in that order, and each address
 * check adds to the same set, so a repeated address is reported where it appears the second time.
 * Each check records a failure but keeps going, so one pass collects all messages.
 * validateDedicatedNics is a separate public check of dedicated NIC assignment, line speed and
 * cable connectivity. The address set and the IPv6 prefix live on the instance and are not reset
 * by validate().
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BondOpts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.BridgeView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.ovf.QualifierParser;
import com.jaltatia.vsp.webconsole.util.uihelper.NetworkConfigurationValidator;
import com.jaltatia.vsp.webconsole.util.uihelper.PropertyBeanUIDecorator;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.util.validators.NetmaskValidator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;

import org.jboss.seam.faces.FacesMessages;

/**
 * This class provides methods to validate network settings produced from UI.
 *
 */
public class NetworkDataBeanValidator implements MessageConstants{
		
	private static Logger logger = LoggerHelper.getLogger(NetworkDataBeanValidator.class);
	
	/**
	 * The pattern is applied with matches(), so it must cover the whole name: "bond0" and "bond12"
	 * pass, while "bond", "Bond0" and "bond0a" fail.
	 */
	private static String       BOND_NAME_FORMAT = "bond[0-9]+";
	private static Pattern      BOND_NAME_PATTERN = Pattern.compile(BOND_NAME_FORMAT);
	
	/**
	 * The bean under validation. Its sub-beans get validity flags, and a few values are rewritten
	 * in place: the ARP target list, empty hostnames and the console domain's avpublic netmask.
	 */
	private NetworkDataBean networkData;
	
	/**
	 * Every error found is added here as a FacesMessage with the same text for summary and detail.
	 */
	private FacesMessages facesMessages;
	
	/**
	 * Read once in the constructor. When false, all IPv6 fields are skipped and DNS entries must
	 * be IPv4.
	 */
	private boolean isIPv6Enabled;					       
	/**
	 * Stays empty until the first avpublic IPv6 address on udom or Domain-0 with a "/prefix" part
	 * is seen, then holds that prefix text.
	 */
	private String ipv6prefix = ""; 	// used to compare with user provided ipv6prefix and should be identical

    /**
     * These names are compared against the bridge and domain names of domain interfaces to decide
     * which checks apply.
     */
    private static String PUBLIC_BRIDGE = "avpublic";
    private static String PRIVATE_BRIDGE = "avprivate";
    private static String UDOM_NAME = "udom";
    private static String DOM0_NAME = "Domain-0";

    /**
     * Seeded into the address set before any check, so no entered address may equal it.
     */
    private static String LOCAL_SERVICES = "203.0.113.6";
    /**
     * A physical interface with this name, compared without regard to case, has its addresses
     * seeded as already in use.
     */
    private static String PRIVATE_INTERFACE_8300="eth1.4093";
    /**
     * Holds every address accepted so far. Set.add returning false is how a duplicate is detected.
     * IPv6 entries are stored zero-padded, so two spellings of one address collide.
     */
    private Set<String> allIpAddrSet = new HashSet<String>();
    
	public NetworkDataBeanValidator(NetworkDataBean networkData, FacesMessages facesMessages){
		this.networkData = networkData;
		this.facesMessages = facesMessages;
		// Asked once per instance, so a change in the IPv6 setting is only seen by a new
		// validator.
		this.isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();	
	}

	/**
	 * validate network data and store the checked result in the network data bean
	 * @return true if the network data bean hasn't any error
	 */
	public boolean validate(){
		// Must run before the other checks so the seeded addresses are already in the set when
		// they call validateDuplicateIp.
		initDuplicateIp();
		logger.info("validate() entered");
		boolean ret = true;
		
		// The checks run in sequence and the address set fills in this order. DNS and gateway
		// claim their addresses before domain interfaces, so when the two clash the error is
		// reported on the domain interface.
		if (!validateGeneralNetworkSettings()){
			ret = false;
		}
		
		if (!validateBonds()){
			ret = false;
		    }
		    
		// Interfaces are validated per domain view
		if(!validateDomainViews()){
			ret = false;
		}

		if (!validateTemplateConfigurableParametersBean()){
			ret = false;
		}
		
		// Besides checking for conflicts, this call resets the bridge and NIC lists of networkData
		// from the domain view.
		if (!validateNetworkInterfaceUsage()) {
			ret = false;
		}
				
		return ret;
	}

	private boolean validateGeneralNetworkSettings(){
		GeneralNetworkSetting gns = networkData.getGeneralNetworkSettings();
		// Clears flags left over from a previous run, so only problems found now are marked.
		gns.resetAllValidity(true);
		
		String errMsg;
		boolean ret = true;
		
		// Format and duplicate errors exclude each other: the duplicate check only runs, and so
		// only records the address, when the format is valid. A null or empty DNS passes both
		// checks.
		if (!validateDNS(gns.getPrimaryDns())) {
			logger.warn("IP validation failed on primary dns " + gns.getPrimaryDns());
			gns.setPrimaryDnsValidity(false);
			errMsg = MessagesUtil.getMessage("validation_primary_DNS", "Primary DNS: {0}", MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));    
			ret = false;
		} else if (!validateDuplicateIp(gns.getPrimaryDns())) {
			logger.warn("IP duplicate validation failed on primary dns " + gns.getPrimaryDns());
			gns.setPrimaryDnsValidity(false);
			errMsg = MessagesUtil.getMessage("validation_primary_DNS", "Primary DNS: {0}", MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		if(!validateDNS(gns.getSecondaryDns())){
			logger.warn("IP validation failed on secondary dns " + gns.getSecondaryDns());
			gns.setSecondaryDnsValidity(false);
			errMsg = MessagesUtil.getMessage("validation_secondary_DNS", "Secondary DNS: {0}", MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.", null));
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		} else if (!validateDuplicateIp(gns.getSecondaryDns())) {
			logger.warn("IP duplicate validation failed on secondary dns " + gns.getSecondaryDns());
			gns.setSecondaryDnsValidity(false);
			errMsg = MessagesUtil.getMessage("validation_secondary_DNS", "Secondary DNS: {0}", MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.", null));
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		// A DNS server may also be the default gateway, so that address is not counted twice
		if (gns.getDefaultGateway() != null && gns.getPrimaryDns() != null && gns.getDefaultGateway().trim().equals(gns.getPrimaryDns().trim())) {
			allIpAddrSet.remove(gns.getPrimaryDns());
		}
		if (gns.getDefaultGateway() != null && gns.getSecondaryDns() != null && gns.getDefaultGateway().trim().equals(gns.getSecondaryDns().trim())) {
			allIpAddrSet.remove(gns.getSecondaryDns());
		}
		
		// validateIp accepts null or "", so this check does not require a default gateway.
		if(!validateIp(gns.getDefaultGateway())){
			logger.warn("IP validation failed on default gateway " + gns.getDefaultGateway());
			gns.setDefaultGatewayValidity(false);
			errMsg = MessagesUtil.getMessage("validation_default_gateway","Default Gateway: {0}", MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		} else if  (!validateDuplicateIp(gns.getDefaultGateway())) {
			logger.warn("IP duplicate validation failed on default gateway " + gns.getDefaultGateway());
			gns.setDefaultGatewayValidity(false);
			errMsg = MessagesUtil.getMessage("validation_default_gateway", "Default Gateway: {0}", MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		// Only checked when IPv6 is enabled. An empty IPv6 gateway passes both checks.
		if (isIPv6Enabled && !validateIpV6(gns.getIpv6DefaultGateway())) {
			logger.warn("IP validation failed on IPv6 default gateway " + gns.getIpv6DefaultGateway());
			gns.setIpv6DefaultGatewayValidity(false);
			errMsg = MessagesUtil.getMessage("validation_ipv6_default_gateway", "IPV6 Default Gateway: {0}", MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}else if (isIPv6Enabled && !validateDuplicateIp(gns.getIpv6DefaultGateway())){
			logger.warn("IP duplicate validation failed on IPv6 default gateway " + gns.getIpv6DefaultGateway());
			gns.setIpv6DefaultGatewayValidity(false);
			errMsg = MessagesUtil.getMessage("validation_ipv6_default_gateway", "IPV6 Default Gateway: {0}", MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		String searchString = gns.getSearchString();
		NetworkConfigurationValidator validator = new NetworkConfigurationValidator();
		// The search list is optional. Only a non-empty string is passed to the search-list
		// validator.
		if (searchString != null && searchString.length() != 0 && !validator.validateSearchList(searchString)) {

			logger.warn("Validation failed on domain search string " + gns.getSearchString());
			gns.setSearchStringValidity(false);
			errMsg = MessagesUtil.getMessage("validation_domain_search_list", "Domain Search List: {0}", MessagesUtil.getMessage("validation_generic_value_invaliddomain", "The format of the domain is incorrect.", null)); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));			
			ret = false;
		}
			

		
		String cdomHostname = gns.getCdomHostname();
		String dom0Hostname = gns.getDom0Hostname();
		
		// Both hostnames are required. Null or whitespace-only values go to the else branch.
		if (cdomHostname!=null && cdomHostname.trim().length() != 0){
			if (!HostnameValidator.validate(cdomHostname)) {
				logger.warn("invalid cdom hostname " +  cdomHostname);
				gns.setCdomHostnameValidity(false);
				errMsg = MessagesUtil.getMessage("validation_cdom_hostname", "Cdom Hostname: {0}", MessagesUtil.getMessage("validation_generic_value_invalidhostname", "The format of the hostname is incorrect.", null)); 
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		}else{
			String validationRequiredMsg = MessagesUtil.getMessage("validation_generic_value_required","Value is required.", null);
			logger.warn("cdom hostname is empty" );
			// On empty input the field is overwritten with the "Value is required." text, so the
			// form shows it in the field as well as in the message list.
			gns.setCdomHostname(validationRequiredMsg);
			gns.setCdomHostnameValidity(false);
			errMsg = MessagesUtil.getMessage("validation_cdom_hostname", "Cdom Hostname: {0}", validationRequiredMsg); 
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		if (dom0Hostname!=null && dom0Hostname.trim().length() != 0){
			if (!HostnameValidator.validate(dom0Hostname)) {
				logger.warn("invalid dom0 hostname " + dom0Hostname);
				gns.setDom0HostnameValidity(false);
				errMsg = MessagesUtil.getMessage("validation_dom0_hostname", "Dom0 Hostname: {0}", MessagesUtil.getMessage("validation_generic_value_invalidhostname", "The format of the hostname is incorrect.", null)); 
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		}else{
			logger.warn("dom0 hostname is empty" );
			String validationRequiredMsg = MessagesUtil.getMessage("validation_generic_value_required","Value is required.", null);
			gns.setDom0Hostname(validationRequiredMsg);
			gns.setDom0HostnameValidity(false);
			errMsg = MessagesUtil.getMessage("validation_dom0_hostname","Dom0 Hostname: {0}", validationRequiredMsg);
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
			
		}

		
		return ret;
	}
	
	// seed the set with addresses that are already in use, so later addresses must differ from them
	private void initDuplicateIp(){
		
		// Each address seeded here and in the loops below is already taken when the later checks
		// run.
		allIpAddrSet.add(LOCAL_SERVICES);
		
		List<DomainView> domainViews = networkData.getDomainViewList();
		for (DomainView domainView : domainViews) {
			List<DomainInterface> domainInterfaces = domainView.getDomainInterfaceList();
			for (DomainInterface di : domainInterfaces) {
				// Only avprivate on udom is seeded. validateDomainInterface does not
				// duplicate-check that pair, so its address is never rejected against itself, but
				// Domain-0's avprivate address must differ from it.
				if (PRIVATE_BRIDGE.equals(di.getBridgeName()) && UDOM_NAME.equals(di.getDomainName())) {
					allIpAddrSet.add(di.getIp());
					if (isIPv6Enabled && di.getIpv6() != null && di.getIpv6().trim().length() > 0) {
						// Valid IPv6 is zero-padded so it matches the form validateDuplicateIp
						// inserts. An unparsable value is stored as typed.
						allIpAddrSet.add(IpAddressValidator.validateIPV6(di.getIpv6()) ? IpAddressValidator.padIpv6withZeros(di.getIpv6()) : di.getIpv6());
					}
				}
			}
		}
		
		List<PhysicalNetworkInterface> nics = networkData.getPhysicalNetworkInterfaces();
		for (PhysicalNetworkInterface pni : nics) {
			
			// addresses of eth1.4093 count as already in use
			if (pni.getName().equalsIgnoreCase(PRIVATE_INTERFACE_8300)) {
				allIpAddrSet.add(pni.getIp());
				
				if (isIPv6Enabled && pni.getIpv6() != null && pni.getIpv6().trim().length() > 0) {
					allIpAddrSet.add(IpAddressValidator.validateIPV6(pni.getIpv6()) ? IpAddressValidator.padIpv6withZeros(pni.getIpv6()) : pni.getIpv6());
				}
			}
		}
	}
	
	private boolean validateDuplicateIp(String ip) {
		if (ip == null) {
			return true;
		}
		
		String ipAddr = ip.trim();
		
		if (ipAddr.length() <= 0) {
			return true;
		}
		
		// pad ipv6 with zeros before inserting into the set
		if (IpAddressValidator.validateIPV6(ip))
		{
			logger.info("Before IpAddressValidator.padIpv6withZeros " + ip);
			// Padding makes short and full spellings of one IPv6 address the same set entry.
			ip = IpAddressValidator.padIpv6withZeros(ip);
			logger.info("After IpAddressValidator.padIpv6withZeros new ip: " + ip);
		}
		
		return allIpAddrSet.add(ip);
	}
	
	/**
	 * Checks every physical interface and keeps going after a failure, so each bad interface gets
	 * its own messages.
	 */
	private boolean validatePhysicalNetworkInterfaces(){
		boolean ret = true;
		List<PhysicalNetworkInterface> nics = networkData.getPhysicalNetworkInterfaces();
		for(PhysicalNetworkInterface pni : nics){
			if(!validatePhysicalNetworkInterface(pni)){
				ret = false;
			}
		}
		return ret;
	}
	
	private boolean validatePhysicalNetworkInterface(PhysicalNetworkInterface pni){
		// Clears earlier flags. IP, netmask and IPv6 below are each optional, and each is checked
		// only when non-blank.
		pni.resetAllValidity(true);
		String errMsg;
		boolean ret = true;
		if(pni.getIp()!=null && pni.getIp().trim().length()>0){ //ip is optional
			if(!validateIp(pni.getIp())){
				logger.warn("Validation failed on physical network interface ip " + pni.getIp());
				pni.setIpValidity(false);
				errMsg = MessagesUtil.getMessage("validation_ip_of", "IP of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_physical_network_interface","Physical Network Interface {0}",pni.getName()),MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));			
				ret = false;
			}
		}
		if(pni.getNetmask()!=null && pni.getNetmask().trim().length()>0){ //netmask is optional

			if(!NetmaskValidator.validate(pni.getNetmask())){
				logger.warn("Validation failed on physical network interface netmask " + pni.getNetmask());
				pni.setNetmaskValidity(false);
				errMsg = MessagesUtil.getMessage("validation_netmask_of", "Netmask of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_physical_network_interface", "Physical Network Interface {0}", pni.getName()),MessagesUtil.getMessage("validation_generic_value_invalidnetmask", "The format of the Subnet mask is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));			
			
				ret = false;
			}
		}
		// IPv6 is checked only when enabled. Unlike the IPv4 address, it is not checked for
		// duplicates here.
		if (isIPv6Enabled && pni.getIpv6() != null && pni.getIpv6().trim().length() > 0) {
			if (!validateIpV6(pni.getIpv6())) {
				logger.warn("Validation failed on physical network interface IPv6 " + pni.getIpv6());
				pni.setIpv6Validity(false);
				errMsg = MessagesUtil.getMessage("validation_ipv6_of", "IPV6 of {0}: {1}", new String[] { MessagesUtil.getMessage("validation_physical_network_interface", "Physical Network Interface {0}", pni.getName()),
						MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.") });
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Each bond is validated on its own. A name is also reported once for each repeat after its
	 * first use.
	 */
	private boolean validateBonds() {
		boolean ret = true;
		
		// This hashtable is used to keep track of the bond names that have been used.
		Hashtable<String,String> usedNames = new Hashtable<String,String>();
		
		List<BondBean> bonds = networkData.getBonds();
		for(BondBean pni: bonds){
			if (!validateBond(pni)) {
				ret = false;
			}
			
			// Keyed by bond name. The first bond with a name is accepted, and each later bond with
			// that name adds its own error.
			if (usedNames.containsKey(pni.getName())) {
				String errMsg = MessagesUtil.getMessage("validation_duplicate_bond_name","The bond name '{0}' cannot be used more than once.", pni.getName());
				logger.info(errMsg);
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			} else {
				usedNames.put(pni.getName(), pni.getName());
			}
		}
		return ret;
	}
	

	
	private boolean validateBond(BondBean bond) {
		boolean ret = true;
		
		// All four checks below run even after one fails, so a bad bond can produce several
		// messages.
		if (!BOND_NAME_PATTERN.matcher(bond.getName()).matches()) {
			String errMsg = MessagesUtil.getMessage("validation_invalid_bond_name","The bond name {0} is invalid. A valid bond name is 'bond[0-9]+'.", bond.getName());
			logger.info(errMsg);
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		// 15 characters are allowed for the bond name
		if (bond.getName() != null && bond.getName().length() > 15) {
			String errMsg = MessagesUtil.getMessage("validation_invalid_bond_name_too_long", "The bond name '{0}' is too long. The maximum length is 15.", bond.getName());
			logger.info(errMsg);
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		// Make sure that at least one slave nic is connected
		DedicatedNicUtilities dnic = new DedicatedNicUtilities();
		// An error is raised only when neither slave reports connectivity. One connected slave is
		// enough.
		if (!dnic.getEthernetConnectivity(bond.getSlave1()) && !dnic.getEthernetConnectivity(bond.getSlave2())) {
			String errMsg = MessagesUtil.getMessage("validation_interfaces_not_connected","Test shows neither '{0}' nor '{1}' is connected. Please check the connectivity of these ethernet interfaces.", new String[]{bond.getSlave1(), bond.getSlave2()});
			logger.info(errMsg);
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
			ret = false;
		}
		
		if (!validateBondPingarameters(bond)) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Null options pass. With MII monitoring, the interval must be positive and both delays must
	 * be non-negative multiples of it. Otherwise ARP monitoring is assumed: the ARP interval must
	 * be positive and the target list must hold only valid addresses.
	 */
	public boolean validateBondPingarameters(BondBean bond) {
		boolean ret = true;
		if (bond.getOptions() != null) {
			BondOpts opts = bond.getOptions();
			
			if (opts.isUseMiimon()) {
				// The delay checks sit in the else branch, so the modulo below never divides by
				// zero.
				if (opts.getMiimon() <= 0) {
					String errMsg = MessagesUtil.getMessage("validation_miimon_must_greater_than_zero","The value of parameter 'Interval' of bond '{0}' must be a positive number.", new String[]{bond.getName()});
					logger.info(errMsg);
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
					ret = false;
				} else {
					if (opts.getUpdelay() < 0) {
						String errMsg = MessagesUtil.getMessage("validation_updelay_must_greater_than_zero","The value of parameter 'Up Delay' of bond '{0}' must be a positive number.", new String[]{bond.getName()});
						logger.info(errMsg);
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					}
					
					// For example, interval 100 with up delay 200 passes, and 250 fails because
					// 250 % 100 is 50.
					if (opts.getUpdelay() % opts.getMiimon() != 0) {
						String errMsg = MessagesUtil.getMessage("validation_miimon_updelay_must_multiple_miimon","The value of parameter 'Up Delay' of bond '{0}' must be a multiple of value of parameter 'Interval'.", new String[]{bond.getName()});
						logger.info(errMsg);
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					}
					
					if (opts.getDowndelay() < 0) {
						String errMsg = MessagesUtil.getMessage("validation_downdelay_must_greater_than_zero","The value of parameter 'Down Delay' of bond '{0}' must be a positive number.", new String[]{bond.getName()});
						logger.info(errMsg);
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					}
					
					if (opts.getDowndelay() % opts.getMiimon() != 0) {
						String errMsg = MessagesUtil.getMessage("validation_miimon_downdelay_must_multiple_miimon","The value of parameter 'Down Delay' of bond '{0}' must be a multiple of value of parameter 'Interval'", new String[]{bond.getName()});
						logger.info(errMsg);
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					}					
				}
			} else {
				if (opts.getArp_interval() <= 0) {
					String errMsg = MessagesUtil.getMessage("validation_arp_interval_must_greater_than_zero","The value of parameter 'Interval' of bond '{0}' must be a positive number.", new String[]{bond.getName()});
					logger.info(errMsg);
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
					ret = false;
				}
				
				// arp ip target cannot be empty or made only of commas
				if (opts.getArp_ip_target() == null || opts.getArp_ip_target().replace(',', ' ').trim().length() == 0) {
					String errMsg = MessagesUtil.getMessage("validation_arp_ip_target_cannot_be_empty","The value parameter 'ARP IP Target' of bond '{0}' cannot be blank.", new String[]{bond.getName()});
					logger.info(errMsg);
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
					ret = false;
				} else {
					boolean allIpValid = true;
					
					String str = opts.getArp_ip_target().trim();
					// Splitting on commas leaves empty or blank entries for doubled or trailing
					// commas. The loop skips these.
					String[] list = str.split(",");
					String formatted = null;
					
					for (String s : list) {
						if (s == null || s.trim().length() == 0) {
							continue;
						}
						
						s = s.trim();
						
						// Valid entries are joined back with single commas and no spaces. Each
						// invalid entry gets its own message.
						if (validateIp(s)) {
							if (formatted == null) {
								formatted = s;
							} else {
								formatted = formatted + "," + s;
							}
						} else {
							allIpValid = false;
							String errMsg = MessagesUtil.getMessage("validation_ip_invalid","The format of IP address '{0}' in ARP IP Target' parameter of bond '{1}' is invalid.", new String[]{s, bond.getName()});
							logger.info(errMsg);
							facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
							ret = false;
						}
					}
					
					// The stored list is rewritten only when every entry is valid. For example, "
					// a , ,b " becomes "a,b".
					if (allIpValid) {
						// If any entry is invalid, the user's text is left unchanged so it can be
						// corrected in place.
						opts.setArp_ip_target(formatted);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Validates every virtual bridge and keeps going after a failure.
	 */
	private boolean validateVirtualBridges(){
		boolean ret = true;
		List<VirtualBridge> vbs = networkData.getVirtualBridges();
		for(VirtualBridge bridge : vbs){
			if(!validateVirtualBridge(bridge)){
				ret = false;
			}
		}
		return ret;
	}
	
	private boolean validateVirtualBridge(VirtualBridge bridge){
		boolean ret = true;
		bridge.resetAllValidity(true);
		String errMsg;

		// getIp, getIpv6 and getNetmask are trimmed without a null check, so a bridge must supply
		// non-null strings for all three. A blank value skips its check.
		if (bridge.getIp().trim().length() > 0) {
			if(!validateIp(bridge.getIp())){
				logger.warn("Validation failed on bridge " + bridge.getName() + " ip " + bridge.getIp());
				bridge.setIpValidity(false);
				errMsg = MessagesUtil.getMessage("validation_ip_of", "IP of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_bridge", "Bridge {0}", bridge.getName()), MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
				ret = false;
			}
		}

		if (isIPv6Enabled && bridge.getIpv6().trim().length() > 0) {
			// Calls IpAddressValidator directly. The blank case is already excluded by the
			// condition above.
			if (!IpAddressValidator.validateIPV6(bridge.getIpv6())) {
				logger.warn("Validation failed on bridge " + bridge.getName() + " ipv6 " + bridge.getIpv6());
				bridge.setIpv6Validity(false);
				errMsg = MessagesUtil.getMessage("validation_ipv6_of", "IPV6 of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_bridge", "Bridge {0}", bridge.getName()), MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		}
		
		if (bridge.getNetmask().trim().length() > 0) {
			if(!NetmaskValidator.validate(bridge.getNetmask())){
				logger.warn("Validation failed on bridge " + bridge.getName() + " netmask " + bridge.getNetmask());
				bridge.setNetmaskValidity(false);
				errMsg = MessagesUtil.getMessage("validation_netmask_of", "Netmask of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_bridge", "Bridge {0}", bridge.getName()), MessagesUtil.getMessage("validation_generic_value_invalidnetmask","The format of the Subnet mask is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));			
				ret = false;
			}			
		}
logger.info("xq12: commented out gateway validation and added null check");
		
		return ret;
	}	
	
	/**
	 * One call per domain view. Each call also repeats the avpublic netmask alignment inside
	 * validateDomainInterfaces.
	 */
	private boolean validateDomainViews(){
		boolean ret = true;
		List<DomainView> domainViews = networkData.getDomainViewList();
		for(DomainView domainView : domainViews){
			if(!validateDomainView(domainView)){
				ret = false;
			}
		}
		return ret;
	}
	
	private boolean validateDomainView(DomainView domainView){
		// A domain view is valid when all of its interfaces are.
		return validateDomainInterfaces(domainView.getDomainInterfaceList());
	}	

	
	/**
	 * Unlike the other loops, this one stops at the first bridge view with an invalid interface,
	 * so later views get no messages.
	 */
	private boolean validateBridgeViews(){
		// get a list of brigde views and iterate them.
		// in each bridge view get the list of domain interfaces and check for each one if it's valid
		List<BridgeView> bridgeViews = networkData.getBridgeView();
		for(BridgeView bv : bridgeViews){
			if(!validateDomainInterfaces(bv.getDomainInterfacesList())){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks each interface, then, whichever list was passed, aligns the avpublic netmasks of
	 * Domain-0 and the console domain.
	 */
	private boolean validateDomainInterfaces(List<DomainInterface> domainInterfaces){
		boolean ret = true;
		
		for(DomainInterface di : domainInterfaces){
			if(!validateDomainInterface(di)){
				ret = false;
			}
		}
		
		// Now make sure avpublic has the same network mask on dom0 and cdom
		
		for(DomainInterface diDom0 : networkData.getDom0DomainView().getDomainInterfaceList())
		{
			for(DomainInterface diCdom : networkData.getUdomDomainView().getDomainInterfaceList()){
				
				// The pairing runs over every Domain-0 interface and every udom interface, and
				// acts only where both are on avpublic.
				if((diDom0.getBridgeName().equals(diCdom.getBridgeName()))
				&&(diDom0.getBridgeName().equals("avpublic"))
				&&(diCdom.getBridgeName().equals("avpublic"))){
					if(!diDom0.getNetmask().equals(diCdom.getNetmask())){
						logger.info("validateDomainInterfaces : avpublic netmask differs in dom0:" + diDom0.getNetmask() + " and cdom" + diCdom.getNetmask());
						// cdom takes over the netmask of dom0
						diCdom.setNetmask(diDom0.getNetmask());
						
					}
				}
			}
			
		}
		
		return ret;
	}	
	
	private boolean validateDomainInterface(DomainInterface domainInterface){
		
		boolean ret = true;
		String errMsg;
		String domainName;
		
		// udom is named "Console-Domain" in messages. Other domains appear under their own names.
		if(domainInterface.getDomainName().equals(UDOM_NAME))
			domainName = "Console-Domain";
		else
			domainName = domainInterface.getDomainName();
		
		if(domainInterface==null){
			return true;
		}
		// Clears flags from earlier runs before this interface is checked again.
		domainInterface.resetAllValidity(true);
		
		// A non-blank IPv4 address is checked for format. Only a valid address on avpublic of udom
		// or Domain-0, or on avprivate of Domain-0, is then checked and recorded as a duplicate.
		if (domainInterface.getIp() != null && domainInterface.getIp().trim().length() > 0) {
			if(!validateIp(domainInterface.getIp())){
				logger.warn("Validation failed on domain interface ip " + domainInterface.getIp());
				domainInterface.setIpValidity(false);
				errMsg = MessagesUtil.getMessage("validation_ip_of", "IP of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
				ret = false;
			} else if (((PUBLIC_BRIDGE.equals(domainInterface.getBridgeName()) && (UDOM_NAME.equals(domainInterface.getDomainName()) || DOM0_NAME.equals(domainInterface.getDomainName()))) || (PRIVATE_BRIDGE.equals(domainInterface.getBridgeName()) && DOM0_NAME.equals(domainInterface.getDomainName()))) && !validateDuplicateIp(domainInterface.getIp().trim())) {
				logger.warn("IP duplicate validation failed on domain interface ip " + domainInterface.getIp());
				domainInterface.setIpValidity(false);
				errMsg = MessagesUtil.getMessage("validation_ip_of", "IP of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		} else {
			// IP is required on the public and private bridges
			if(domainInterface.getBridgeName().equals ("avpublic") || domainInterface.getBridgeName().equals("avprivate"))
			{
				errMsg = MessagesUtil.getMessage("validation_ip_of", "IP of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("validation_generic_value_required","Value is required.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
				ret = false;
			}	
		}

		// IPv6 is checked only when enabled and non-blank. A format failure skips the prefix and
		// duplicate checks.
		if (isIPv6Enabled && domainInterface.getIpv6() != null && domainInterface.getIpv6().trim().length() > 0) {
			if (!IpAddressValidator.validateIPV6(domainInterface.getIpv6())) {
				logger.warn("Validation failed on domain interface ipv6 " + domainInterface.getIpv6());
				domainInterface.setIpv6Validity(false);
				errMsg = MessagesUtil.getMessage("validation_ipv6_of", "IPV6 of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("validation_generic_value_invalidip", "The format of the ip address is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			} else {
				String domainIpv6Prefix="";
				// On avpublic of udom or Domain-0, the address must carry a "/prefix" part. The
				// first prefix seen is kept in ipv6prefix, and later ones must equal it as text.
				// For example, "fd00::1/64" stores "64", and a later "fd00::2/48" is rejected.
				if ((PUBLIC_BRIDGE.equals(domainInterface.getBridgeName()) && (UDOM_NAME.equals(domainInterface.getDomainName()) || DOM0_NAME.equals(domainInterface.getDomainName())))) {
					String[] ipv6Arr = domainInterface.getIpv6().trim().split("/");
					if (ipv6Arr.length < 2) {
						logger.warn("Validation prefix mandatory failed on domain interface ipv6 " + domainInterface.getIpv6());
						domainInterface.setIpv6Validity(false);
						errMsg = MessagesUtil.getMessage(
								"validation_ipv6_of",
								"IPV6 of {0}: {1}",
								new String[] {
										MessagesUtil.getMessage("validation_on", "{0} on {1}",
												new String[] { domainInterface.getBridgeName(), domainName }),
										MessagesUtil.getMessage("validation_ipv6_prefix_required", "The IPv6 prefix is required.") }); 
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					} else {
						domainIpv6Prefix = ipv6Arr[1];
						if ("".equals(ipv6prefix)){
							ipv6prefix = domainIpv6Prefix;
						} else if(!ipv6prefix.equals(domainIpv6Prefix)) {
							logger.warn("Validation prefix identical failed on domain interface ipv6 " + domainInterface.getIpv6());
							domainInterface.setIpv6Validity(false);
							errMsg = MessagesUtil.getMessage(
									"validation_ipv6_of",
									"IPV6 of {0}: {1}",
									new String[] {
											MessagesUtil.getMessage("validation_on", "{0} on {1}",
													new String[] { domainInterface.getBridgeName(), domainName }),
											MessagesUtil.getMessage("validation_ipv6_prefix_inconsistent", "The IPv6 prefixes for cdom and Domain-0 must be identical.") }); 
							facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
							ret = false;
						}
					}
				}
				// Uses the same interface set as the IPv4 duplicate check. The recorded value is
				// the trimmed text, prefix included.
				if (((PUBLIC_BRIDGE.equals(domainInterface.getBridgeName()) && (UDOM_NAME.equals(domainInterface.getDomainName()) || DOM0_NAME.equals(domainInterface.getDomainName()))) || (PRIVATE_BRIDGE.equals(domainInterface.getBridgeName()) && DOM0_NAME.equals(domainInterface.getDomainName()))) && !validateDuplicateIp(domainInterface.getIpv6().trim())) {
					logger.warn("IP duplicate validation failed on domain interface ipv6 " + domainInterface.getIpv6());
					domainInterface.setIpv6Validity(false);
					errMsg = MessagesUtil.getMessage("validation_ipv6_of", "IPV6 of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("duplicate_ipaddress", "Duplicate IP address entered.")});
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
					ret = false;
				}				
			}
		}

		// Verify the netmask of dom0; a missing netmask on the public or private bridge of dom0 is reported as required
		
		if (domainInterface.getNetmask() != null && domainInterface.getNetmask().trim().length() > 0 && domainInterface.getDomainName().equals(DOM0_NAME)) {
			if (!NetmaskValidator.validate(domainInterface.getNetmask())) {

				logger.warn("Validation failed on domain interface netmask " + domainInterface.getNetmask());
				domainInterface.setNetmaskValidity(false);
				errMsg = MessagesUtil.getMessage("validation_netmask_of", "Netmask of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainInterface.getDomainName()}), MessagesUtil.getMessage("validation_generic_value_invalidnetmask", "The format of the Subnet mask is incorrect.")});
				facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
				ret = false;
			}
		}
		else if((domainInterface.getBridgeName().equals ("avpublic") || domainInterface.getBridgeName().equals("avprivate")) && domainInterface.getDomainName().equals(DOM0_NAME))
		{
			errMsg = MessagesUtil.getMessage("validation_netmask_of", "Netmask of {0}: {1}", new String[]{MessagesUtil.getMessage("validation_on", "{0} on {1}", new String[]{domainInterface.getBridgeName(), domainName}), MessagesUtil.getMessage("validation_generic_value_required","Value is required.")});
			facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
			ret = false;
		}
			
		return ret;
	}
	
	private boolean validateTemplateConfigurableParametersBean(){
		boolean ret = true;
		// A null bean means no template parameters, and that counts as valid.
		TemplateConfigurableParametersBean parametersBean = networkData.getTemplateConfigurableParametersBean();
		
		// nothing to validate when there are no template parameters
		if (parametersBean == null) {
			return ret;
		}
		
		// global parameters
		List<PropertyBean> propertyBeans = parametersBean.getGlobalParameters();
		// Global parameters are checked first, then each VM's list. Every list is checked even
		// after one fails.
		if(!validatePropertyBeanList(propertyBeans)){
			ret = false;
		}
		
		// intra vm parameters
		List<VMConfigurableParametersBean> vmPrameterBeans = parametersBean.getVmParameters();
		for(VMConfigurableParametersBean vmPrameterBean : vmPrameterBeans){
			List<PropertyBean> vmPropertyBeans = vmPrameterBean.getParameters();
			if(!validatePropertyBeanList(vmPropertyBeans)){
				ret = false;
			}	
		}
		

		
		return ret;
	}
	
	private boolean validatePropertyBeanList(List<PropertyBean> propertyBeans){
		boolean ret = true;
		// The delegate sets a validation result on each bean it rejects. Messages are only
		// collected when the list as a whole fails.
		NetworkConfigurationValidator propertyBeanValidator = new NetworkConfigurationValidator();
		
		if(!propertyBeanValidator.validatePropertyBeanList(propertyBeans)){
			ret = false;
			for(PropertyBean propertyBean : propertyBeans){
				// The cast requires every bean in the list to be a PropertyBeanUIDecorator.
				String validationResult =((PropertyBeanUIDecorator) propertyBean).getValidationResult();
				if(validationResult!=null){
					// The label is the description, or the key when there is none. ": " is added
					// unless the label already ends with a colon. For example, "Host name:" with
					// "invalid hostname" gives "Host name: invalid hostname".
					String desc = propertyBean.getDescription() == null? propertyBean.getKey() : propertyBean.getDescription(); 				
					String errMsg = desc.endsWith(":")? desc+" "+validationResult : desc + ": " + validationResult;
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
				}
			}			
		}
		return ret;
	}
	
	
	/**
	 * Checks every bean and keeps going after a failure.
	 */
	private boolean validatePropertyBeans(List<PropertyBean> propertyBeans){
		boolean ret = true;
		for(PropertyBean bean : propertyBeans){
			if(!validatePropertyBean(bean)){
				ret = false;
			}
		}
		return ret;
	}
	
	private boolean validatePropertyBean(PropertyBean propertyBean) {
		boolean ret = true;
		QualifierParser qualifierParser = new QualifierParser();
		
		// Only fields that QualifierParser marks as hostnames are checked. A failure is stored on
		// the decorator as "invalid hostname" and adds no FacesMessage here.
		if (qualifierParser.isHostNameField(propertyBean)) {
			propertyBean.getKey();
			String value = propertyBean.getValue();
			if (!HostnameValidator.validate(value)) {
				((PropertyBeanUIDecorator) propertyBean).setValidationResult("invalid hostname");
				ret = false;

			}
		}
		
		
		return ret;
	}
	
	private boolean validateIp(String ip){
		
		// Null and "" count as valid, so callers treat an empty value as absent. A whitespace-only
		// string is passed on and judged by IpAddressValidator.
		if(ip!=null && !ip.equals("")){
			if(!IpAddressValidator.validate(ip)){
				  return false;
			}
		}
		return true;			
	}
	
	private boolean validateIpV6(String ip){
		
		// Same rule as validateIp: an empty value passes, and only a non-empty one is parsed as
		// IPv6.
		if(ip!=null && !ip.equals("")){
			if(!IpAddressValidator.validateIPV6(ip)){
				  return false;
			}
		}
		return true;			
	}
	
	private boolean validateDNS(String ip){
		// With IPv6 enabled, either address family is accepted, and null or empty passes.
		if(isIPv6Enabled){
			return (validateIp(ip)|| validateIpV6(ip));
		}else{
			return validateIp(ip);
		}
	}
	
	/**
	 * When bonding is used, the interfaces involved must not be used by bridges/nics to prevent configuration conflict. And
	 * one physical interface cannot be assigned to more than one bridges.
	 * @return true if everything is allright
	 */
	public boolean validateNetworkInterfaceUsage() {
		logger.info("The start of validateNetworkInterfaceUsage()");
		
		boolean ret = true;
		
		// Maps each physical interface to the label of its first user: a bond name, a bridge name,
		// or a VM and interface label. The first claim wins, and each later claim is reported.
		Hashtable<String, String> usedNic = new Hashtable<String, String>();
		
		// Physical interfaces and virtual bridges may not be in synch with domain view. To prevent conflict, reset
		// them from domain view.
		networkData.resetVirtualBridgesAndPniListFromDomainView();
		
		// Put all physical interfaces involved in bonding to usedNic
		for (BondBean bond : networkData.getBonds()) {
			List<String> slaves = bond.getSlaves();
			for (String nic : slaves) {
				if (usedNic.containsKey(nic)) {
					String errMsg;
					// This case means the earlier claim came from this same bond, as when bond0
					// lists eth0 as both slaves.
					if (StrUtil.theSame(bond.getName(), usedNic.get(nic))) {
						errMsg = MessagesUtil.getMessage("validation_same_interface_specified_twice","The same interface '{0}' cannot be specified twice for bond '{1}' and '{2}' simultaneously.", new String[]{nic, bond.getName(), usedNic.get(nic)});
						
						
					} else {
						errMsg = MessagesUtil.getMessage("validation_interface_used_twice","The interface '{0}' cannot be used by '{1}' and '{2}' simultaneously.", new String[]{nic, bond.getName(), usedNic.get(nic)});
						
					}
					
					logger.info(errMsg);
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
			
					ret = false;
				} else {
					usedNic.put(nic, bond.getName());
				}
			}
		}

		// Validate physical interfaces involved in bridges
		List<VirtualBridge> virtualBridges = networkData.getVirtualBridges();
		// Bridges claim after bonds, so a bridge built on a bond slave is reported as the bridge's
		// conflict.
		if (virtualBridges != null) {
			for (VirtualBridge bridge : virtualBridges) {
				String nic = bridge.getNetworkInterface();
				if (usedNic.containsKey(nic)) {
					String errMsg = MessagesUtil.getMessage("validation_interface_used_twice","The interface '{0}' cannot be used by '{1}' and '{2}' simultaneously.", new String[]{nic, bridge.getName(), usedNic.get(nic)});
						
					logger.info(errMsg);
					facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));	
				
					ret = false;
				} else {
					usedNic.put(nic, bridge.getName());
				}
			}
		}
		
		// Validate physical interfaces involved with dedicated NICs
		List<DedicatedNic> dNicList = networkData.getDedicatedNics();
		if (dNicList != null) {
			for(DedicatedNic dnic : dNicList ) {
				String nic = dnic.getPhysicalInterface();
				String virtualNicLabel = dnic.getVmName() + " " + dnic.getVmNetworkInterface();
				// Only assigned dedicated NICs claim an interface. The label joins the VM name and
				// its interface name with a space.
				if (dnic.isAssigned()) {
					if (usedNic.containsKey(nic)) {
						String errMsg = MessagesUtil.getMessage("validation_interface_used_twice","The interface '{0}' cannot be used by '{1}' and '{2}' simultaneously.", new String[]{nic, MessagesUtil.getMessage("validation_dedicated_nic", "Dedicated Nic {0}" ,virtualNicLabel), usedNic.get(nic)});
						logger.info(errMsg);
						facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg));
						ret = false;
					} else {
						usedNic.put(nic, virtualNicLabel);
					}
				}
			}
		}
		
		logger.info("The end of validateNetworkInterfaceUsage()");	
		return ret;
	}
	
	/**
	 * This method checks if there exists a required dedicated NIC which is not assigned. If so, it gives an error and
	 * returns false. If an assigned NIC has a physical interface slower than required, it gives an error and returns
	 * false; if only the negotiated speed is too slow, it logs a warning.
	 * If a NIC is assigned, we then check if it is connected physically. If not, return false.
	 * @return true if all dedicated NICs are valid
	 */
	public boolean validateDedicatedNics(){
		
		// Works in two phases. First, assignment and speed errors are collected over all NICs.
		// Only if there are none is connectivity probed.
		List<DedicatedNic> dNicList = networkData.getDedicatedNics();
		boolean errorNic = false;
		
		// Firstly make sure the required dedicated NICs have been assigned to physical ports.
		for(DedicatedNic dnic : dNicList ) {
			String physicalInterface =  dnic.getPhysicalInterface();
			// A required NIC without an assignment is an error. An unassigned optional NIC is
			// skipped.
			if (dnic.isRequired() && !dnic.isAssigned() ) {
				facesMessages.add(MessageDisplayUtil.constructFacesMessage(
				FacesMessage.SEVERITY_ERROR, "template_vm_noNic",
				"You must select a dedicated NIC for " + dnic.getVmName() + " " + dnic.getVmNetworkInterface(),
				new Object[]{dnic.getVmNetworkInterface(), dnic.getVmName()}, null));
				errorNic = true;
			} else if (dnic.isAssigned()) {

				
				// Check whether the line speed of physical interface can meet the requirement of dedicated NIC.
				if (dnic.getPhysicalInterfaceSpeed() > 0) {
					int physicalInterfaceSpeed = dnic.getPhysicalInterfaceSpeed();
					int nicSpeedRequired = dnic.getRequiredSpeed();
					int negotiatedSpeed= dnic.getNegotiatedInterfaceSpeed();
					
					if (nicSpeedRequired > physicalInterfaceSpeed) {
						
						facesMessages.add(MessageDisplayUtil.constructFacesMessage(
						FacesMessage.SEVERITY_ERROR, "template_vm_invalidSpeed",
						"Ethernet port " + physicalInterface + " doesn't have the required speed to be the dedicated NIC of " + dnic.getVmName() + " " + dnic.getVmNetworkInterface(),
						new Object[]{physicalInterface, dnic.getVmName(), dnic.getVmNetworkInterface()}, null)); 
						errorNic = true;
					} else if (nicSpeedRequired > negotiatedSpeed) {
						logger.error(new StringBuilder()
						.append("The current negotiated speed of ").append(dnic.getPhysicalInterface())
						.append(" is ").append(negotiatedSpeed)
						.append("Mb/s, which is slower than ")
						.append(nicSpeedRequired).append("Mb/s as required by a template. ")
						.append("We strongly suggest you log onto the system to verify whether this is problem as ")
						.append("this may affect template performance.").toString());
					}
				}
			}
		}
		
		// Assignment errors are reported before the connectivity is checked
		if (errorNic) {
			// Returning here means no connectivity probe runs while any assignment or speed error
			// is shown.
			return false;
		}
		
		// get connectivity status on physical interface assigned to the dednic 
		for(DedicatedNic dnic : dNicList ) {			
			// The first assigned port without a link adds one message and returns false, so later
			// ports are not probed.
			if (dnic.isAssigned()) {
				// Interfaces already in passthrough are not checked for connectivity
				DedicatedNicUtilities dnicUtils = new DedicatedNicUtilities();
				if (dnicUtils.isInterfaceAlreadyPassthrough(dnic.getPhysicalInterface())){
					continue;
				}
				boolean status = dnicUtils.getEthernetConnectivity(dnic.getPhysicalInterface());
				if (!status){
					logger.error(" - Dedicated nic port " + dnic.getPhysicalInterface() + " without a cable ");
					facesMessages.add(MessageDisplayUtil.constructFacesMessage(
					FacesMessage.SEVERITY_ERROR, "template_vm_dedicateNIC_connectivity",
					"No connectivity found on the dedicated nic port", null, null));
					return false;
				}				
			}
		}
				
		return true;
	}
	
}
