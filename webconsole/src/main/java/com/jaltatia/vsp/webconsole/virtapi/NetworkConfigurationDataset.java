package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.OptimisticLockException;
import com.jaltatia.vsp.webconsole.util.network.SystemNetworkConfigurationManager;
import com.jaltatia.vsp.webconsole.util.network.TemplateNetworkConfigurationManager;

/**
 *
 * Manage network configuration data
 *
 *
 */
public class NetworkConfigurationDataset {

    /**
     * Unlike the other datasets, this class neither extends Dataset nor implements Serializable.
     */
    private static Logger logger = LoggerHelper.getLogger(NetworkConfigurationDataset.class);


    /**
     * Load NetworkConfigurationBean
     *
     * This reads the system network configuration and the template
     * network configuration.
     */
    public NetworkConfigurationBean load() {
        // The managers are created on each call, so no state carries over between load and save.
        NetworkConfigurationBean config = new NetworkConfigurationBean();

        /*
         * Retrieve system network information
         */
        SystemNetworkConfigurationManager networkInfoManager = new SystemNetworkConfigurationManager();
        // System settings load first, then the template manager fills the same bean, so any field
        // both set ends up with the template value.
        networkInfoManager.load(config);

        /*
         * Get network configuration from template
         */
        TemplateNetworkConfigurationManager templateNetworkConfigurationManager = new TemplateNetworkConfigurationManager();
        templateNetworkConfigurationManager.load(config);
        return config;
    }

	/**
	 * Save network configuration information.
	 *
	 * This writes the system network configuration and the template
	 * network configuration.
	 * @param config
	 * @param oldConfig
	 * @throws OptimisticLockException
	 */
    public void save(NetworkConfigurationBean config, NetworkConfigurationBean oldConfig) throws OptimisticLockException {

        /*
         * Apply any changes to system network configuration
         */
        SystemNetworkConfigurationManager networkInfoManager = new SystemNetworkConfigurationManager();
        // Only the system manager receives oldConfig. The system configuration is written first;
        // if this throws, the template is not touched, but if the template save throws, the system
        // changes stay applied.
        networkInfoManager.save(config,oldConfig);

        /*
         * Apply any changes to template network configuration (updates template with changes)
         */
        TemplateNetworkConfigurationManager templateNetworkConfigurationManager = new TemplateNetworkConfigurationManager();
        templateNetworkConfigurationManager.save(config);
    }
}
