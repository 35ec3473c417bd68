/*
 * Judges whether the host can take a template's networks, using the NetworkUtilities held in
 * networkUtils for the interface limit, the bridge list and each bridge's members.
 * checkInterfaceLimit counts each VM's hardware items with resource type "10" against getMaxVifs.
 * hasResourceForBridges loads the dom0 NIC list, strips NICs that are already taken (the fixed
 * service address, bridge membership, HA crossover), then compares what is left with the number of
 * new bridges the template asks for. checkSystemSupportForTemplateBridge works out the same
 * new-bridge count but instead asks a dom0 properties file over ssh whether bridges may be added.
 */
package com.jaltatia.vsp.webconsole.util.resource;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.HardwareItemBean;
import com.jaltatia.vsp.webconsole.template.NetworkBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.VirtualHardwareSectionBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilitiesFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkResourceValidator {

    private static Logger logger = LoggerHelper.getLogger(NetworkResourceValidator.class);

    protected static final String SYSTEM_PROPERTIES = "/opt/jaltatia/vsp/SystemProperties";
    /**
     * The grep in supportsTemplateBridge appends "=" to this key and anchors it at line start, so
     * only a line beginning "SupportsTemplateBridge=" matches.
     */
    protected static final String SUPPORTS_TEMPLATE_BRIDGE_KEY = "SupportsTemplateBridge";

    private NetworkUtilities networkUtils;

    public NetworkResourceValidator() {
    	networkUtils = NetworkUtilitiesFactory.getDefaultNetworkUtilities();
    }
	/**
	 * Lets a caller supply its own NetworkUtilities; every public check then uses it in place of
	 * the factory default.
	 */
	public NetworkResourceValidator(NetworkUtilities mockNetworkUtilities) {
		networkUtils = mockNetworkUtilities;
	}

	public boolean checkInterfaceLimit(TemplateBean tb) {
		return checkInterfaceLimit(tb, networkUtils);
	}
    /**
     * Stops at the first failing VM. Example: getMaxVifs returns 4 and a VM has five items of type
     * "10", so it logs and returns false. A null VM list returns false without logging, and a VM
     * with no hardware section also fails.
     */
    private boolean checkInterfaceLimit(TemplateBean tb, NetworkUtilities networkUtils) {

        boolean response = true;

        int maxVifs = networkUtils.getMaxVifs();


        // get the VirtualHardwareSectionBean
        List<VMBean> vms = tb.getVmBeans();

        if (vms == null) {
            return false;
        } else if (vms.size() == 0) {
            logger.error("no VirtualSystems found in template descriptor");
            return false;
        } else {

            for (VMBean vm : vms) {
                VirtualHardwareSectionBean hs = vm.getVirtualHardwareSectionBean();
                if (hs == null) {
                    logger.error("no HardwareSection for VirtualSystem " + vm.getName());
                    return false;
                } else {
                    List<HardwareItemBean> hw = hs.getHardwareItemBeans();

                    int numVifs = 0;

                    // Only items whose resource type equals the string "10" are counted; every
                    // other item type is ignored.
                    for (HardwareItemBean item : hw) {
                        if ("10".equals(item.getResourceType())) {
                            numVifs++;
                        }
                    }

                    if (numVifs > maxVifs) {
                        logger.error(vm.getName() + " requires " + numVifs + " vifs, max allowed is " + maxVifs);
                        return false;
                    }
                }
            }
        }
        return response;
    }

    public boolean hasResourceForBridges(List<NetworkBean> bridgesTobe) {
    	return hasResourceForBridges(bridgesTobe, networkUtils);
    }

    /**
     * Example: existing bridges [br0, br1], request [br1, br2, dummy] gives needed [br2]; if every
     * NIC was stripped as taken, 1 > 0 and the result is false. Failures while listing bridges or
     * checking interfaces surface as RuntimeException, not as false.
     */
    private boolean hasResourceForBridges(List<NetworkBean> bridgesTobe, NetworkUtilities networkUtils) {
    	// get existing bridges
    	List<String> current = getBridges(networkUtils);
    	if (logger.isInfoEnabled()) {
    		logger.info("found " + current.size() + " existing bridges");
    	}

    	// get spectrum of interfaces
    	List<NICConfigurationBean> interfaces = getSystemInterfaces();

    	// drop interfaces that are already in use
    	try {
	    	// Removes entries from interfaces in place, so its size afterwards is the count of
	    	// free NICs compared below.
	    	getAvailableInterfaces(networkUtils, interfaces, current);
    	} catch (Exception e) {
    		logger.error("finding available interfaces, caught: ", e);
    		throw new RuntimeException("error finding available interfaces");
    	}
    	if (logger.isInfoEnabled()) {
    		logger.info("found " + interfaces.size() + " interfaces available for new bridges");
    	}


    	// find if bridges needed by template already exists
    	ArrayList<String> needed = getNeededBridges(current, bridgesTobe);
    	if (logger.isInfoEnabled()) {
    		logger.info("template requires " + needed.size() + " new bridges");
    	}

    	if (needed.size() > interfaces.size()) {
    		String message = "system does not have enough network interfaces for template";
    		logger.info(message);
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * test that host bridges are satisfied. some systems will not support
     * adding a bridge due to hardware limitations. this method will
     * check if bridges in templates are available: if they need to be added
     * to dom0, can dom0 support this.
     */
    public boolean checkSystemSupportForTemplateBridge(List<NetworkBean> bridgesTobe) {

    	// get existing bridges
    	List<String> current = getBridges(networkUtils);
    	logger.info("found " + current.size() + " existing bridges");

    	// find if bridges needed by template already exists
    	ArrayList<String> needed = getNeededBridges(current, bridgesTobe);
    	logger.info("template requires " + needed.size() + " new bridges");


    	// The ssh lookup runs only when at least one new bridge is needed, so a template using
    	// only existing bridges passes without reading the properties file.
    	if (needed.size() > 0 && !supportsTemplateBridge()) {
    		logger.warn("System doesn't support adding template bridge");
    		return false;
    	}

    	return true;
    }

    /**
     * reads /opt/jaltatia/vsp/SystemProperties on dom0. Returns false only if
     * the SupportsTemplateBridge entry exists and its line contains "false",
     * otherwise true.
     */
    protected boolean supportsTemplateBridge() {
    	boolean ret = true;
    	String cmd = "grep -e \"^" + SUPPORTS_TEMPLATE_BRIDGE_KEY + "=\" " + SYSTEM_PROPERTIES;
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand(cmd);

        // A non-zero exit, such as no matching line or a missing file, keeps the default of true;
        // any matched line containing the text "false" anywhere turns the result to false.
        if (output.getExitValue() == 0 && output.getOutput() != null && output.getOutput().contains("false")) {
        	ret = false;
        }

        return ret;
    }
    /**
     * TaskException is rethrown as an unchecked RuntimeException carrying only its message; the
     * cause is logged here and not chained.
     */
    private List<String> getBridges(NetworkUtilities netutils) {
    	if (logger.isInfoEnabled()) {
    		logger.info("get list of existing bridges");
    	}

    	try {
    		return netutils.getBridges();
    	} catch (TaskException te) {
    		logger.info(te.getMessage(), te);
    		throw new RuntimeException(te.getMessage());
    	}
    }
    private List<NICConfigurationBean> getSystemInterfaces() {

    	if (logger.isInfoEnabled()) {
    		logger.info("get pool of system interfaces");
    	}
        // The NIC list returned from this loaded configuration is the one getAvailableInterfaces
        // later removes entries from.
        NetworkConfigurationBean config = DataManager.getInstance().getNetworkConfigurationDataset().load();
        HostNetworkConfigurationBean hostConfig = config.getDom0();

        return hostConfig.getNICS();
    }

    private void getAvailableInterfaces(NetworkUtilities netutils, List<NICConfigurationBean> nics, List<String> bridges) throws Exception {

    	if (logger.isInfoEnabled()) {
    		logger.info("get pool of available interfaces");
    	}

    	// get the crossover interface if exists
    	String hanic = getHANic();
    	// Replacing null with "" lets the later hanic.equals(name) run without a null check when
    	// no cluster exists.
    	if (hanic == null) {
    		hanic = "";
    	}

    	// Walking backwards keeps remove(i) safe: removing index 2 of four entries shifts only
    	// index 3, which was already checked.
    	for (int i = nics.size() - 1; i >= 0; i--) {
    		NICConfigurationBean nic = nics.get(i);
    		String name = nic.getName();


    		if (logger.isInfoEnabled()) {
    			logger.info("check if interface " + name + " is available for use");
    		}

    		// the interface carrying the local service access address is not available
    		String addr = nic.getIpAddress();

    		// A NIC whose address equals this fixed value is treated as carrying local service
    		// access and never offered for a new bridge.
    		if (addr != null && "203.0.113.6".equals(addr)) {

    			// remove from list
    			nics.remove(i);

    			if (logger.isInfoEnabled()) {
    				logger.info(name + " is used for local service access, so is not available");
    			}
    		} // check bridges in use
    		else if (isInterfaceUsedByBridge(netutils, bridges, name)) {
                nics.remove(i);
    		}

    		// remove ha interface (if exists)
    		else if (hanic.equals(name)) {
                nics.remove(i);
                if (logger.isInfoEnabled()) {
                	logger.info(name + " is used for HA, so is not available");
                }
    		}
    	}
    }

    /**
     * A name counts as used if it is itself a bridge name or appears in getBrifs for any bridge.
     * The loop does not stop at the first match, so every bridge holding the interface is logged.
     * A null member list from getBrifs is skipped.
     */
    protected boolean isInterfaceUsedByBridge(NetworkUtilities netutils, List<String> bridges, String ifaceName) {
    	boolean ifaceIsUsed = false;

    	// may list interfaces in two locations: keys in List; and
    	// parsing output (array of strings) from brctl get
    	for (String bridge : bridges) {
    		if (bridge.equals(ifaceName)) {
    			ifaceIsUsed = true;
    			if (logger.isInfoEnabled()) {
    				logger.info(ifaceName + " is enslaved to bridge " + bridge + ", so is not available");
    			}
    		} else {
    			String[] brifs = netutils.getBrifs(bridge);
    			if (brifs == null) {
    				continue;
    			}
    			for (String brif : brifs) {
    				if (brif.equals(ifaceName)) {
    					ifaceIsUsed = true;
    					if (logger.isInfoEnabled()) {
    						logger.info(ifaceName + " is enslaved to bridge " + bridge + ", so is not available");
    					}
    				}
    			}
    		}
		}
    	return ifaceIsUsed;
    }

    /**
     * Returns null when no cluster is created. A ClusteringException from the provider reaches
     * hasResourceForBridges, which turns it into a RuntimeException.
     */
    private String getHANic() throws ClusteringException {
        HaDataProvider dataProvider = HaDataProviderFactory.getDataProvider();

        HaInfoBean haInfoBean = dataProvider.getHaInfoBean();

        if (haInfoBean.isClusterCreated()) {
            return haInfoBean.getCrossoverInterface();
        } else {
        	return null;
        }
    }

    /**
     * Null names, names already among the current bridges, and the names "dummy" and "avpublic"
     * add nothing. A name requested twice but not yet present is added twice, so it counts twice
     * against the free interfaces.
     */
    private ArrayList<String> getNeededBridges(List<String> current, List<NetworkBean> requested) {
    	ArrayList<String> needed = new ArrayList<String>();

    	for (NetworkBean net : requested) {
    		String name  =net.getName();
    		if (name != null) {
    			if (current.contains(name)) {
    				if (logger.isInfoEnabled()) {
    					logger.info("requested bridge " + name + " already exists");
    				}
    			} else {
    				if (name.equals("dummy") || name.equals("avpublic")) {
    					// skip dummy interfaces
    				} else {
    					needed.add(name);
    					if (logger.isInfoEnabled()) {
    						logger.info("need to add bridge named " + name);
    					}
    				}
    			}
    		}
    	}
    	return needed;
    }

}
