/*
 * Turns screen-level network objects into NicBean or BridgeBean values and hands them, with the
 * domain name "Domain-0" or "udom", to a NetworkUtilities delegate that writes the settings. Most
 * methods are one-line delegations. The DomainView savers decide for each interface what to write,
 * and for the public interface they also update hosts, syslog and SSH key data. Changes to the
 * other domain's hosts file are returned as CommandToRunLater items instead of being applied.
 * Restarting networks or Tomcat is a separate call left to the caller.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.InterfaceBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.util.network.CommandToRunLater;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.XenNetworkUtilities;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides implementation for the persisting various network related entries to configuration files.
 *
 */
public class NetworkConfigurationDataSaverUtilImpl implements NetworkConfigurationDataSaverUtil {

    private NetworkUtilities networkUtilities;
    private static Logger logger = LoggerHelper.getLogger(NetworkConfigurationDataSaverUtilImpl.class);
    
    public NetworkConfigurationDataSaverUtilImpl(NetworkUtilities networkUtilities) {
        this.networkUtilities = networkUtilities;
    }
    
    /**
     * With no argument, the Xen-specific utilities are used; the other constructor accepts any
     * NetworkUtilities.
     */
    public NetworkConfigurationDataSaverUtilImpl() {
        this(new XenNetworkUtilities());
    }
    
    @Override
    public void saveDNSInfo(String[] dnsList) {
       networkUtilities.setDNS(dnsList);
    }

    @Override
    public void removeDNSInfo(String dns) {
        networkUtilities.removeDNSInfo(dns);
    }
    
    @Override
    public void saveDefaultGateway(String defaultGateway) {
       // The same gateway is written to Domain-0 first and then to udom; if the first call throws,
       // udom keeps its old gateway.
       networkUtilities.setGateway(defaultGateway, "Domain-0");
       networkUtilities.setGateway(defaultGateway, "udom");
    }
    
    @Override
    public void saveIpv6DefaultGateway(String defaultGateway) {
       // Same two-domain order as the IPv4 gateway, using the IPv6 setter.
       networkUtilities.setIpv6Gateway(defaultGateway, "Domain-0");
       networkUtilities.setIpv6Gateway(defaultGateway, "udom");
    }
    
    @Override
    public void saveSearchString(String searchString) {
       networkUtilities.setSearchString(searchString);
    }
    
    @Override
    public void saveHostname(String ipAddress, String oldHostname, String newHostname, String domain) {
       networkUtilities.setHostname(ipAddress, oldHostname, newHostname, domain);
    }
    
    @Override
    public List<CommandToRunLater> saveEthInfoOnCdom(DomainView domainView) {
        // Stays null unless an avpublic interface named eth0 is present, so callers get null
        // rather than an empty list when there is nothing to run later.
        List<CommandToRunLater> ret = null;
        // Read once per call, so every interface saved in this pass uses the same IPv6 decision.
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();

        List<DomainInterface> domainInterfaceList = domainView.getDomainInterfaceList();
        for (DomainInterface domainInterface : domainInterfaceList) {
           NicBean nic = new NicBean();
           nic.setPhysicalInterface(domainInterface.getNwinterface());
           nic.setIpaddress(domainInterface.getIp());
           nic.setGateway(domainInterface.getGateway());
           nic.setNetmask(domainInterface.getNetmask());
           // Each interface needs a non-null bridge name; interfaces on bridges other than
           // avprivate and avpublic fall through with no change.
           if (domainInterface.getBridgeName().equals("avprivate")) {
             if (isIPv6Enabled) {
               // The static IPv6 address is copied only when IPv6 is enabled; otherwise it is left
               // unset and only the init flag "no" is written.
               nic.setStaticIpv6(domainInterface.getIpv6());
               nic.setIpv6Init("yes");
             } else {
               nic.setIpv6Init("no");
             }
             logger.info("calling setNic");
             // avprivate interfaces only rewrite the udom NIC config: no gateway, hosts, syslog or
             // key updates.
             this.networkUtilities.setNic(nic, "udom");
          }else if(domainInterface.getBridgeName().equals("avpublic")
                   && domainInterface.getNwinterface().equals("eth0")){
             
        	  if (isIPv6Enabled) {
        	    nic.setStaticIpv6(domainInterface.getIpv6());
        	    nic.setIpv6Init("yes");
        	  } else {
        	    nic.setIpv6Init("no");
        	  }
              // Recreated for each matching interface, so if two avpublic eth0 entries are present
              // only the last one's hosts command is returned.
              ret = new ArrayList<>();
              logger.info("calling editEtcHostsFile for cdom.vsp in dom0");
              // This one address feeds Dom0's hosts entry for cdom.vsp, the syslog config, cdom's
              // own hosts entry and the SSH key update in cdom.
              final String mainIp = domainInterface.getIp();
        	  // Dom0's hosts file is edited now, while cdom's hosts change further down is only
        	  // queued.
        	  this.networkUtilities.editEtcHostsFile(mainIp, "cdom.vsp", "Domain-0");
        	  
        	  // The syslog configuration also holds the IP address
        	  logger.info("calling editSyslogConfigFile for dom0");
        	  this.networkUtilities.editSyslogConfigFile(mainIp);
        	  
        	  logger.info("calling setNic");
              this.networkUtilities.setNic(nic, "udom");
              // The gateway is written on its own after setNic, and only for udom; Dom0's gateway
              // is not touched here.
              this.networkUtilities.setGateway(domainInterface.getGateway(), "udom");
              
              logger.info("calling editEtcHostsFile on cdom");
              // Built with the current cdom hostname and returned for the caller to run later, not
              // run during this save.
              ret.add( this.networkUtilities.createEtcHostsFileChangeCommand(mainIp, this.networkUtilities.getCdomHostname(), "udom"));
              
              logger.info("calling editSshKeysInCdom");
              this.networkUtilities.editSshKeysInCdom(mainIp);  
          }
        }
        return ret;
    }
    
    @Override
    public List<CommandToRunLater> saveEthInfoOnDom0(DomainView domainView) {
        logger.info("saveEthInfoOnDom0 is called..");
        // Same contract as the cdom saver: null unless a qualifying avpublic interface is found,
        // and the last match wins.
        List<CommandToRunLater> ret = null;
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
        
        List<DomainInterface> domainInterfaceList = domainView.getDomainInterfaceList();
        for (DomainInterface domainInterface : domainInterfaceList) {
            // Entries on the local service access bridge are skipped; every other interface is
            // written as a bridge config on Dom0.
            if(!domainInterface.getBridgeName().equals("local service access")) {
                BridgeBean bridgeBean = new BridgeBean();
                // An interface named NA drops whatever gateway was entered and saves an empty one.
                if(domainInterface.getNwinterface().equals("NA")){
                   bridgeBean.setGateway("");
                }else { 
                   bridgeBean.setGateway(domainInterface.getGateway());
                }
                    InterfaceBean inf = new InterfaceBean();
                    inf.setInterfaceName(domainInterface.getNwinterface());
                bridgeBean.setInf(inf);
                bridgeBean.setIp(domainInterface.getIp());
                // The IPv6 address is always copied here, unlike the cdom path; only the init flag
                // reflects whether IPv6 is enabled.
                bridgeBean.setIpv6(domainInterface.getIpv6());
                bridgeBean.setName(domainInterface.getBridgeName());
                bridgeBean.setNetmask(domainInterface.getNetmask());
                if (isIPv6Enabled) {
                  bridgeBean.setIpv6Init("yes");
                } else {
                  bridgeBean.setIpv6Init("no");
                }

                // The bridge is written before the diagnostic logging, so the log lines describe
                // what was just saved.
                networkUtilities.setBridge(bridgeBean);
                logger.info("****************************************************");
                logger.info(" BRIDGE NAME: "+domainInterface.getBridgeName());
                logger.info(" INTERFACE: "+domainInterface.getNwinterface());
                logger.info(" IP ADDR: "+domainInterface.getIp());
                logger.info(" IPV6 ADDR: "+domainInterface.getIpv6());
                logger.info(" HOST NAME: "+networkUtilities.getDom0Hostname());
                logger.info(" isIpv6Init: "+isIPv6Enabled);
                logger.info("****************************************************");
                // Only the avpublic bridge on the default Dom0 interface changes hosts files:
                // Dom0's entry for its own hostname is edited now, and udom's dom0.vsp entry is
                // queued as a deferred command.
                if(domainInterface.getBridgeName().equals("avpublic")
                        && domainInterface.getNwinterface().equals(TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0)) {
                      networkUtilities.editEtcHostsFile(domainInterface.getIp(), networkUtilities.getDom0Hostname(), "Domain-0");
                      ret = new ArrayList<>();
                      ret.add(networkUtilities.createEtcHostsFileChangeCommand(domainInterface.getIp(), "dom0.vsp", "udom"));
                  }
               }
            }
        return ret;
    }

    @Override
    public void saveEthInfoOnDom0(PhysicalNetworkInterface pni) {
        NicBean nic = new NicBean();
        nic.setIpaddress(pni.getIp());
        nic.setStaticIpv6(pni.getIpv6());
        nic.setGateway(pni.getGateway());
        nic.setNetmask(pni.getNetmask());
        nic.setPhysicalInterface(pni.getName());
        this.networkUtilities.setNic(nic, "Domain-0");
    }
    
    @Override
    public List<CommandToRunLater> saveBridgeInfoOnDom0(PhysicalNetworkInterface pni) {
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
        BridgeBean bridgeBean = new BridgeBean();
        bridgeBean.setGateway(pni.getGateway());
        InterfaceBean inf = new InterfaceBean();
        inf.setInterfaceName(pni.getName());
        bridgeBean.setInf(inf);
        bridgeBean.setIp(pni.getIp());
        bridgeBean.setIpv6(pni.getIpv6());
        // The bridge takes its name from the interface's usedBy value, and the interface itself is
        // attached as the bridge member.
        bridgeBean.setName(pni.getUsedBy());
        bridgeBean.setNetmask(pni.getNetmask());        
        // If IPV6 is enabled:
        if (isIPv6Enabled)
          bridgeBean.setIpv6Init("yes");
        else
          bridgeBean.setIpv6Init("no");
        
        this.networkUtilities.setBridge(bridgeBean);
        // This method always returns null; it produces no deferred commands.
        return null;
    }

    @Override
    public List<CommandToRunLater> saveBridgeInfo(VirtualBridge bridge) {
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
        // A virtual bridge is saved with no member interface attached, unlike the
        // physical-interface bridge saver above.
        BridgeBean bridgeBean = new BridgeBean();
        bridgeBean.setName(bridge.getName());
        bridgeBean.setIp(bridge.getIp());
        bridgeBean.setNetmask(bridge.getNetmask());
        bridgeBean.setGateway(bridge.getGateway());
        bridgeBean.setIpv6(bridge.getIpv6());
        // If IPV6 is enabled:
        if (isIPv6Enabled)
          bridgeBean.setIpv6Init("yes");
        else
          bridgeBean.setIpv6Init("no");
    
        this.networkUtilities.setBridge(bridgeBean);
        // Always returns null, as the physical bridge saver does.
        return null;
    }
    
    @Override
    public void addBondInfoOnDom0(BondBean bond) {
       networkUtilities.addBond(bond);
    }
    
    @Override
    public void updateBondInfoOnDom0(BondBean bond) {
       networkUtilities.updateBond(bond);
    }
    
    @Override
    public void removeBondInfoOnDom0(BondBean bond) {
        networkUtilities.removeBond(bond);
    }
    
    @Override
    public void restartCdomNetwork() {
        // Cdom is addressed by the domain name "udom", the same name used for its NIC, gateway and
        // hosts changes above.
        this.networkUtilities.restartNetwork("udom");
    }
    
    @Override
    public void restartDom0Network() {
        this.networkUtilities.restartNetwork("Domain-0");
    }
    
    @Override
    public void restartTomcat() {
        this.networkUtilities.restartTomcat();
    }

    @Override
    public boolean enslaveNic(String bridgeName, String nic) {
        return this.networkUtilities.enslaveNic(bridgeName, nic);
    }

    @Override
    public boolean unenslaveNic(String bridgeName, String nic) {
        return this.networkUtilities.unenslaveNic(bridgeName, nic);
    }
}
