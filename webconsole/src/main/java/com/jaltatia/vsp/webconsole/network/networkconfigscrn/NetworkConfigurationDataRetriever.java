package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;

/**
 * Loads and saves the whole network configuration as one NetworkDataBean.
 */
public interface NetworkConfigurationDataRetriever {
    
    NetworkDataBean load();
    
    /**
     * This method persists the updated network details entered by the user on 
     * network configuration screen.
     * @param network
     */
    void save(NetworkDataBean network);
}
