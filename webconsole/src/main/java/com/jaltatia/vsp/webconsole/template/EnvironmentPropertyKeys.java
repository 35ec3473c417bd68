/*
 * Holds only public string constants: the names of entries in a template environment property set,
 * with no methods or state. Most are plain literals. Each ..._POSTFIX constant and each of the
 * three Platform keys is built by joining words with TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR, so
 * every composite key changes together if that separator changes. Keys come in families: an IPv4
 * key with an _ipv6 twin and, for several URLs, further _S and _S_ipv6 variants.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;

/**
 * Every member is public static final, so each literal-valued constant is a compile-time constant
 * inlined into the classes that read it; changing a value here takes effect there only after they
 * are recompiled.
 */
public class EnvironmentPropertyKeys {

	public static final String ENV_IPV6_ACTIVE = "ipv6Active";

	public static final String ENV_DEFAULTDNS_KEY = "DefaultDNS";
    public static final String ENV_DEFAULTGATEWAY_KEY = "DefaultGateway";
    public static final String ENV_DEFAULTGATEWAY_IPV6_KEY = "DefaultGateway_ipv6";
    public static final String ENV_DEFAULTSUBNETMASK_KEY = "DefaultNetmask";
    public static final String ENV_DEFAULTSUBNETMASK_IPV6_KEY = "DefaultNetmask_ipv6";
    public static final String ENV_DEFAULTDOMAIN_KEY = "DefaultDomain";
    public static final String ENV_DEFAULTSEARCHLIST_KEY = "DefaultSearchList";
    /**
     * Each URL kind has four keys built from one base name: base, base_S, base_ipv6 and
     * base_S_ipv6; the _S part always comes before _ipv6, e.g. VSP_SANITY_URL_S_ipv6.
     */
    public static final String ENV_VSP_SANITY_URL_KEY = "VSP_SANITY_URL";
    public static final String ENV_VSP_SANITY_URL_KEY_S = "VSP_SANITY_URL_S";
    public static final String ENV_VSP_SANITY_URL_IPV6_KEY = "VSP_SANITY_URL_ipv6";
    public static final String ENV_VSP_SANITY_URL_IPV6_KEY_S = "VSP_SANITY_URL_S_ipv6";
    public static final String ENV_WEBLM_URL_KEY = "VSP_WEBLM_URL";
    public static final String ENV_VSP_UPDATE_URL_KEY = "VSP_UPDATE_URL";
    public static final String ENV_VSP_UPDATE_URL_KEY_S = "VSP_UPDATE_URL_S";
    public static final String ENV_VSP_UPDATE_URL_IPV6_KEY = "VSP_UPDATE_URL_ipv6";
    public static final String ENV_VSP_UPDATE_URL_IPV6_KEY_S = "VSP_UPDATE_URL_S_ipv6";
    public static final String ENV_SOH_URL_KEY = "SOH_URL";
    public static final String ENV_SOH_URL_KEY_S = "SOH_URL_S";
    public static final String ENV_SOH_URL_IPV6_KEY = "SOH_URL_ipv6";
    public static final String ENV_SOH_URL_IPV6_KEY_S = "SOH_URL_S_ipv6";
    public static final String ENV_FRONT_PANEL_DISPLAY_URL_KEY = "FRONT_PANEL_DISPLAY_URL";
    public static final String ENV_FRONT_PANEL_DISPLAY_URL_KEY_S = "FRONT_PANEL_DISPLAY_URL_S";
    public static final String ENV_FRONT_PANEL_DISPLAY_URL_IPV6_KEY = "FRONT_PANEL_DISPLAY_URL_ipv6";
    public static final String ENV_FRONT_PANEL_DISPLAY_URL_IPV6_KEY_S = "FRONT_PANEL_DISPLAY_URL_S_ipv6";    
    public static final String ENV_VSP_PUBLIC_KEY = "vspPublicKey";
    public static final String ENV_KEYBOARDY_LAYOUT_KEY = "KeyboardLayout";
    public static final String ENV_SNMPADDR_KEY = "SnmpAddr";
    public static final String ENV_SNMPADDR_IPV6_KEY = "SnmpAddr_ipv6";
    public static final String ENV_TIMEZONE_KEY = "TimeZone";
    public static final String ENV_HWADDR_KEY = "HWADDR";
    /**
     * Count key for the IPv4 static routes; the four prefixes below end in an underscore so an
     * appended suffix stays separate, e.g. "static_route_" + "2" gives "static_route_2".
     */
    public static final String ENV_STATIC_ROUTE_NUMBER = "number_static_routes";
    public static final String ENV_STATIC_ROUTE_PREFIX_ADDRESS = "static_route_";
    public static final String ENV_STATIC_ROUTE_PREFIX_NETMASK = "static_netmask_";
    public static final String ENV_STATIC_ROUTE_PREFIX_GATEWAY = "static_via_";
    public static final String ENV_STATIC_ROUTE_PREFIX_DEVICE = "static_dev_";
    /**
     * IPv6 counterparts of the route keys above, each starting "ipv6_", with a prefix-length
     * prefix in place of the netmask prefix.
     */
    public static final String ENV_IPV6_STATIC_ROUTE_NUMBER = "ipv6_number_static_routes";
    public static final String ENV_IPV6_STATIC_ROUTE_PREFIX_ADDRESS = "ipv6_static_route_";
    public static final String ENV_IPV6_STATIC_ROUTE_PREFIX_PREFIX_LENGTH = "ipv6_static_prefixlen_";
    public static final String ENV_IPV6_STATIC_ROUTE_PREFIX_GATEWAY = "ipv6_static_via_";
    public static final String ENV_IPV6_STATIC_ROUTE_PREFIX_DEVICE = "ipv6_static_dev_";
    /**
     * The text is "Platform", the template separator and a word, so these values follow
     * TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR rather than being fixed literals.
     */
    public static final String ENV_PLATFORMPRODUCT_KEY = "Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Product";
    public static final String ENV_PLATFORMVENDER_KEY = "Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Vendor";
    public static final String ENV_PLATFORMVERSION_KEY = "Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Version";
    /**
     * Each of these ..._KEY words has a ..._POSTFIX twin that is the same word preceded by
     * KEY_DELIMITER, so the twin can be matched against the end of a composite key.
     */
    public static final String ENV_DNS_KEY = "dns";
    /**
     * KEY_DELIMITER is reached through the class name because it is declared further down, where a
     * simple name would be an illegal forward reference.
     */
    public static final String ENV_DNS_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "dns";
    public static final String ENV_GATEWAY_KEY = "gateway";
    public static final String ENV_GATEWAY_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "gateway";
    public static final String ENV_NETMASK_KEY = "netmask";
    public static final String ENV_NETMASK_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "netmask";
    /**
     * Holds the same string as ENV_DEFAULTSUBNETMASK_KEY, so both constants address one entry;
     * changing only one of them would split it into two.
     */
    public static final String ENV_DEFAULTNETMASK_KEY = "DefaultNetmask";
    public static final String ENV_DEFAULTTIMEZONE_KEY = "DefaultTimezone";
    public static final String ENV_PROXY = "httpsproxy";
    public static final String ENV_DOM0_ETH0_IP_KEY = "base1_ip";
    public static final String ENV_DOM0_ETH1_IP_KEY = "base2_ip";
    public static final String ENV_DOM0_ETH0_IP_IPV6_KEY = "base1_ipv6";
    public static final String ENV_CDOM_IP_KEY = "cdom_ip";
    public static final String ENV_CDOM_IP_IPV6_KEY = "cdom_ip_ipv6";
    public static final String ENV_PRIVATE_DOM0_IP_KEY = "private_dom0_ip";
    public static final String ENV_PRIVATE_CDOM_IP_KEY = "private_cdom_ip";
    public static final String ENV_PRIVATE_NETMASK = "private_netmask";
    public static final String ENV_SYSLOGADDR_KEY = "sysLogAddr";
    public static final String ENV_SYSLOGADDR_IPV6_KEY = "sysLogAddr_ipv6";
    public static final String ENV_WEBLMADDR_KEY = "weblmAddr";
    public static final String ENV_LDAP_URI_KEY = "ldapUri";
    public static final String ENV_LDAP_URI_IPV6_KEY = "ldapUri_ipv6";
    public static final String ENV_LDAP_URI_KEY_S = "ldapsUri";
    public static final String ENV_LDAP_URI_IPV6_KEY_S = "ldapsUri_ipv6";
    public static final String ENV_LDAP_BASE_KEY = "ldapBaseDn";
    
    public static final String ENV_DOM0_VSP = "dom0.vsp";
    public static final String ENV_DOM0_IPV6_VSP = "dom0.vsp_ipv6";
    public static final String ENV_CDOM_VSP = "cdom.vsp";
    public static final String ENV_CDOM_IPV6_VSP = "cdom.vsp_ipv6";
    
    /**
     * All ENV_ENT_LDAP_ keys share the literal prefix "ent_ldap_"; only key names are held here,
     * never the values such as the password.
     */
    public static final String ENV_ENT_LDAP_URL = "ent_ldap_providerURL";
    public static final String ENV_ENT_LDAP_BASE_DN = "ent_ldap_baseDN";
    public static final String ENV_ENT_LDAP_USERNAME = "ent_ldap_userName";
    public static final String ENV_ENT_LDAP_PASSWORD = "ent_ldap_userPassword";
    public static final String ENV_ENT_LDAP_USERATTRIBUTE = "ent_ldap_userAttribute";
    public static final String ENV_ENT_LDAP_ADMIN_ATTRS = "ent_ldap_adminAttrs";
    public static final String ENV_ENT_LDAP_ADV_ADMIN_ATTRS = "ent_ldap_advancedAdminAttrs";
    public static final String ENV_ENT_LDAP_GROUP_SEARCH_BASE_ENABLED = "ent_ldap_groupSearchBaseEnabled";
    public static final String ENV_ENT_LDAP_GROUP_SEARCH_BASE = "ent_ldap_groupSearchBase";
    public static final String ENV_ENT_LDAP_GROUP_SEARCH_USE_FULL_USER_DN = "ent_ldap_groupSearchUseFullUserDn";
    public static final String ENV_ENT_LDAP_GROUP_SEARCH_CHOSEN_SEARCH_SCOPE = "ent_ldap_groupSearchChosenSearchScope";
        
    /**
     * Alias of TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR; every ..._POSTFIX constant begins with
     * it.
     */
    public static final String KEY_DELIMITER = TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
    public static final String VALUE_DELIMITER = ",";

    public static final String ENV_IP_KEY = "ip";
    public static final String ENV_IP_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "ip";
    public static final String ENV_IPV6_KEY = "ipV6";
    public static final String ENV_IPV6_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "ipV6";
    public static final String ENV_HOSTNAME_KEY = "hostname";
    public static final String ENV_HOSTNAME_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "hostname";
    /**
     * DOMAIN_VERSION is this token followed by ".version"; the token stays literal text in the key
     * until some caller substitutes a system id for it.
     */
    public static final String VIRTUAL_SYSTEM_ID_PLACEHOLDER = "#virtualSystemId#";
    public static final String DOMAIN_VERSION = VIRTUAL_SYSTEM_ID_PLACEHOLDER + ".version";

    public static final String ENV_ADDRESSFAMILY_KEY = "addressfamily";
    public static final String ENV_ADDRESSFAMLIY_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "addressfamily";
    public static final String ENV_ALARMID_KEY = "alarmid";
    public static final String ENV_ALARMID_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + "alarmid";
}
