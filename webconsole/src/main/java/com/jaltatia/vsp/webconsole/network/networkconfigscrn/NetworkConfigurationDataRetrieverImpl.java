/*
 * Builds the network screen's data bean by handing each section to the GUI retriever given at
 * construction. load calls the retriever four times, in this order: general settings, physical
 * interfaces, virtual bridges, then bonds. It stores each result on a new bean.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;

/**
 * This class provides implementation for fetching configuration related data from Domain-0 and Cdom.
 */
public class NetworkConfigurationDataRetrieverImpl implements NetworkConfigurationDataRetriever {
    private static Logger logger = LoggerHelper.getLogger(NetworkConfigurationDataRetrieverImpl.class);
    private NetworkConfigurationDataRetrieverForGUI networkConfigDataRetrieverForGUI;
    
    /**
     * The retriever is kept exactly as passed, so any command-cache setting applied to it also
     * holds for every load.
     */
    public NetworkConfigurationDataRetrieverImpl(NetworkConfigurationDataRetrieverForGUI networkConfigDataRetrieverForGUI) {
        this.networkConfigDataRetrieverForGUI = networkConfigDataRetrieverForGUI;
    }
    
    @Override
    public void save(NetworkDataBean network) {
        //TODO not implemented yet        
    }

    /**
     * This method returns a bean object containing the fetched network details.
     * @return
     */
    @Override
    public NetworkDataBean load() {
        // A fresh bean is built on each call, so two loads never share a result object.
        NetworkDataBean network = new NetworkDataBean();
        
        network.setGeneralNetworkSettings(networkConfigDataRetrieverForGUI.retrieveGeneralNetworkSettings());
        network.setPhysicalNetworkInterfaces(networkConfigDataRetrieverForGUI.retrievePhysicalNetworkInterfaces());
        network.setVirtualBridges(networkConfigDataRetrieverForGUI.retrieveVirtualBridgeInfo());
        network.setBonds(networkConfigDataRetrieverForGUI.retrieveBondInfo());
        
        return network;
    }

}
