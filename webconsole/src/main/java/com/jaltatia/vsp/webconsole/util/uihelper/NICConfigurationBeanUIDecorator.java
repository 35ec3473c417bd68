/*
 * Extends the NIC configuration bean with four string slots for validation results on the NIC
 * name, IP address, default gateway and subnet mask. The no-argument constructor leaves them null,
 * and the copying constructor also transfers those four configuration values from an existing
 * NICConfigurationBean.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;

public class NICConfigurationBeanUIDecorator extends NICConfigurationBean {

    /**
     * serialVersionUID - long
     */
    private static final long serialVersionUID = 1L;

    /**
     * Validation result text for the NIC name; null, as set by both constructors, means no result
     * has been recorded. The three fields below follow the same convention.
     */
    private String nameValidationResult;

    private String ipAddressValidationResult;

    private String defaultGatewayValidationResult;

    private String subnetMaskValidationResult;

    public NICConfigurationBeanUIDecorator() {
        setNameValidationResult(null);

        setIpAddressValidationResult(null);

        setDefaultGatewayValidationResult(null);

        setSubnetMaskValidationResult(null);
    }

    public NICConfigurationBeanUIDecorator(NICConfigurationBean nic) {
        // Chains to the no-argument constructor, so all four result fields start null before the
        // values are copied.
        this();

        // nic must not be null, since this first getter call would otherwise throw
        // NullPointerException; only the gateway, IP address, name and subnet mask are copied.
        setDefaultGateway(nic.getDefaultGateway());

        setIpAddress(nic.getIpAddress());

        setName(nic.getName());

        setSubnetMask(nic.getSubnetMask());
    }

    public String getNameValidationResult() {
        return nameValidationResult;
    }

    public void setNameValidationResult(String nameValidationResult) {
        this.nameValidationResult = nameValidationResult;
    }

    public String getIpAddressValidationResult() {
        return ipAddressValidationResult;
    }

    public void setIpAddressValidationResult(String ipAddressValidationResult) {
        this.ipAddressValidationResult = ipAddressValidationResult;
    }

    public String getDefaultGatewayValidationResult() {
        return defaultGatewayValidationResult;
    }

    public void setDefaultGatewayValidationResult(
            String defaultGatewayValidationResult) {
        this.defaultGatewayValidationResult = defaultGatewayValidationResult;
    }

    public String getSubnetMaskValidationResult() {
        return subnetMaskValidationResult;
    }

    public void setSubnetMaskValidationResult(String subnetMaskValidationResult) {
        this.subnetMaskValidationResult = subnetMaskValidationResult;
    }

}
