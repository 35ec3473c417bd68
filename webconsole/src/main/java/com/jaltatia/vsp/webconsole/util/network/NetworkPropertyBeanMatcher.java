/*
 * Tells TemplateBeanHelper which template properties are network settings. A property matches when
 * its key ends with the delimiter followed by ip, netmask, gateway, hostname or the address family
 * postfix. It also matches when its key equals ip, hostname or addressfamily, or when its
 * qualifier starts with ip(.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.vsp.webconsole.template.EnvironmentPropertyKeys;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;

public class NetworkPropertyBeanMatcher implements TemplateBeanHelper.PropertyBeanMatcher {

    /**
     * Each postfix includes the delimiter, so a key matches only when the delimiter sits right
     * before the suffix.
     */
    public static final String OVF_IP_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER+"ip";
    public static final String OVF_IP_KEY="ip";
    public static final String OVF_NETMASK_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER+"netmask";
    public static final String OVF_GATEWAY_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER+"gateway";
    public static final String OVF_HOSTNAME_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER+"hostname";
    public static final String OVF_HOSTNAME_KEY = "hostname";
    public static final String OVF_QUALIFIER_NETWORK_PREFIX ="ip(";
    
    
    @Override
    public boolean isMatch(PropertyBean propertyBean) {
        // A null bean or null key returns false before the qualifier is checked, so such a
        // property never matches, even with an ip( qualifier.
        if (propertyBean == null || propertyBean.getKey() == null) return false;
        // All key and qualifier comparisons are case sensitive.
        if (
                propertyBean.getKey().endsWith(OVF_IP_POSTFIX) ||
                propertyBean.getKey().equals(OVF_IP_KEY) ||
                propertyBean.getKey().endsWith(OVF_NETMASK_POSTFIX) ||
                propertyBean.getKey().endsWith(OVF_GATEWAY_POSTFIX) ||
                propertyBean.getKey().endsWith(OVF_HOSTNAME_POSTFIX) ||
                propertyBean.getKey().equals(OVF_HOSTNAME_KEY) ||
                propertyBean.getKey().endsWith(EnvironmentPropertyKeys.ENV_ADDRESSFAMLIY_POSTFIX) ||
                propertyBean.getKey().equals("addressfamily") ||
                (propertyBean.getQualifier() != null && propertyBean.getQualifier().startsWith(OVF_QUALIFIER_NETWORK_PREFIX))){
            return true;
        }
        return false;
    }

}
