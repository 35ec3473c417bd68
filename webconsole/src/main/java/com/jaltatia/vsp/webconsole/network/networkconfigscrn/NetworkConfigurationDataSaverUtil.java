package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.util.network.CommandToRunLater;

import java.util.List;

/**
 * Saves network related settings.
 */
public interface NetworkConfigurationDataSaverUtil {
    /**
     * 
     * @param gateway
     */
    void saveDefaultGateway(String gateway);
    
    /**
     * 
     * @param gateway
     */
    void saveIpv6DefaultGateway(String gateway);

    /**
     * This method saves the DNS fetched from UI.
     * @param dnsList
     */
    void saveDNSInfo(String[] dnsList);
    /**
     * Takes one entry, unlike saveDNSInfo, which replaces the whole list.
     */
    void removeDNSInfo(String dns);
    
    /**
     * This method saves the DNS search string fetched from UI.
     * @param string
     */
    void saveSearchString(String string);
    
    /**
     * This method saves the hostname fetched from UI.
     * @param newHostname
     */
    void saveHostname(String ipAddress, String oldHostname, String newHostname, String domain);
    
    /**
     * This method saves the physical interface details on DOMAIN-O.
     * @param pni
     */
    void saveEthInfoOnDom0(PhysicalNetworkInterface pni);
    
    /**
     * This method saves the interface details on DOMAIN-O.
     * @param domainInfo
     */
    List<CommandToRunLater> saveEthInfoOnDom0(DomainView domainInfo);
    
    /**
     * This method saves the bridge related info on dom0
     * @param pni
     */
    List<CommandToRunLater> saveBridgeInfoOnDom0(PhysicalNetworkInterface pni);
    
    /**
     * This method saves the bridge information of the passed virtual bridge.
     * @param vb
     * @return
     */
    List<CommandToRunLater> saveBridgeInfo(VirtualBridge vb);
    
    /**
     * This method saves the the physical interface details of udom on cdom.
     * @param domainInfo
     * @return
     */
    List<CommandToRunLater> saveEthInfoOnCdom(DomainView domainInfo);
    
    /**
     * Add bond information corresponding to the passed bond object.
     * @param bond
     */
    void addBondInfoOnDom0(BondBean bond);
    
    /**
     * Update bond information corresponding to the passed bond object. 
     * @param bond
     */
    void updateBondInfoOnDom0(BondBean bond);
    
    /**
     * Remove bond information corresponding to the passed bond object. 
     * @param bond
     */
    void removeBondInfoOnDom0(BondBean bond);
    
    /**
     * This method enslaves a nic to a bridge.
     * @param bridgeName
     * @return
     */
    boolean enslaveNic(String bridgeName, String nicName);
    
    /**
     * This method unenslaves a nic from a bridge.
     * @param bridgeName
     * @return
     */
    boolean unenslaveNic(String bridgeName, String nicName);
    
    
    /**
     * This method needs to be executed after any changes are performed by use of above methods.
     */
    void restartCdomNetwork();
    
    /**
     * This method needs to be executed after any changes are performed by use of above methods.
     */
    void restartDom0Network();
    
    /**
     * This method restarts the Tomcat service.
     */
    void restartTomcat();
    
}
