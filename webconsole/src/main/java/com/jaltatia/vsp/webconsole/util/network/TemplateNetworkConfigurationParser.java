/*
 * Copies a network configuration into a Properties set used for a template, and looks up the
 * template's network parameters through TemplateBeanHelper using a NetworkPropertyBeanMatcher.
 * apply first writes the Default* keys from dom0's first NIC and dom0 settings. It then passes the
 * global template parameters, followed by each VM's parameters, to
 * updatePropertiesFromPropertyBeans. Last, it writes keys that hold dom0 and cdom addresses and
 * service URLs. The static getDNSList builds the comma-separated DNS value that apply stores.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.EnvironmentPropertyKeys;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;

import java.util.Properties;

public class TemplateNetworkConfigurationParser extends TemplateBeanHelper {
	private Logger logger = LoggerHelper.getLogger(TemplateNetworkConfigurationParser.class);
	
	public static final String OVF_IP_KEY = "ip";
	/**
	 * Suffix formed by putting the shared key delimiter in front of "ip"; the hostname suffix
	 * below is built the same way.
	 */
	public static final String OVF_IP_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + OVF_IP_KEY;

	public static final String OVF_HOSTNAME_KEY = "hostname";
	public static final String OVF_HOSTNAME_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + OVF_HOSTNAME_KEY;

	public static final String OVF_QUALIFIER_NETWORK_PREFIX = "ip(";


	/**
	 * Searches the template file and extracts network data
	 * 
	 * @return Returns a TemplateConfigurableParametersBean that holds the
	 *         parameters of environment that need to be configured for
	 *         networking
	 */
	public TemplateConfigurableParametersBean retrieveConfigurableNetworkParameters() {
		return TemplateBeanHelper
				.getTemplateConfigurableParameters(new NetworkPropertyBeanMatcher());
	}

	/**
	 * Applies the NetworkConfigBean to the given Properties.
	 */
	public void apply(Properties properties, NetworkConfigurationBean config) {
		// Every value passed to setProperty must be non-null, because Properties is a Hashtable
		// and rejects null values with a NullPointerException. dom0 and cdom are each expected to
		// have at least one NIC, since get(0) on an empty list throws.
		properties
				.setProperty("DefaultDNS",
						getDNSList(config));

		// The first NIC's gateway wins; if it is null or only whitespace, the dom0-level default
		// gateway is used instead.
		String gateway = config.getDom0().getNICS().get(0)
				.getDefaultGateway();
		if (gateway == null || gateway.trim().length() <= 0) {
			gateway = config.getDom0().getDefaultGateway();
		}
		properties.setProperty(
				"DefaultGateway", gateway);

		properties
				.setProperty(
						"DefaultNetmask",
						config.getDom0().getNICS().get(0)
								.getSubnetMask());

		properties.setProperty(
				"DefaultDomain", config
						.getDom0().getDomain());
		properties.setProperty(
				"DefaultSearchList", config
						.getDom0().getSearchList());

		// Global parameters are passed first and then each VM's parameters in list order.
		updatePropertiesFromPropertyBeans(properties, config
				.getTemplateConfigurableParameters().getGlobalParameters());
		for (VMConfigurableParametersBean vmBean : config
				.getTemplateConfigurableParameters().getVmParameters()) {
			updatePropertiesFromPropertyBeans(properties, vmBean
					.getParameters());
		}

		// An absent NIC yields an empty string rather than a missing key. For example, a dom0 with
		// one NIC gives base2_ip = "".
		String base1_ip = "";
		if (config.getDom0().getNICS().size() >= 1)
			base1_ip = config.getDom0().getNICS().get(0).getIpAddress();
		properties.setProperty("base1_ip", base1_ip );

		String base2_ip = "";
		if (config.getDom0().getNICS().size() >= 2)
			base2_ip = config.getDom0().getNICS().get(1).getIpAddress();
		properties.setProperty("base2_ip", base2_ip );

		
		properties.setProperty("VSP_SANITY_URL",
				TemplateConfig.createIpv4SanityURL( config.getCdom().getNICS().get(0).getIpAddress() ));
		properties.setProperty("VSP_SANITY_URL_S",
				TemplateConfig.createSecureSanityURL("cdom.vsp"));

		// The VSP configuration is reloaded from file on every apply call, only to read the WebLM
		// URL.
		VspConfigurationBean config_properties_bean = new VspConfigurationBean();
		config_properties_bean.loadFromFile();
		properties.setProperty("weblmAddr", config_properties_bean.getWebLMURL());
		
		properties.setProperty("dom0.vsp", base1_ip );
		properties.setProperty("cdom.vsp", config.getCdom().getNICS().get(0).getIpAddress() );
		properties.setProperty("ldapUri", "ldap://"+ base1_ip + ":389/" );
		
		properties.setProperty("VSP_UPDATE_URL",
				TemplateConfig.createIpv4UpdateURL( config.getCdom().getNICS().get(0).getIpAddress()));
		properties.setProperty("VSP_UPDATE_URL_S",
				TemplateConfig.createSecureUpdateURL("cdom.vsp"));
		
		properties.setProperty("SOH_URL",
				TemplateConfig.createIpv4SOHURL(config.getCdom().getNICS().get(0).getIpAddress()));
		properties.setProperty("SOH_URL_S",
				TemplateConfig.createSecureSOHURL("cdom.vsp"));
		properties.setProperty("FRONT_PANEL_DISPLAY_URL",
				TemplateConfig.createIpv4FrontPanelDisplayURL(config.getCdom().getNICS().get(0).getIpAddress()));
		properties.setProperty("FRONT_PANEL_DISPLAY_URL_S",
				TemplateConfig.createSecureFrontPanelDisplayURL("cdom.vsp"));
		properties.setProperty("SnmpAddr",
				TemplateConfig.createSnmpURL(config.getCdom().getNICS().get(0).getIpAddress()));
		properties.setProperty("sysLogAddr",
				config.getCdom().getNICS().get(0).getIpAddress());
		properties.setProperty("vspPublicKey", 
				TemplateBean.readVspPublicKey());
		properties.setProperty("cdom_ip", 
				config.getCdom().getNICS().get(0).getIpAddress());
	}

	public static String getDNSList(NetworkConfigurationBean config) {
		String primary = "";
		if (config.getDom0().getPrimaryDNS() != null
				&& config.getDom0().getPrimaryDNS().length() > 0) {
			primary = config.getDom0().getPrimaryDNS();
		}
		if (config.getDom0().getSecondaryDNS() != null
				&& config.getDom0().getSecondaryDNS().length() > 0) {
			if (primary != null && primary.length() > 0) {
				primary = primary +","
						+ config.getDom0().getSecondaryDNS();
			} else {
				primary = config.getDom0().getSecondaryDNS();
			}
		}
		if (primary != null
				&& primary.trim().endsWith(",")) {
			primary = primary.trim();
			primary = primary.substring(0, primary
					.length() - 1);
		}
		return primary;
	}
}
