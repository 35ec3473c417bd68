package com.jaltatia.vsp.webconsole.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The OVF DeploymentOptionSection: the hardware configurations the template offers.
 */
public class DeploymentOptionSectionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    List<ConfigurationBean> configurationBeans = new ArrayList<ConfigurationBean>();

    public DeploymentOptionSectionBean() {
    }

    /**
     * Callers add to the returned list.
     */
    public List<ConfigurationBean> getConfigurationBeans() {
        return configurationBeans;
    }
}
