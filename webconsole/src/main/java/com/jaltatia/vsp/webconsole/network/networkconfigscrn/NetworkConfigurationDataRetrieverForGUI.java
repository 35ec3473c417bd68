package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.BridgeView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;

import java.util.List;

/**
 * Fetches configuration related data for the GUI.
 */
public interface NetworkConfigurationDataRetrieverForGUI {
    
    /**
     * This API is used to fetch general network settings containing values for default gateway and DNS settings on various 
     * domains.
     * @return
     */
    GeneralNetworkSetting retrieveGeneralNetworkSettings();
    
    /**
     * This API is used to fetch the physical interfaces on Domain-0.
     * @return
     */
    List<PhysicalNetworkInterface> retrievePhysicalNetworkInterfaces();
    
    /**
     * This API is used to fetch all the physical interfaces on Domain-0.
     * 
     * @return
     */
    List<PhysicalNetworkInterface> retrieveAllPhysicalNetworkInterfaces();
    
    /**
     * This API is used to fetch the VLANs.
     * @return
     */
    List<PhysicalNetworkInterface> retrieveVLANs();

    /**
     * This API is used to fetch the bridge interface information present on cdom and on Domain-0.
     * @return
     */
    List<BridgeView> retrieveBridgeViewInfo();
    
    /**
     * This API fetches network interface details of all the domains that are running.
     * 
     * @param bridgeList
     *            cdom bridge interface and dom0 bridge list are passed as a list.
     * @return
     */
    List<DomainView> retrieveDomainViewInfo(List<BridgeView> bridgeList, List<PhysicalNetworkInterface> physicalInterfaces);
    
    /**
     * This API is used to fetch detailed virutal interface information on udom.
     * 
     * @param bridgeInfos
     * @return
     */
    DomainView retrieveUdomSpecificDomainViewInfo(List<DomainView> bridgeInfos);
    
    /**
     * This API is used to fetch detailed virtual interface information on dom0.
     * 
     * @param bridgeInfos
     * @return
     */
    DomainView retrieveDom0SpecificDomainViewInfo(List<DomainView> bridgeInfos);
    
    /**
     * This API is to fetch information of all the virtual bridges available on the system.
     * 
     * @return
     */
    List<VirtualBridge> retrieveVirtualBridgeInfo();
    
    /**
     * This API is to fetch OVF Environment Properties.
     */
    TemplateConfigurableParametersBean retrieveOvfEnvProps();
    
    /**
     * This API checks if template is installed or not.
     */
    public boolean isTemplateInstalled();
    
    /**
     * This API is to fetch bond interface details present on Dom0;
     * @return
     */
    List<BondBean> retrieveBondInfo();

    /**
     * Whether to use command cacher.
     */
    void useCommandResultCache(boolean useCache);
}
