/*
 * Applies the key/value properties of an EPW file, held on a parsed template, to the template
 * itself and to stored configuration. Each public method is a separate entry point that reads the
 * template's EPW properties; none depends on another having run first, and the class keeps no
 * state beyond its logger. Property keys are formed from the template's vsc id or a VM name, then
 * the template key separator, then the property key. Template property values are overwritten in
 * place, while proxy and WebLM settings are saved back to the system configuration. Bridge entries
 * become bridge, bond or VLAN beans, which are attached to the template as a single network data
 * bean.
 */
package com.jaltatia.vsp.webconsole.epw;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.LocalizedException;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BondOpts;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.InterfaceBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.bean.network.VLanBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.util.validators.ProxyValidator;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.NetworkConfigurationDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.faces.application.FacesMessage;

import org.jboss.seam.faces.FacesMessages;

/**
 * Methods for processing EPW file contents
 */
public class EPWUtilities {

    private static Logger logger = LoggerHelper.getLogger(EPWUtilities.class);

    /**
     * Process key/value pairs from the EPW file and apply them to the matching template properties
     * 
     * @param parsedTemplate
     * @param isPreinstallPhase
     *            whether or not template properties being updated/processed during pre-install
     * @throws com.jaltatia.vsp.common.LocalizedException
     * 
     * @throws Exception
     */
    public void processTemplateProperties(TemplateBean parsedTemplate, boolean isPreinstallPhase) throws LocalizedException, Exception {
        logger.info("processTemplateProperties()-> entered");

        // The map's values are the template's own PropertyBean objects, so setting a value below
        // changes the parsed template directly; nothing needs to be copied back.
        HashMap<String, PropertyBean> allTemplateProperties = collectTemplateProperties(parsedTemplate);
        // Log the collected property keys
        for (String k : allTemplateProperties.keySet()) {
            logger.info("KEY: " + k);
        }

        // Get current network configuration from data manager
        NetworkConfigurationDataset ncds = DataManager.getInstance().getNetworkConfigurationDataset();
        // Loaded once, before the loop, so every key is checked against the same snapshot of the
        // current network settings.
        NetworkConfigurationBean networkConfig = ncds.load();

        for (String key : allTemplateProperties.keySet()) {
            // Consider key only if there is a matching key in EPW file,
            // else process to next key
            if (parsedTemplate.getEpwProps() == null || parsedTemplate.getEpwProps().getProperty(key) == null) {
                continue;
            }

            PropertyBean templateProperty = allTemplateProperties.get(key);

            boolean isUpdatable = isTemplatePropertyUpdatable(parsedTemplate, networkConfig, key, isPreinstallPhase);

            if (isUpdatable) {
                logger.info("processTemplateProperties()-> key = " + key + " is updatable by epw");
                templateProperty.setValue(parsedTemplate.getEpwProps().getProperty(key));
            } else {
                logger.info("processTemplateProperties()-> key = " + key + " is not updatable by epw");
            }
        }
    }

    /**
     * Determine whether this property should be updated by the epw properties during the processTemplateProperties operation.
     * 
     * @param parsedTemplate
     * @param networkConfig
     * @param key
     * @param isPreinstallPhase
     *            Whether or not the EPW properties are being updated/read from EPW during pre-install
     * @return true if the property may be overwritten by the EPW value
     */
    private boolean isTemplatePropertyUpdatable(TemplateBean parsedTemplate, NetworkConfigurationBean networkConfig, String key,
            boolean isPreinstallPhase) {
        // Only the three global keys built here are restricted; any other key, including
        // VM-prefixed keys, returns true at once.
        String prefix = parsedTemplate.getVscId() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
        String globalGatewayKey = prefix + "gateway";
        String globalNetmaskKey = prefix + "netmask";
        String globalDnsKey = prefix + "dns";
        String value = null;

        if (key.equals(globalGatewayKey)) {
            value = networkConfig.getDom0().getDefaultGateway();
        } else if (key.equals(globalNetmaskKey)) {
            // Takes the subnet mask of the first NIC in the dom0 list.
            value = networkConfig.getDom0().getNICS().get(0).getSubnetMask();
        } else if (key.equals(globalDnsKey)) {
            value = getDefaultDNS(networkConfig);
        } else {
            return true;
        }

        if (!isPreinstallPhase && (value == null || "".equals(value) || "0.0.0.0".equals(value))) {
            return true;
        } else {
            return false;
        }

    }

    private String getDefaultDNS(NetworkConfigurationBean config) {
        String primaryDns = config.getDom0().getPrimaryDNS();
        String secDns = config.getDom0().getSecondaryDNS();
        String defaultDNS = null;

        if (primaryDns != null) {
            defaultDNS = primaryDns;
        }

        if (secDns != null) {
            if (primaryDns != null) {
                defaultDNS = defaultDNS + "," + secDns;
            } else {
                defaultDNS = secDns;
            }
        }
        return defaultDNS;
    }

    /**
     * 
     * Collects all the template properties from the parsed template, prefixing them with the appliance id or the VM name as needed;
     * 
     * @param parsedTemplate
     * @return HashMap with the template properties
     */
    protected HashMap<String, PropertyBean> collectTemplateProperties(TemplateBean parsedTemplate) {

        // Surface the technical properties from the parsed template
        HashMap<String, PropertyBean> allTemplateProperties = new HashMap<String, PropertyBean>();
        // Prefix for the environments property keys = the appliance id
        String prefix = parsedTemplate.getVscId() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
        // The global properties for the environment
        for (PropertyBean pb : parsedTemplate.getProductSectionBean().getPropertyBeans()) {
            // Global properties are keyed by vsc id plus separator plus property key.
            allTemplateProperties.put(prefix + pb.getKey(), pb);
        }
        // Prefix for the VMs property keys = the VM name
        for (VMBean vm : parsedTemplate.getVmBeans()) {
            // Prefix is reassigned for each VM. A VM key equal to an earlier key replaces the
            // earlier entry in the map, because a later put wins.
            prefix = vm.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
            for (PropertyBean pb : vm.getProductSectionBean().getPropertyBeans()) {
                allTemplateProperties.put(prefix + pb.getKey(), pb);
            }
        }
        return allTemplateProperties;
    }

    /**
     * Process Proxy information from epw file
     * 
     * @param parsedTemplate
     * @throws com.jaltatia.vsp.common.LocalizedException
     */
    public void processProxyProps(TemplateBean parsedTemplate) throws LocalizedException {

        VspConfigurationBean vsp_conf_bean = null;
        try {
            // Any load failure is logged and rethrown as a LocalizedException with key
            // config_props_load_error, so callers see a single exception type.
            vsp_conf_bean = TemplateConfig.loadVspConfig();
        } catch (Exception e) {
            logger.error("Could not load current vsp configuration: " + e.getMessage());
            throw new LocalizedException("config_props_load_error", "Error while loading configuration properties");
        }

        // Only consider processing proxy if no long proxy value already exists in config properties file
        if (vsp_conf_bean.getHttpLongProxy().length() == 0) {
            String prefix = parsedTemplate.getVscId() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
            String address_port = parsedTemplate.getEpwProps().getProperty(prefix + TemplateConfig.EPW_PROXY_ADDRESS_PORT_SUFFIX);
            // address_port can contain address and port in format [192.168.0.2:8000]
            // Process proxy and port only if address_port value is in this format
            if ((address_port != null) && (address_port.length() > 0) && (address_port.indexOf(":") > 0)) {
                String proxy_address = address_port.substring(0, address_port.indexOf(":"));
                int proxy_port = Integer.parseInt(address_port.substring(address_port.indexOf(":") + 1));
                vsp_conf_bean.setHttpProxy(proxy_address);
                vsp_conf_bean.setHttpProxyPort(proxy_port);
                // Setting an EPW proxy also re-enables proxy use.
                vsp_conf_bean.setProxyDisabled(false);
                try {
                    vsp_conf_bean.save();
                } catch (Exception e) {
                    logger.error("Could not save vsp configuration: " + e.getMessage());
                    throw new LocalizedException("config_props_save_error", "Error while saving configuration properties");
                }
                logger.info("Proxy has been updated in System Configuration to: " + proxy_address);
            }
        }
    }

    /**
     * Checks only the proxy entry. A null or empty value counts as valid, and an invalid one adds
     * an error message to facesMessages and returns false rather than throwing. Missing EPW
     * properties also count as valid.
     */
    public boolean validateEpwProperties(FacesMessages facesMessages, TemplateBean parsedTemplate) {

        boolean isValid = true;

        String prefix = parsedTemplate.getVscId() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
        Properties epwProperties = parsedTemplate.getEpwProps();
        if (epwProperties != null) {
            String address_port = epwProperties.getProperty(prefix + TemplateConfig.EPW_PROXY_ADDRESS_PORT_SUFFIX);
            // address_port can contain host and port in format [192.168.0.2:8000]
            // Validate proxy in epw only if address_port value is not null
            // It is valid as long as either detail is provided or left blank i.e. null or empty string.
            if (address_port != null && address_port.length() > 0 && !ProxyValidator.validate(address_port)) {
                Object[] msgArgs = { address_port };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "epw_proxy_invalid",
                        "Error in EPW File: The Proxy " + address_port + " is not valid.", msgArgs, null);
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Process Network Bridge information from epw file
     * 
     * @param parsedTemplate
     * @throws com.jaltatia.vsp.common.LocalizedException
     */
    public void processNetworkBridgeProps(TemplateBean parsedTemplate) throws LocalizedException {

        // Look for bridges in the EPW file
        int numberOfBridges = 0;
        Properties p = parsedTemplate.getEpwProps();
        if (p == null) {
            return;
        }
        // Counts property names that contain "network.bridge" but not "interface". When each
        // bridge has only a name key and an interface key, each bridge adds exactly one to the
        // count; any other matching key raises the count too.
        Enumeration<?> properties = p.propertyNames();
        while (properties.hasMoreElements()) {
            Object property = properties.nextElement();
            if (property != null) {
                String propertyName = property.toString();
                if (propertyName.indexOf("network.bridge") != -1 && propertyName.indexOf("interface") == -1) {
                    numberOfBridges++;
                }
            }
        }

        logger.info("number of bridge = " + numberOfBridges);

        String bridgeName = "";
        String interfaceType = "";
        String interfaceName = "";
        String message;

        List<BridgeBean> bridgeBeans = Collections.synchronizedList(new ArrayList<BridgeBean>());
        List<BondBean> bondBeans = Collections.synchronizedList(new ArrayList<BondBean>());
        List<VLanBean> vlanBeans = Collections.synchronizedList(new ArrayList<VLanBean>());

        // Bridges are read by index from 1 up to the count, so numbering must run contiguously
        // from 1. A gap or an extra counted key leads to an index with no name, which throws.
        for (int i = 1; i <= numberOfBridges; i++) {
            bridgeName = p.getProperty(TemplateConfig.EPW_NETWORK_BRIDGE + i + ".name");
            // Name, interface and type are checked in this order, each being required and
            // non-blank, and each value is trimmed before use. The first missing one throws,
            // ending the whole operation.
            if (bridgeName != null && !bridgeName.trim().equals("")) {
                bridgeName = bridgeName.trim();
                logger.info(TemplateConfig.EPW_NETWORK_BRIDGE + i + ".name -> " + bridgeName);
            } else {
                message = TemplateConfig.EPW_NETWORK_BRIDGE + i + ".name is null or empty";
                logger.error(message);
                throw new LocalizedException(message);
            }

            interfaceName = p.getProperty(TemplateConfig.EPW_NETWORK_BRIDGE + i + ".interface");
            if (interfaceName != null && !interfaceName.trim().equals("")) {
                interfaceName = interfaceName.trim();
                logger.info(TemplateConfig.EPW_NETWORK_BRIDGE + i + ".interface -> " + interfaceName);
            } else {
                message = TemplateConfig.EPW_NETWORK_BRIDGE + i + ".interface is null or empty";
                logger.error(message);
                throw new LocalizedException(message);

            }

            // The interface type is looked up under the interface's own key, not the bridge's, so
            // several bridges may refer to interfaces defined elsewhere in the file.
            interfaceType = p.getProperty(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".type");
            if (interfaceType != null && !interfaceType.trim().equals("")) {
                interfaceType = interfaceType.trim();
                logger.info(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".type -> " + interfaceType);
            } else {
                message = TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".type is null or empty";
                logger.error(message);
                throw new LocalizedException(message);
            }

            // based on the interface type, we create subsequent bean objects
            if (interfaceType.equals("physical")) {
                BridgeBean bridgeBean = createBridgeBean(bridgeName, interfaceName, p);
                bridgeBeans.add(bridgeBean);
            } else if (interfaceType.equals("bond")) {
                BondBean bondBean = createBondBean(bridgeName, interfaceName, p);
                bondBeans.add(bondBean);
            } else if (interfaceType.equals("vlan")) {
                VLanBean vlanBean = createVLanBean(bridgeName, interfaceName, p);
                vlanBeans.add(vlanBean);
            } else {
                message = TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".type is not a supported interface type";
                logger.error(message);
                throw new LocalizedException(message);
            }
        }

        // The network data bean is set only after every bridge has been processed without error,
        // so a failure partway leaves the template's existing network data untouched. With zero
        // bridges, the template is likewise left as it was.
        if (numberOfBridges > 0) {
            SPNetworkDataBean networkDataBean = new SPNetworkDataBean();
            networkDataBean.setBridgeBeans(bridgeBeans);
            networkDataBean.setBondBeans(bondBeans);
            networkDataBean.setVlanBeans(vlanBeans);
            parsedTemplate.setNetworkDataBean(networkDataBean);
        }
    }

    private BridgeBean createBridgeBean(String bridgeName, String interfaceName, Properties p) throws LocalizedException {

        BridgeBean bridgeBean = new BridgeBean();

        bridgeBean.setName(bridgeName);
        InterfaceBean interfaceBean = new InterfaceBean();
        interfaceBean.setInterfaceName(interfaceName);
        List<String> devices = new ArrayList<String>();
        // A physical interface uses only device.1; any further device entries are ignored here.
        String device = p.getProperty(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".device.1");
        if (device != null && !device.trim().equals("")) {
            device = device.trim();
            logger.info(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".device.1 -> " + device);
            devices.add(device);

            // IP, netmask and gateway are keyed by bridge name, not interface name. The netmask
            // value is read from the ".prefix" key.
            String ip = p.getProperty(bridgeName + ".ip");
            String netmask = p.getProperty(bridgeName + ".prefix");
            String gateway = p.getProperty(bridgeName + ".gateway");
            logger.info(bridgeName + ".ip  -> " + ip);
            logger.info(bridgeName + ".netmask -> " + netmask);
            logger.info(bridgeName + ".gateway -> " + gateway);
            // Runs before any values are stored, so an invalid address throws and no bean is
            // returned.
            validateNetworkProperties(ip, netmask, gateway, bridgeName);
            String ipv6 = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_ADDRESS);
            String ipv6prefixlen = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_PREFIX_LEN);
            String ipv6gateway = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_GATEWAY);
            logger.info(bridgeName + ".ipv6 -> " + ipv6);
            logger.info(bridgeName + ".ipv6prefixlen -> " + ipv6prefixlen);
            logger.info(bridgeName + ".ipv6gateway -> " + ipv6gateway);
            interfaceBean.setDevices(devices);
            bridgeBean.setInf(interfaceBean);
            bridgeBean.setGateway(gateway);
            bridgeBean.setIp(ip);
            bridgeBean.setNetmask(netmask);
            // IPv6 is stored as address and prefix length joined by "/", so "fd00::1" with "64"
            // gives "fd00::1/64". It is stored only when both are present, whereas the IPv6
            // gateway is stored even when null.
            if (ipv6 != null && ipv6prefixlen != null) {
                bridgeBean.setIpv6(ipv6 + "/" + ipv6prefixlen);
            }
            bridgeBean.setIpv6Gateway(ipv6gateway);
        } else {
            String message = TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".device.1 is null or empty";
            logger.error(message);
            throw new LocalizedException(message);
        }
        return bridgeBean;
    }

    private BondBean createBondBean(String bridgeName, String interfaceName, Properties p) throws LocalizedException {

        BondBean bondBean = new BondBean();
        bondBean.setBridge(bridgeName);
        // The bond is named after the interface and records the bridge name separately.
        bondBean.setName(interfaceName);
        List<String> devices = new ArrayList<String>();
        // Collects device.1 through device.NUMBER_OF_DEVICES and skips missing ones, so gaps are
        // allowed: device.1 and device.3 give a two-entry list. Values are added untrimmed, and an
        // empty list is not rejected.
        for (int j = 1; j <= TemplateConfig.NUMBER_OF_DEVICES; j++) {
            String device = p.getProperty(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".device." + j);
            if (device != null) {
                devices.add(device);
            }
        }

        String opts = p.getProperty(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".options");
        BondOpts bondOpts = new BondOpts();
        // Without an options entry, the bond keeps a default BondOpts.
        if (opts != null) {
            bondOpts = BondOpts.parseOpts(opts);
        }

        String ip = p.getProperty(bridgeName + ".ip");
        String netmask = p.getProperty(bridgeName + ".prefix");
        String gateway = p.getProperty(bridgeName + ".gateway");
        logger.info(bridgeName + ".ip  -> " + ip);
        logger.info(bridgeName + ".netmask -> " + netmask);
        logger.info(bridgeName + ".gateway -> " + gateway);
        validateNetworkProperties(ip, netmask, gateway, bridgeName);
        // The IPv6 values are read and logged only; they are not stored on the bond bean.
        String ip6 = p.getProperty(bridgeName + ".ip6");
        String ip6netmask = p.getProperty(bridgeName + ".ip6prefix");
        String ip6gateway = p.getProperty(bridgeName + ".ip6gateway");
        logger.info(bridgeName + ".ip6 -> " + ip6);
        logger.info(bridgeName + ".ip6netmask -> " + ip6netmask);
        logger.info(bridgeName + ".ip6gateway -> " + ip6gateway);
        bondBean.setSlaves(devices);
        bondBean.setOptions(bondOpts);
        bondBean.setGateway(gateway);
        bondBean.setIp(ip);
        bondBean.setNetmask(netmask);
        return bondBean;
    }

    private VLanBean createVLanBean(String bridgeName, String interfaceName, Properties p) throws LocalizedException {

        VLanBean vlanBean = new VLanBean();
        // The VLAN bean is named after the bridge, unlike the bond bean, which takes the interface
        // name.
        vlanBean.setName(bridgeName);
        InterfaceBean interfaceBean = new InterfaceBean();
        interfaceBean.setInterfaceName(interfaceName);

        List<String> devices = new ArrayList<String>();
        // Collects devices the same way as for a bond: indexes 1 to NUMBER_OF_DEVICES, missing
        // entries skipped, no trimming.
        for (int j = 1; j <= TemplateConfig.NUMBER_OF_DEVICES; j++) {
            String device = p.getProperty(TemplateConfig.EPW_NETWOR_INTERFACE + interfaceName + ".device." + j);
            if (device != null) {
                devices.add(device);
            }
        }

        String ip = p.getProperty(bridgeName + ".ip");
        String netmask = p.getProperty(bridgeName + ".prefix");
        String gateway = p.getProperty(bridgeName + ".gateway");
        logger.info(bridgeName + ".ip  -> " + ip);
        logger.info(bridgeName + ".netmask -> " + netmask);
        logger.info(bridgeName + ".gateway -> " + gateway);
        validateNetworkProperties(ip, netmask, gateway, bridgeName);
        // The IPv6 values are logged but not stored on the VLAN bean.
        String ipv6 = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_ADDRESS);
        String ipv6prefixlen = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_PREFIX_LEN);
        String ipv6gateway = p.getProperty(bridgeName + "." + TemplateConfig.EPW_BRIDGE_IPV6_GATEWAY);
        logger.info(bridgeName + ".ipv6 -> " + ipv6);
        logger.info(bridgeName + ".ipv6prefixlen -> " + ipv6prefixlen);
        logger.info(bridgeName + ".ipv6gateway -> " + ipv6gateway);
        interfaceBean.setDevices(devices);
        vlanBean.setInf(interfaceBean);
        vlanBean.setGateway(gateway);
        vlanBean.setIp(ip);
        vlanBean.setNetmask(netmask);

        return vlanBean;
    }

    /**
     * Null or blank values are skipped, so all three are optional. Non-blank values are checked in
     * the order IP, netmask, gateway, and the first invalid one throws.
     */
    private void validateNetworkProperties(String ip, String netmask, String gateway, String bridgeName) throws LocalizedException {
        String message;
        if (ip != null && !ip.trim().equals("")) {
            if (!IpAddressValidator.validate(ip)) {
                message = "The IP address for bridge " + bridgeName + "is invalid";
                logger.error(message);
                throw new LocalizedException(message);
            }
        }
        if (netmask != null && !netmask.trim().equals("")) {
            if (!IpAddressValidator.validate(netmask)) {
                message = "The netmask for bridge " + bridgeName + "is invalid";
                logger.error(message);
                throw new LocalizedException(message);
            }
        }
        if (gateway != null && !gateway.trim().equals("")) {
            if (!IpAddressValidator.validate(gateway)) {
                message = "The gateway for bridge " + bridgeName + "is invalid";
                logger.error(message);
                throw new LocalizedException(message);
            }
        }
    }

    /**
     * Process WebLM information from epw file
     * 
     * @param templateBean
     * @throws com.jaltatia.vsp.common.LocalizedException
     */
    public void processWebLMProps(TemplateBean templateBean) throws LocalizedException {
        boolean saveConfigBean = false;
        // Starts from the stored configuration so that keys absent from the EPW file keep their
        // saved values.
        VspConfigurationBean configBean = new VspConfigurationBean();

        configBean.loadFromFile();

        // Each WebLM key is optional, and presence is tested with containsKey. An empty value
        // therefore still overrides the stored one for host and path.
        if (templateBean.getEpwProps().containsKey("weblmHost")) {
            configBean.setWebLMHost(templateBean.getEpwProps().getProperty("weblmHost"));
            saveConfigBean = true;
        }
        if (templateBean.getEpwProps().containsKey("weblmPort")) {
            try {
                // A non-integer port is logged and skipped; the other keys are still applied, and
                // this entry alone does not trigger a save.
                configBean.setWebLMPort(Integer.parseInt(templateBean.getEpwProps().getProperty("weblmPort")));
                saveConfigBean = true;
            } catch (Exception e) {
                logger.error("Could not convert WebLM Port from epw file into an integer.", e);
            }
        }
        if (templateBean.getEpwProps().containsKey("weblmPath")) {
            configBean.setWebLMPath(templateBean.getEpwProps().getProperty("weblmPath"));
            saveConfigBean = true;
        }
        if (templateBean.getEpwProps().containsKey("weblmSSL")) {
            try {
                // parseBoolean does not throw; any value other than a case-insensitive "true" sets
                // SSL to false.
                configBean.setIsWebLMSSL(Boolean.parseBoolean(templateBean.getEpwProps().getProperty("weblmSSL")));
                saveConfigBean = true;
            } catch (Exception e) {
                logger.error("Could not convert weblmSSL from epw file into a boolean.", e);
            }
        }
        // Saves only when at least one value was applied. A save failure is rethrown as a
        // LocalizedException carrying the exception's class and message.
        if (saveConfigBean) {
            try {
                configBean.save();
            } catch (Exception e) {
                throw new LocalizedException(e.getClass() + ": " + e.getMessage());
            }
        }
    }
}
