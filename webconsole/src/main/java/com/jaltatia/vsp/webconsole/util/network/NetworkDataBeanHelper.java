/*
 * Builds an SPNetworkDataBean from the running host. load() first asks DataManager to load its
 * network configuration dataset, then fills the bean's bridge list from retrieveBridgeBeans. That
 * method lists bridges through XenNetworkUtilities and checks each member interface with ethtool
 * over SSH on dom0, via isPhysicalInterface. Private helpers turn dom0 and cdom NIC configurations
 * into DomainBean and PropertyBean lists. For cdom they look up each interface's bridge with
 * getBridgeForInterface, which parses the vif line of a Xen domain config file.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.bean.network.VifBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetworkDataBeanHelper {
    
	
	
	private static Logger logger = LoggerHelper.getLogger(NetworkDataBeanHelper.class);

	
	/**
	 * A TaskException from bridge retrieval is only printed; the bean is still returned, without a
	 * bridge list set.
	 */
	public SPNetworkDataBean load() {
	
		DataManager.getInstance().getNetworkConfigurationDataset().load();
		
		SPNetworkDataBean network = new SPNetworkDataBean();
		

		try
        {
			network.setBridgeBeans(retrieveBridgeBeans());
        }
        catch (TaskException e)
        {
            e.printStackTrace();
        }
		
		return network;
	}

	/**
	 * The result lists Domain-0 first, then cdom, and these two names are passed on as the
	 * DomainBean names.
	 */
	private List<DomainBean> retrieveDomainBeanList(NetworkConfigurationBean bean) {
		HostNetworkConfigurationBean dom0 = bean.getDom0();
		DomainBean dom0Bean = retrieveDomainBeanInfoForDom0Cdom(dom0, "Domain-0");
		HostNetworkConfigurationBean cdom = bean.getCdom();
		DomainBean cdomBean = retrieveDomainBeanInfoForDom0Cdom(cdom, "cdom");
		
		bean.getTemplateConfigurableParameters();
		
		List<DomainBean> domainBeans = Collections.synchronizedList(new ArrayList<DomainBean>());
		domainBeans.add(dom0Bean);
		domainBeans.add(cdomBean);
		return domainBeans;
	}

	private DomainBean retrieveDomainBeanInfoForDom0Cdom(
	        HostNetworkConfigurationBean domain, String domainName) {
		DomainBean domainBean = new DomainBean();
		List<VifBean> dom0VifBeans = Collections.synchronizedList(new ArrayList<VifBean>());
		// One VifBean is made per NIC, in the NIC list's order, so an empty NIC list gives a
		// domain with no vifs.
		List<NICConfigurationBean> nicConfigurationBeans = domain.getNICS();
		Iterator<NICConfigurationBean> iterator = nicConfigurationBeans.iterator();
		while(iterator.hasNext()) {
			NICConfigurationBean b = iterator.next();
			VifBean vifBean = new VifBean();
			
			vifBean.setIp(b.getIpAddress());
			vifBean.setGateway(b.getDefaultGateway());
			logger.info("domain interafce : " + b.getName());
			// cdom's bridge comes from the parsed Xen config rather than from the NIC bean. The
			// NIC name, for example eth1, is the key into the map, so a name with no matching vif
			// entry gives a null bridge. The map is read again over SSH for every NIC.
			if(domainName.equals("cdom")) {
			
				// The lookup uses this fixed config name, not domainName.
				String str = "udom";
				Map<String, String> map = this.getBridgeForInterface(str);
				String bridgeName = map.get(b.getName());
				logger.info("bridge name for cdom: " + bridgeName);
				vifBean.setBridge(bridgeName);
			} else {
				vifBean.setBridge(b.getBridge());
			}
			vifBean.setNetmask(b.getSubnetMask());
			vifBean.setVif(b.getName());
			dom0VifBeans.add(vifBean);
		}
		domainBean.setVifBeans(dom0VifBeans);
		domainBean.setName(domainName);
		return domainBean;
	}

	/**
	 * Four properties in this order: default gateway, primary DNS, secondary DNS and search list,
	 * each value taken from the host configuration as is.
	 */
	private List<PropertyBean> retrieveGeneralPropertyBeans(HostNetworkConfigurationBean domain) {
		List<PropertyBean> generalPropertyBeans = Collections.synchronizedList(new ArrayList<PropertyBean>());
		
		PropertyBean property = new PropertyBean();
		property.setKey("gateway");
		property.setDescription("Default Gateway");
		property.setValue(domain.getDefaultGateway());
		generalPropertyBeans.add(property);
		property = new PropertyBean();
		property.setKey("primary dns");
		property.setDescription("Primary DNS");
		property.setValue(domain.getPrimaryDNS());
		generalPropertyBeans.add(property);
		property = new PropertyBean();
		property.setKey("secondary dns");
        property.setDescription("Secondary DNS");
        property.setValue(domain.getSecondaryDNS());
        generalPropertyBeans.add(property);
        property = new PropertyBean();
        property.setKey("domain search list");
        property.setDescription("Domain Search List");
        property.setValue(domain.getSearchList());
        generalPropertyBeans.add(property);
		
		return generalPropertyBeans;
	}

	
	/**
	 * A TaskException from XenNetworkUtilities propagates to the caller; bridges are added in the
	 * order getBridges returns them.
	 */
	public List<BridgeBean> retrieveBridgeBeans() throws TaskException {
		List<BridgeBean> bridgeBeans = Collections.synchronizedList(new ArrayList<BridgeBean>());
    			
		XenNetworkUtilities util = new XenNetworkUtilities();
		List<String> bridges = util.getBridges();
		Iterator<String> iterator = bridges.iterator();
		while(iterator.hasNext()) {
			String bridgename = iterator.next();
			BridgeBean bridgeBean = new BridgeBean();
			bridgeBean.setName(bridgename);
			// Each member interface costs one ethtool call over SSH. If any member is physical,
			// the bridge's ip, gateway and netmask are set to null.
			String[] interfaces = util.getBrifs(bridgename);
			logger.info("The interface of " + bridgename + " are: " );
			for(String ife : interfaces) {
				logger.info("interface: " + ife );
				if(isPhysicalInterface(ife)) {
					logger.info("physical interface: " + ife );
					bridgeBean.setIp(null);
					bridgeBean.setGateway(null);
					bridgeBean.setNetmask(null);		
				}
			}
			
            // avpublic and avprivate are marked not configurable; any other bridge keeps
            // BridgeBean's default configurable value.
            if(bridgename.equals("avpublic") || bridgename.equals("avprivate")) {
    			bridgeBean.setConfigurable(false);
    		}
    		bridgeBeans.add(bridgeBean);
		}
		return bridgeBeans;
	}
	
	/**
	 * Returns true for any argument without reading it.
	 */
	public boolean save(SPNetworkDataBean networkData) {
		return true;
	}
	
	/**
	 * An interface counts as physical only when ethtool exits with 0 and its output contains
	 * "Supported ports:". A failed command is logged and treated as not physical, and so is null
	 * output.
	 */
	private boolean isPhysicalInterface(String ife) {
	    boolean physical = false;
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        String cmd = "/sbin/ethtool " + ife;
        CommandExecutorOutput output = executor.runSshCommand(cmd);
        if (output.getExitValue() == 0) {
            String text = output.getOutput();
            if(text != null) {
                
                int index = text.indexOf("Supported ports:");
                if(index != -1) {
                    logger.info(cmd + " output:\n" + text);
                    physical = true;
                }
                
             }
        } else {
            String message = null;
            String errorText = output.getError();
            if (errorText != null) {
                message =  cmd + " failed:\n" + errorText ;
            } else {
                message = cmd + " failed with exit code " + output.getExitValue();
            }
            logger.error(message);
            
        }
        
        return physical;
	}
	
	// Maps ethN to the bridge of the Nth vif entry in the domain's Xen config
	public Map<String, String> getBridgeForInterface(String domainName) {
	    String cmd;
	    int index1,index2;
		Map<String, String> interfaceBridgeMap = Collections.synchronizedMap(new HashMap<String, String>());
		
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // The domain name is wrapped in single quotes, with each embedded quote written as '\'' so
        // the shell still sees one path argument. String.valueOf turns a null name into the text
        // null.
        cmd = "cat '/etc/xen/auto/" + String.valueOf(domainName).replace("'", "'\\''") + "' | grep vif";
        CommandExecutorOutput output = executor.runSshCommand(cmd);
        if (output.getExitValue() == 0) {
            String text = output.getOutput();
            logger.info("vifs output: " + text);
            if(text != null) {
            	// Example: vif = [ "mac=aa,bridge=avpublic", "bridge=avprivate" ] loses its
            	// brackets and splits on the quote-comma between entries into two parts. After
            	// quotes are removed, the text after bridge= maps eth0 to avpublic and eth1 to
            	// avprivate. Entries without bridge= map to an empty string but still use up an
            	// index.
            	text = text.replace("[", "").replace("]", "").trim();
            	String [] vifs = text.split("\",");
            	String vif ;
            	String bridgeName;
            	for(int i=0; i < vifs.length; i++) {
            		vif = vifs[i];
            		index1 = vif.indexOf("bridge=");
            		if (index1 != -1) {
            			vif = vif.replace("\"", "").trim();
            			index2 = vif.indexOf("bridge=");
            			// The bridge name is everything after the first bridge= in the entry, up
            			// to its end.
            			bridgeName = vif.substring(index2+ "bridge=".length());
            			logger.info("bridge name in getBridgeForInterface= " + bridgeName);
            			interfaceBridgeMap.put("eth" + i, bridgeName);
            		} else {
            			interfaceBridgeMap.put("eth" + i, "");
            		}
            	}
            }
        } else {
            // On failure the error is logged and an empty map is returned, so callers then get
            // null for every interface.
            String message = null;
            String errorText = output.getError();
            if (errorText != null) {
                message =  cmd + " failed:\n" + errorText ;
            } else {
                message = cmd + " failed with exit code " + output.getExitValue();
            }
            logger.error(message);
        }
		
		return interfaceBridgeMap;
	}

	
}
