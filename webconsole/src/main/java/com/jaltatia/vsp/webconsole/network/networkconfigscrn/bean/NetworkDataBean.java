package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the state behind the network configuration screen: nics, VLANs, bonds, dedicated nics,
 * bridges and domain views. It is Serializable, so every list element stored here must be
 * serializable too. The static logger is not part of the serialized state.
 */
public class NetworkDataBean implements Serializable {

    public static final String PUBLIC_INTERFACE_PORT = TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0;
    public static final String SERVICE_PORT = "eth1";
    public static final String SERVICE_PORT_DEFAULT_IP = "203.0.113.6";
    public static final String HA_PORT = "eth2";

    private static final long serialVersionUID = 1L;

    private GeneralNetworkSetting generalNetworkSettings;
    private List<PhysicalNetworkInterface> physicalNetworkInterfaces = new ArrayList<PhysicalNetworkInterface>();    // Subset of allPhysicalNetworkInterfaces which exlude the VLANs and bond references
    private List<PhysicalNetworkInterface> allPhysicalNetworkInterfaces = new ArrayList<PhysicalNetworkInterface>();   // All nics on the system, include eth0, .. etc
    private List<PhysicalNetworkInterface>   VLANs = new ArrayList<PhysicalNetworkInterface>();
    private List<DedicatedNic> dedicatedNics = new ArrayList<DedicatedNic>();
    private List<VirtualBridge>  virtualBridges = new ArrayList<VirtualBridge>();

    private DomainView dom0DomainView = new DomainView();
    private DomainView udomDomainView = new DomainView();
    private List<BridgeView> bridgeView = new ArrayList<BridgeView>();
    private List<DomainView> domainViewList = new ArrayList<DomainView>();

    private TemplateConfigurableParametersBean templateConfigurableParametersBean;

    private List<BondBean> bonds = new ArrayList<BondBean>();

    private boolean ipv6Enabled = false;  // We will disable IPV6 by default.

    /**
     * These ports are excluded from the free nics and from bonding candidates. Changing them with
     * the setters changes which nics are offered.
     */
    private String servicePort = SERVICE_PORT;  // The default one is eth1
    private String haPort = HA_PORT;  // the default one is eth2

    public static Logger logger = LoggerHelper.getLogger(NetworkDataBean.class);


    public boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    public void setIpv6Enabled(boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    public List<PhysicalNetworkInterface> getPhysicalNetworkInterfaces() {
        return physicalNetworkInterfaces;
    }

    public void setPhysicalNetworkInterfaces(List<PhysicalNetworkInterface> physicalNetworkInterfaces) {
        this.physicalNetworkInterfaces = physicalNetworkInterfaces;
    }

    public List<PhysicalNetworkInterface> getAllPhysicalNetworkInterfaces() {
        return allPhysicalNetworkInterfaces;
    }

    public void setAllPhysicalNetworkInterfaces(List<PhysicalNetworkInterface> allPhysicalNetworkInterfaces) {
        this.allPhysicalNetworkInterfaces = allPhysicalNetworkInterfaces;
    }

    public List<DedicatedNic> getDedicatedNics() {
        return dedicatedNics;
    }

    public void setDedicatedNics(List<DedicatedNic> dedicatedNics) {
        this.dedicatedNics = dedicatedNics;
    }

    public List<VirtualBridge> getVirtualBridges() {
        return virtualBridges;
    }

    public void setVirtualBridges(List<VirtualBridge> virtualBridges) {
        this.virtualBridges = virtualBridges;
    }


    public List<BridgeView> getBridgeView() {
        return bridgeView;
    }

    public void setBridgeView(List<BridgeView> bridgeView) {
        this.bridgeView = bridgeView;
    }

    public GeneralNetworkSetting getGeneralNetworkSettings() {
        return generalNetworkSettings;
    }

    public void setGeneralNetworkSettings(GeneralNetworkSetting generalNetworkSettings) {
        this.generalNetworkSettings = generalNetworkSettings;
    }

    public DomainView getDom0DomainView() {
        return dom0DomainView;
    }

    public void setDom0DomainView(DomainView dom0DomainView) {
        this.dom0DomainView = dom0DomainView;
        // The new view is stored before the reset runs, because both reset steps read it through
        // getDom0DomainView(). Any caller that sets the Dom0 view also rewrites bridge and nic
        // attributes in place.
        resetVirtualBridgesAndPniListFromDomainView();
    }

    public DomainView getUdomDomainView() {
        return udomDomainView;
    }

    public void setUdomDomainView(DomainView udomDomainView) {
        this.udomDomainView = udomDomainView;
    }

    public void setDomainViewList(List<DomainView> domainViewList) {
        this.domainViewList = domainViewList;
    }

    public List<DomainView> getDomainViewList() {
        return domainViewList;
    }

    public TemplateConfigurableParametersBean getTemplateConfigurableParametersBean() {
        return templateConfigurableParametersBean;
    }

    public void setTemplateConfigurableParametersBean(TemplateConfigurableParametersBean templateConfigurableParametersBean) {
        this.templateConfigurableParametersBean = templateConfigurableParametersBean;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the virtual bridges are printed, one per line.
        for (VirtualBridge vb : virtualBridges) {
            sb.append("\nvirtual bridge = " + vb);
        }
        return sb.toString();
    }

    public DomainInterface findDomainInterfaceByBridgeName(String bridgeName) {
        for (DomainInterface domainInterface : this.getDom0DomainView().getDomainInterfaceList()) {
            // Every Dom0 interface must have a non-null bridge name. A null argument never matches
            // and gives null.
            if (domainInterface.getBridgeName().equals(bridgeName)) {
                return domainInterface;
            }
        }
        return null;
    }

    public PhysicalNetworkInterface findPhysicalNetworkInterfaceByName(String name) {
        // Searches only physicalNetworkInterfaces, not VLANs or bonds. A blank name gives null.
        if (StringUtils.isNotBlank(name) && getPhysicalNetworkInterfaces() != null) {
            for (PhysicalNetworkInterface ni : getPhysicalNetworkInterfaces()) {
                if (ni.getName().equals(name))
                    return ni;
            }
        }
        return null;
    }

    // ===============================================================================================
    // 0.  findInterfaceByName

    // Description -- Find an interface by the given name. The function searches within PhysicalNetworkInterfaces, VLANs and BondingInterfaces.
    public PhysicalNetworkInterface findInterfaceByName(String name) {
        // A blank name returns null without searching. Physical nics are searched first, then
        // VLANs, then bonds, and the first match wins. Every searched element must have a non-null
        // name.
        if (StringUtils.isNotBlank(name)) {
            if (getPhysicalNetworkInterfaces() != null) {
                for (PhysicalNetworkInterface ni : getPhysicalNetworkInterfaces()) {
                    if (ni.getName().equals(name))
                        return ni;
                }
            }

            if (getVLANs() != null) {
                for (PhysicalNetworkInterface ni : getVLANs()) {
                    if (ni.getName().equals(name)) {
                        return ni;
                    }
                }
            }

            if (getBonds() != null) {
                for (PhysicalNetworkInterface ni : getBonds()) {
                    if (ni.getName().equals(name)) {
                        return ni;
                    }
                }
            }
        }

        return null;
    }



    // ===============================================================================================
    // 1.  For handling bonding interface

    public List<BondBean> getBonds() {
         return this.bonds;
    }

    public void setBonds(List<BondBean> bonds) {
        this.bonds = bonds;
    }

    /* Description -- Generate a list of PhysicalNetworkInterface's which are enslavable to a bridge now. Free physical nics,
     * bonds and VLANs can be assigned to a bridge.
     */
    public List<PhysicalNetworkInterface> getBridgeEnslavableInterfaces() {    // The returned interface names can be used for bridge use
         List<PhysicalNetworkInterface> ret = new ArrayList<PhysicalNetworkInterface>();
         // Free nics exclude the service and HA ports, assigned dedicated nics and bond slaves.
         // Nics carrying VLANs are still included.
         ret.addAll(getFreePhysicalNics()); // all unused nics
         // The bonds can be added directly because BondBean is a PhysicalNetworkInterface.
         ret.addAll(getBonds());

         // Loop through all nics and nics's vlan definitions
         for (PhysicalNetworkInterface nic : getAllPhysicalNetworkInterfaces()) {
              if (nic.getVlans() != null && nic.getVlans().size() > 0) {
                   for (String vlan : nic.getVlans()) {
                        PhysicalNetworkInterface phy = new PhysicalNetworkInterface();

                        // A VLAN entry is named nic name + "." + VLAN id, e.g. "eth0" with VLAN
                        // "100" gives "eth0.100". These new objects carry only a name.
                        phy.setName( nic.getName() + "." + vlan);
                        ret.add(phy);
                   }
              }
         }

         return ret;
    }

    /* Description -- Generate a list of PhysicalNetworkInterface's which are enslavable to a bridge now.
     * The returned list here are in string instead of object.
     */
    public List<String> getBridgeEnslavableInterfacesStr() {
         List<String> ret = new ArrayList<String> ();
         for (PhysicalNetworkInterface pif : getBridgeEnslavableInterfaces()) {
             // Entries with a null or blank name are dropped, so the strings can be used directly
             // as interface names.
             if(pif.getName() != null && pif.getName().trim().length() > 0) {
                ret.add(pif.getName());
             }
         }
         return ret;
    }

    // -----------------------------------------------------------------------------------------------
    // Description -- Add a new bonding interface to the list, the bonding interface will have no assignment yet
    // (nics names are empty at the beginning)

    public void addNewBond() {
         getBonds().add(new BondBean());
    }

    // -----------------------------------------------------------------------------------------------
    // Description -- Get the BondBean at "pos", or null if "pos" is out of range

    public BondBean getBond(int pos) {
         // Out-of-range pos returns null instead of throwing.
         if (pos >= 0 && pos < bonds.size()) {
              return getBonds().get(pos);
         }
         return null;
    }

    // -----------------------------------------------------------------------------------------------
    // Description-- remove a bonding record referenced by "pos" in the list.

    public void deleteBond(int pos) {
         // Unlike getBond, an out-of-range pos throws IndexOutOfBoundsException.
         getBonds().remove(pos);
    }

    // Description -- remove a given bonding record "bond" in the list.

    public void deleteBond(BondBean bond) {
         // Removes only the first element equal to bond. Nothing happens if it is absent.
         getBonds().remove(bond);
    }

    // -----------------------------------------------------------------------------------------------
    // Description-- Get a list of all nics except the service port, the HA port, assigned dedicated nics and bond slaves

    private List<PhysicalNetworkInterface> getFreePhysicalNics() {
         List<PhysicalNetworkInterface> ret = new ArrayList<PhysicalNetworkInterface>();

         // Prepare a list of nics used up by dedicated nics and bonds
         List<String> usedNics = new ArrayList<String>();
         for (DedicatedNic dnic : getDedicatedNics()) {
              if (dnic.isAssigned()) {  // Dedicated nic has assigned to some domain
                   usedNics.add(dnic.getPhysicalInterface());
              }
         }
         for (BondBean bond : getBonds()) {
              usedNics.addAll(bond.getSlaves());
         }

         for (PhysicalNetworkInterface pi : allPhysicalNetworkInterfaces) {
              // Exclude the service port, the HA port and the used up nics
              if (StrUtil.theSame(pi.getName(), getServicePort()) || StrUtil.theSame(pi.getName(), getHaPort())
                  || usedNics.contains(pi.getName())) {
                   continue;
              }

              ret.add(pi);
         }

         return ret;
    }

    // Description -- Get a list of PhysicalNetworkInterface's which could be used by bonding now. Nics with VLANs, the service port,
    // the HA port and assigned dedicated nics are excluded.
    public List<PhysicalNetworkInterface> getBondingEnslaveablePhysicalNics() {

         // Prepare a list of used up nics

         Hashtable<String, String> usedNics =  new Hashtable<String, String>();

         // Hashtable rejects null keys and values, which is why null ports are skipped here. An
         // assigned dedicated nic must have a non-null physical interface.
         if (this.getServicePort() != null) {
              usedNics.put(this.getServicePort(), getServicePort());
         }

         if (this.getHaPort() != null) {
              usedNics.put(this.getHaPort(), getHaPort());
         }

         if (this.getDedicatedNics() != null) {
              for (DedicatedNic dnic : this.getDedicatedNics()) {
                   if (dnic.isAssigned()) {  // Dedicated nic has assigned to some domain
                        usedNics.put(dnic.getPhysicalInterface(), dnic.getPhysicalInterface());
                   }
              }
         }

         List<PhysicalNetworkInterface> ret = new  ArrayList<PhysicalNetworkInterface>();  // For return

         if (allPhysicalNetworkInterfaces != null) {
              for (PhysicalNetworkInterface pi : allPhysicalNetworkInterfaces) {
                   // A nic that carries any VLAN cannot be bonded, even if it is free otherwise.
                   if ((pi.getVlans() != null && pi.getVlans().size() > 0)
                       || usedNics.containsKey(pi.getName()) ) {
                        continue;
                   }

                   ret.add(pi);
              }
         }

         return ret;
    }



    // -----------------------------------------------------------------------------------------------
    // Description -- return true if the bonding record "bond" is inuse by a domian interface.
    // The given bonding recording (object) is referenced by the nic name.

    public boolean isBondInuse(int pos) {
         // An out-of-range pos yields a null bond and therefore false.
         BondBean bond = getBond(pos);
         return isBondInuse(bond);
    }

    public boolean isBondInuse(BondBean bond) {
         if (bond == null) {
             return false;
         }

         // When virtualBridges is null the result is always false. Otherwise a bond counts as in
         // use when a Dom0 domain interface's nwinterface equals the bond's name.
         if (this.virtualBridges == null) { //no bridge yet.
             return false;
         }

         if (bond.getName() == null || bond.getName().trim().length() == 0) {
              return false;
         }

         for (DomainInterface domainInterface : this.dom0DomainView.getDomainInterfaceList() ) {
            if (StrUtil.theSame(domainInterface.getNwinterface(), bond.getName() )) {
                return true;
            }
         }

         return false;
    }

    // -----------------------------------------------------------------------------------------------
    // Description -- return true if the bonding record "bond" has multiple same names in the list.
    // The given bonding recording (object) is referenced by the nic name.

    public boolean isBondDuplicated(BondBean bond) {
        if (bond == null) {
            return false;
        }

        // When virtualBridges is null the result is always false, whatever the bond list holds.
        if (this.virtualBridges == null) { //no bridge yet.
            return false;
        }

        if (bond.getName() == null || bond.getName().trim().length() == 0) {
             return false;
        }

        // The count includes the given bond itself when it is in the list. For the names [bond0,
        // bond0, bond1], bond0 gives n=2 and so is duplicated. bond1 gives n=1 and is not.
        int n = 0;

        for (BondBean bnic : this.getBonds()) {
            if (StrUtil.theSame(bond.getName(), bnic.getName() )) {
                n += 1;
            }
        }

        if (n > 1) {
            return true;
        }

        return false;
    }

    public String getServicePort() {
        return servicePort;
    }

    public void setServicePort(String servicePort) {
        this.servicePort = servicePort;
    }

    public String getHaPort() {
        return haPort;
    }

    public void setHaPort(String haPort) {
        this.haPort = haPort;
    }

    public List<PhysicalNetworkInterface> getVLANs() {
        return VLANs;
    }

    public void setVLANs(List<PhysicalNetworkInterface> ns) {
        this.VLANs = ns;
    }

    // ===============================================================================================
    // Refresh PNi list and Virtual Bridge attributes

    public void resetVirtualBridgesAndPniListFromDomainView() {
    	// Bridges are refreshed first, then physical nics. Both steps read the same Dom0 domain
    	// interface list.
    	resetVirtualBridgesFromDomainInterfaceList();
    	resetPniListFromDomainInterfaceList();
    }

	// ===============================================================================================
    // Reset non-key virtual bridge attributes read from Dom0 domain interface list

	public void resetVirtualBridgesFromDomainInterfaceList() {
		List<DomainInterface> domainInterfaceList = getDom0DomainView().getDomainInterfaceList();
		logger.info("********resetVirtualBridgesFromDomainInterfaceList********");
		for (DomainInterface domainInterface : domainInterfaceList) {
			// The "local service access" interface never updates a virtual bridge.
			if ( (domainInterface.getBridgeName().equals("local service access")) ) continue;
			// The list is rebuilt with the same VirtualBridge objects in the same order, and
			// matching bridges are changed in place. If virtualBridges is empty, the rebuilt list
			// is empty too and the field is left as it was.
			List<VirtualBridge> virtualBridgeList = new ArrayList<VirtualBridge>();
			for (VirtualBridge virBridge : virtualBridges) {
				if (domainInterface.getBridgeName().equals(virBridge.getName())) {
					logger.info("Dom-BridgeName=" + domainInterface.getBridgeName() +
					            " Virt-BridgeName=" + virBridge.getName());
					// For "avprivate" the gateway is always cleared to "" instead of being copied
					// from the domain interface. All other attributes are copied the same way for
					// both branches.
					if (domainInterface.getBridgeName().equals("avprivate")) {
						virBridge.setName(domainInterface.getBridgeName());
 					    virBridge.setNetworkInterface(domainInterface.getNwinterface());
                        virBridge.setIp(domainInterface.getIp());
						virBridge.setNetmask(domainInterface.getNetmask());
						virBridge.setGateway("");
						virBridge.setIpv6(domainInterface.getIpv6());
					} else {
						virBridge.setName(domainInterface.getBridgeName());
						virBridge.setNetworkInterface(domainInterface.getNwinterface());
						virBridge.setIp(domainInterface.getIp());
						virBridge.setNetmask(domainInterface.getNetmask());
						virBridge.setGateway(domainInterface.getGateway());
						virBridge.setIpv6(domainInterface.getIpv6());
					}
				}
				virtualBridgeList.add(virBridge);
			}
			if (!virtualBridgeList.isEmpty()) {
				virtualBridges = virtualBridgeList;
			}
		}
		logger.info("******************************************");
	}

	// ===============================================================================================
    // Reset Physical Network Interface list with Dom0 domain interface list

	public void resetPniListFromDomainInterfaceList() {
		List<DomainInterface> domainInterfaceList = getDom0DomainView().getDomainInterfaceList();
		logger.info("********resetPniListFromDomainInterfaceList********");
		for (DomainInterface domainInterface : domainInterfaceList) {
			List<PhysicalNetworkInterface> newPniList = new ArrayList<PhysicalNetworkInterface>();
			for (PhysicalNetworkInterface pni : physicalNetworkInterfaces) {
				// getUsedBy() must be non-null for every nic in physicalNetworkInterfaces,
				// otherwise this throws NullPointerException.
				if (pni.getUsedBy().equals(domainInterface.getBridgeName())) {
					logger.info("BridgeName=" + domainInterface.getBridgeName() +
					            " PNi-Name=" +  pni.getUsedBy());
					// A nic whose name already equals the interface's nwinterface is left
					// untouched. Otherwise it takes the interface's addresses and bridge and is
					// renamed to the nwinterface. For example, a nic "eth3" used by bridge "br1"
					// whose interface is "bond0" becomes "bond0".
					if (! pni.getName().equals(domainInterface.getNwinterface())) {
						pni.setIp(domainInterface.getIp());
						pni.setIpv6(domainInterface.getIpv6());
						pni.setBridge(domainInterface.getBridgeName());
					    pni.setNetmask(domainInterface.getNetmask());
					    pni.setGateway(domainInterface.getGateway());
					    pni.setName(domainInterface.getNwinterface());
					}
				}
				newPniList.add(pni);
			}
			// Same rule as for bridges: an empty nic list is never swapped in.
			if (!newPniList.isEmpty()) {
				physicalNetworkInterfaces = newPniList;
			}
		}
		logger.info("******************************************");
	}
}
