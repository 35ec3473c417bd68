/*
 * Dedicates host Ethernet PCI devices to guest VMs by moving each device between its own kernel
 * driver and the pciback driver, using shell commands run in Dom0 through the Dom0 command
 * executor. Discovery starts in getAvailableNics. It counts PCI Ethernet devices with lspci, drops
 * interfaces used by bonds, HA crossover, the avpublic bridge and eth1, and fills NicBean objects
 * with MAC, PCI id, driver and speeds read through ethtool. addDedicatedNic and removeDedicatedNic
 * do the live sysfs unbind and bind steps, then save them as SLOT blocks in rc.local and as a
 * single "options pciback hide=" line in modprobe.conf, which getNicsConfiguredInModprobe parses
 * back. refreshDedicatedNicOnRemoteNode copies those files to the HA peer and replays them there.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManager;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManagerImpl;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.network.XenNetworkUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixes static helpers for discovery and pciback changes with instance methods for link and speed
 * checks; the class has no instance fields, so instances exist only to reach those methods.
 */
public class DedicatedNicUtilities {

    private static Logger logger = LoggerHelper.getLogger(DedicatedNicUtilities.class);
    
    /**
     * Root of the sysfs PCI driver directories; a driver name from ethtool -i is appended,
     * followed by "/unbind" or "/bind", for example DRIVER_PATH + "e1000e" + "/unbind".
     */
    public static final String DRIVER_PATH = "/sys/bus/pci/drivers/";
    /**
     * Directory of the pciback driver, whose new_slot, bind, unbind and remove_slot files are
     * written to attach or release a device.
     */
    public static final String PCIBACK_PATH = "/sys/bus/pci/drivers/pciback/";
    public static final String RC_LOCAL_PATH = "/etc/rc.local";
    public static final String MODPROBE_PATH = "/etc/modprobe.conf";
    /**
     * Run directly to load pciback and also written as a line in rc.local; disablePciback builds
     * its sed pattern from this exact text, so the two must stay identical.
     */
    public static final String PCIBACK_CMD = "/sbin/modprobe pciback";
    /**
     * In this and the next templates "#ethname#" is replaced by the shell-quoted interface name
     * before the command is run.
     */
    public static final String ifupCommand = "ifup #ethname#";
    public static final String ifdownCommand = "ifdown #ethname#";
    public static final String isPassthroughCommand = "ethtool #ethname#";
    /**
     * Reading the carrier file succeeds only while the interface is up; see isInterfaceUp for how
     * its value is read.
     */
    public static String isIfUpCommand = "cat /sys/class/net/#ethname#/carrier";
    /**
     * Script built locally from the old template's dedicated NICs, copied to the peer's /etc/ and
     * run there by refreshDedicatedNicOnRemoteNode.
     */
    public static final String HA_UNISTALL_SCRIPT_FILE = "/etc/uninstallDnic";

    // Check via lspci if there are ethernets available
    public static ArrayList<String> getPCIEthernetList() {
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // Stays empty when lspci fails; getAvailableNics uses only the size of this list, not its
        // entries.
        ArrayList<String> ethernets = new ArrayList<String>();
        CommandExecutorOutput output = dom0CommandExecutor
                .runSshCommand("lspci | grep -i Ethernet | awk '{print $1}'");
        if (output.getExitValue() == 0) {
            String[] lines = output.getOutput().split("\n");
            for (int i = 0; i < lines.length; i++) {
                // lspci prints bus addresses without the PCI domain, e.g. "03:00.0", so "0000:" is
                // prefixed to give the full form "0000:03:00.0" that ethtool reports as bus-info.
                ethernets.add("0000:" + lines[i].trim());
            }
        }

        return ethernets;
    }

    /**
     * Returns the "driver:" field of ethtool -i, used as the directory name under DRIVER_PATH, or
     * null when ethtool fails or prints nothing.
     */
    private static String getDriverDefaultLocation(String ethernetInterface) {
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        String driverDefaultLocation = null;

        CommandExecutorOutput output = dom0CommandExecutor
                .runSshCommand("ethtool -i " + shellQuote(ethernetInterface) + " | grep driver | awk {'print $2'}");
        if (output.getExitValue() == 0) {
            driverDefaultLocation = output.getOutput();
            // Blank output is turned into null so callers only need a null test; otherwise the
            // trailing newline is trimmed off.
            if (driverDefaultLocation == null
                    || (driverDefaultLocation != null && driverDefaultLocation.trim().length() == 0)) {
                driverDefaultLocation = null;
            } else {
                driverDefaultLocation = driverDefaultLocation.trim();
            }
        } 

        return driverDefaultLocation;
    }
    
    /**
     * Returns the ethtool bus-info field, e.g. "0000:03:00.0", or null when ethtool cannot query
     * the interface, which getAvailableNics takes as a sign the NIC may already be passed through.
     */
    private static String getPciId(String ethernetInterface) {
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        String pciId = null;
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("ethtool -i " + shellQuote(ethernetInterface)
                + " | grep bus-info | awk {'print $2'}");
        if (output.getExitValue() == 0) {
            pciId = output.getOutput();
            if (pciId == null || (pciId != null && pciId.trim().length() == 0)) {
                pciId = null;
            } else {
                pciId = pciId.trim();
            }
        } 

        return pciId;
    }

    /**
     * Builds one NicBean per candidate interface; when networkData is null the saved network
     * configuration is loaded instead.
     */
    public static ArrayList<NicBean> getAvailableNics(NetworkDataBean networkData) {
        ArrayList<NicBean> availableNics = new ArrayList<NicBean>();

        if (networkData == null) {
            NetworkConfigurationManager networkConfigurationManager = new NetworkConfigurationManagerImpl();
            networkData = networkConfigurationManager.load();
        }

        // Interface labels are later made from the index as eth0 to eth(n-1), so only the count of
        // lspci lines matters here.
        ArrayList<String> ethernetList = DedicatedNicUtilities.getPCIEthernetList();
        int ethernetCount = ethernetList.size();

        logger.info(ethernetCount + " Ethernet Ports found.");

        // Exclude avbmc and ha interface and avpublic
        HaDataProvider provider = HaDataProviderFactory.getDataProvider();
        // The HA crossover interface name is compared with each label below; an empty name matches
        // no label.
        String haInterface = provider.getHaCrossoverInterface();
        if (haInterface.length() > 0){
        	logger.info("HA is using " + haInterface);
        }
        
        TemplateBean installedTemplate = null;
        // A failure here is only logged; installedTemplate stays null and the template fallback
        // for NICs that ethtool cannot read is skipped.
        try{
        	installedTemplate  = AppRuntime.getInstance().getCurrentTemplate().getParsedTemplate();
        }
        catch (Exception e) {
        	logger.error("An error occurred while trying to get the installed template");
		}

        // The avpublic interface defaults to the TemplateConfig value and is replaced by the
        // interface the avpublic bridge is enslaved to, when such a bridge exists.
        DomainInterface domainInt = networkData.findDomainInterfaceByBridgeName("avpublic");
        String avpublicInt= TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0;
        if (domainInt != null) {
        	logger.info(domainInt.getBridgeName() + " is enslaved to " + domainInt.getNwinterface());
        	avpublicInt = domainInt.getNwinterface();
        }
        
        // Example: with four devices the labels are eth0 to eth3; if eth0 carries avpublic and
        // eth2 is a bond slave, then, since eth1 is always excluded, only eth3 is returned.
        for (int i=0; i < ethernetCount; i++) {
            String ethLabel = "eth" + i;

            // Check if interface is not avmbc, avpublic or is used in a bond
            boolean isUsedByBond = false;
            // A label listed as slave1 or slave2 of any bond is skipped; the break stops at the
            // first bond that uses it.
            if (networkData.getBonds() != null) {
                for (BondBean bond : networkData.getBonds()) {
                    if (ethLabel.equals(bond.getSlave1()) || ethLabel.equals(bond.getSlave2())) {
                    	logger.info(ethLabel + " is used by " + bond.getName());
                        isUsedByBond = true;
                        break;
                    }
                }
            }
            // eth1 is excluded by name, in addition to bond slaves, the HA crossover interface and
            // the avpublic interface.
            if (!isUsedByBond && !ethLabel.equals(haInterface) && !ethLabel.equals(avpublicInt) && !ethLabel.equals("eth1") ) {
                NicBean nic = new NicBean();
                nic.setHwaddr(getHWADDR(ethLabel));
                nic.setPhysicalInterface(ethLabel);

                // A non-null PCI id means ethtool still sees the device, so the driver and both
                // speeds are read live.
                String pciId = getPciId(ethLabel);
                if (pciId != null){
                	nic.setPciId(pciId);
                    nic.setNicDefaultLocation(getDriverDefaultLocation(ethLabel));
                    // The speed methods are instance methods, so a throwaway instance is created
                    // to call them.
                    DedicatedNicUtilities util = new DedicatedNicUtilities();
                    nic.setPhysicalInterfaceSpeed(util.getEthernetSpeed(ethLabel));
                    nic.setNegotiatedInterfaceSpeed(util.getNegotiatedEthernetSpeed(ethLabel));
                }
                else{
                	// Look if NIC is already dedicated
                	logger.info(ethLabel + " details couldn't have been loaded with ethtool. Checking if NIC is dedicated...");
                	// Falls back to the installed template: the PCI id and driver of any dedicated
                	// NIC whose physical interface matches are copied, the last match winning if
                	// several VMs list it; speeds stay unset.
                	boolean isInterfaceFound = false;
                	if (installedTemplate != null){
                		for (VMBean vm : installedTemplate.getVmBeans()) {
                			for (DedicatedNic dNic : vm.getNicBeans()) {
                				if (ethLabel.equals(dNic.getPhysicalInterface())) {
                					isInterfaceFound = true;
                					nic.setPciId(dNic.getPciId());
                					nic.setNicDefaultLocation(dNic.getNicDefaultLocation());
                				}
                			}
                		}
                	}
                	if (!isInterfaceFound){
                		logger.error(ethLabel + " interface details from installed template couldn't be loaded from the installed template.");
                	}
                }

                
                logger.info("Ethernet Settings found for " + nic.getPhysicalInterface()
                        + ": " + "hwAddr:" + nic.getHwaddr() + " - " + "pciId:" + nic.getPciId()
                        + " - " + "nicLocation:" + nic.getNicDefaultLocation()
                        + " - " + "nicSpeed:" + nic.getPhysicalInterfaceSpeed());

                // The NIC is added even when neither source filled it, in which case its PCI id
                // and location are null.
                availableNics.add(nic);
            }
        }

        return availableNics;
    }

    /**
     * Returns the ethernet speed (in Mb/s) (on the link or supported) or -1 if 
     * we were unable to determine it
     *  
     * @param ethernetInterface
     * @return integer
     */
    protected int getEthernetSpeed(String ethernetInterface){
    	int speed = getSupportedEthernetSpeed(ethernetInterface);
    	int negotiatedSpeed = getNegotiatedEthernetSpeed(ethernetInterface);
    	
    	// Takes the larger of the two values: supported 1000 and negotiated 100 gives 1000,
    	// supported -1 and negotiated 100 gives 100, and both -1 gives -1.
    	if (speed < negotiatedSpeed){
    		return negotiatedSpeed;
    	}
    	else{
    		return speed;
    	}
    	    	
    }
    
    /**
     * Returns the ethernet speed (in Mb/s) or -1 if ethernet not connected or is assigned
     * to a VM and still running
     *  
     * @param ethernetInterface
     * @return integer
     */
    protected static int getSupportedEthernetSpeed(String ethernetInterface){
    	
    	int speed = -1;

        try {
            //Get the highest true speed supported from the NICs
            XenNetworkUtilities xenNetUtil = new XenNetworkUtilities();                
            String highestSupportedMode = xenNetUtil.getNicHighestSupportedLinkMode(ethernetInterface);
            if (highestSupportedMode == null){
            	return -1;
            }
            
            // A mode such as "1000baseT/Full" gives index 4 and substring "1000", parsed to 1000;
            // an index of 0 or a missing marker gives -1, and a non-numeric prefix throws and is
            // caught as -1.
            int speedIndex = highestSupportedMode.indexOf("baseT/"); 
            
            if (speedIndex > 0){
                speed = Integer.parseInt(highestSupportedMode.substring(0, speedIndex));
                
            }
            else {
                logger.error("An error occurred while trying to get the "+ethernetInterface+" speed from supported mode.");
            	speed = -1;
            }

        } catch (Exception e) {
            logger.error("An error occurred while trying to get the "+ethernetInterface+" speed from supported mode.", e);
            speed = -1;
        }
        return speed; 
    }
    
    /**
     * Brings the interface up for speed check <br>
     * NOTE: you NEED to call bringIfDown after speed check 
     * @param ethernetInterface (not null or empty)
     * @return true if interface was correctly brought up and false instead
     */
    protected boolean bringIfUp(String ethernetInterface) {
    	// Runs ifup in Dom0; a non-zero exit is logged with the command's error output and
    	// reported as false.
    	Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    	CommandExecutorOutput output = dom0Executor.runSshCommand(ifupCommand.replace("#ethname#", shellQuote(ethernetInterface)));
        logger.info("bringing "+ethernetInterface + " up");
        if (output.getExitValue() != 0) {
            logger.error("Could not bring Ethernet interface "+ ethernetInterface + " up to check speed: " + output.getError());
            return false;
        }
        
		return true;
    }

    /**
     * Brings the interface down after speed check 
     * @param ethernetInterface
     * @return True if interface was downed shutdown correctly
     */
    protected boolean bringIfDown(String ethernetInterface) {
        logger.info("bringing "+ethernetInterface + " down");
        Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    	// Runs ifdown in Dom0; getEthernetConnectivity calls this only when it brought the
    	// interface up itself.
    	CommandExecutorOutput output = dom0Executor.runSshCommand(ifdownCommand.replace("#ethname#", shellQuote(ethernetInterface)));
        if (output.getExitValue() != 0) {
            logger.error("Could not bring Ethernet interface "+ ethernetInterface + " down after checking speed: " + output.getError());
            return false;
        }

        return true;
    }    

    /**
     * Check every 100ms up to 6sec whether specified ethernet interface is up in Dom0
     * @param ethernet
     */
    public void waitForIfUp(String ethernet) {
    	Dom0CommandExecutorFactory.createDom0CommandExecutor();
    	
    	// 60 tries of 100 ms give about 6 seconds of polling, plus the time each carrier check
    	// takes.
    	int interval = 100;
    	int maxTries = 60;
    	
    	try{
    		// The up check runs before the counter test, so it runs at most 61 times; the loop
    		// ends as soon as the interface reports up.
    		while (!isInterfaceUp(ethernet) && maxTries > 0) {
    		    logger.info("waiting for " + ethernet + "to come up: " + maxTries );
    			Thread.sleep(interval);
    			maxTries--;
    		}
    		
    		// Sleep to let the network to be initialized besides is up
    		Thread.sleep(1500);
    	}
    	catch (InterruptedException e) {
    		// On interruption the wait ends early and the method returns after logging.
    		logger.error("Exception while waiting for "+ ethernet + " up.",e );
    	}
    }

    /**
     * Returns the negotiated ethernet speed (in Mb/s) or -1 if ethernet not connected or is assigned
     * to a VM and still running
     *  
     * @param ethernetInterface
     * @return integer
     */
    protected int getNegotiatedEthernetSpeed(String ethernetInterface) {
        boolean bringDownInterface = false;
        int speed = -1;

        try {
            //TODO: use dependency injection
            Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            
            // ethtool prints a line like "Speed: 1000Mb/s", from which awk keeps the second field
            // "1000Mb/s".
            CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("ethtool " + shellQuote(ethernetInterface) + " | grep Speed | awk '{print $2}'");
            if (output.getExitValue() != 0){
            	return -1;
            }
            
            String ethSpeed  = output.getOutput().trim();
            // Empty output means grep found no Speed line in the ethtool output.
            if (!ethSpeed.equals("")){
	            // ethtool reports "Unknown!" when the speed cannot be determined, for instance
	            // with no link, and this maps to -1.
	            if (ethSpeed.contains("Unknown!")){
	            	speed = -1;
	            }else{
	            	// "1000Mb/s" has its unit at index 4 and parses to 1000; a value without the
	            	// unit is parsed whole, and anything non-numeric throws and is caught as -1.
	            	int unitIndex = ethSpeed.indexOf("Mb/s");
		            if (unitIndex > 0){
		            	speed = Integer.parseInt(ethSpeed.substring(0, unitIndex));
		            }
		            else {
		                speed = Integer.parseInt(ethSpeed);
		            }
	            }
            }
            else {
            	logger.info("Can't get the "+ethernetInterface + " speed. The NIC is either already dedicated or unavailable");
            	speed = -1;
            }
        } catch (Exception e) {
        	speed = -1;
            logger.error("Exception retrieving NegotiatedEthernetSpeed", e);
            
        } finally{
        	if (bringDownInterface){
        		bringIfDown(ethernetInterface);
        	}
        }
        
        return speed; 
    }

    /**
     * Checks if the interface is passed through (ethtool can no longer query it)
     * @param ethName
     * @return
     */
    public boolean isInterfaceAlreadyPassthrough(String ethName){
    	// Only the exit status of plain ethtool is used: zero means the kernel still exposes the
    	// interface, and any other status is reported as passthrough.
    	logger.info("START: isInterfaceAlreadyPassthrough("+ethName+")");
    	boolean isPassthrough = false;
    	Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    	String cmd = isPassthroughCommand.replace("#ethname#", shellQuote(ethName));
    	CommandExecutorOutput output = executor.runSshCommand(cmd);
    	if (output.getExitValue()==0){
    		isPassthrough=false;
    	}else{
    		isPassthrough=true;
    	}
    	logger.info("END - isInterfaceAlreadyPassthrough("+ethName+") "+isPassthrough);
    	return isPassthrough;
    }

    // Detects whether the NIC is physically connected.
    // The presence of a carrier signal is how this is detected.
    public boolean getEthernetConnectivity(String ethernetInterface) {

        boolean isConnected = false;
        // Set to the result of bringIfUp, so the finally block takes the interface down only when
        // this method raised it successfully, restoring its earlier state.
        boolean bringDownInterface = false;
        try {
            //Brings the interface up if not done already
            if (!isInterfaceUp(ethernetInterface)){
            	logger.info(ethernetInterface + " is down");
            	bringDownInterface = bringIfUp(ethernetInterface);
            	// Runs even if bringIfUp failed, so a failed ifup can cost up to about 7.5 seconds
            	// of waiting before the carrier check.
            	waitForIfUp(ethernetInterface);
            }
            
        	Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

            logger.info("Checking carrier for: " + ethernetInterface); 	
            dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor(); 	

        	// The whole path is quoted as one word, so the interface name cannot split the cat
        	// command.
        	String cmd = "cat " + shellQuote("/sys/class/net/" + ethernetInterface + "/carrier");
        	CommandExecutorOutput output = dom0Executor.runSshCommand(cmd);
        	if (output.getExitValue() == 0){
        		logger.info("got: " + output.getOutput());
        		// A carrier value of 1 means a physical link; 0, other text or a failed read leave
        		// the result false.
        		if (output.getOutput().startsWith("1")){
        			isConnected = true;
        		} 
        	} else{
        		logger.info("Error checking carrier");
        	}
        	
        } catch (Exception e) {
            logger.error("Exception running getEthernetConnectivity for  " + ethernetInterface, e);
            // The finally block still runs before this return, so an interface raised here is
            // taken down again.
            return isConnected;
        } finally{
        	// Disable the interface if it was down previously
        	if (bringDownInterface){
        		bringIfDown(ethernetInterface);
        	}
        }

        return isConnected;
    }

    private static String getHWADDR(String ethernetInterface) {
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // The MAC lookup is delegated to VspSystemUtilities with a new Dom0 executor.
        return VspSystemUtilities.getHwaddr(dom0CommandExecutor, ethernetInterface);
    }
    
    /**
     * Moves a PCI device from its driver to pciback now and records the same steps so they are
     * replayed at boot; returns true only if the sysfs steps and the rc.local write succeed.
     */
    public static boolean addDedicatedNic(String pciEthernet, String nicDefaultLocation) {
        boolean success = false;
        
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        
        String lineInModprobe = "";
        
        // pciback is loaded, or found already listed in rc.local, before the sysfs writes that use
        // its directory; its result does not stop the steps below.
        logger.info("Adding dedicated NIC " + pciEthernet +" - driver " + nicDefaultLocation);
        
        // Enable pciback in rc.local
        enablePciback();
        
        // The device must be released by its driver before pciback registers its slot and binds
        // it, so these three commands run in this order.
        String unbindDeviceCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(DRIVER_PATH + nicDefaultLocation + "/unbind");
        String addDeviceToPcibackCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(PCIBACK_PATH + "new_slot");
        String bindDeviceToPcibackCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(PCIBACK_PATH + "bind"); 

        // Each step runs only if the previous one exited 0; steps already done are not undone when
        // a later one fails.
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(unbindDeviceCmd);        
        // If everything ok, add dedicated NIC to pciback module and rc.local
        if (output.getExitValue() == 0) {
            logger.info("Ethernet card " + pciEthernet + " has been unbinded from device");
            
            output = dom0CommandExecutor.runSshCommand(addDeviceToPcibackCmd);
            if (output.getExitValue() == 0) {
                logger.info("Ethernet card " + pciEthernet + " has been added to pciback.");
                
                output = dom0CommandExecutor.runSshCommand(bindDeviceToPcibackCmd);
                if (output.getExitValue() == 0) {

                    // The rc.local block is the SLOT line plus the three commands, four lines in
                    // all; removeDedicatedNic deletes it by matching the SLOT line and the next
                    // three, so size and order must stay as they are.
                    List<String> addDedicatedNicCmds = new ArrayList<String>();
                    // shellQuote leaves plain PCI ids such as "0000:03:00.0" unquoted, so the line
                    // reads "SLOT=0000:03:00.0", which is the text removeDedicatedNic matches.
                    addDedicatedNicCmds.add("SLOT=" + shellQuote(pciEthernet));
                    addDedicatedNicCmds.add(unbindDeviceCmd);
                    addDedicatedNicCmds.add(addDeviceToPcibackCmd);
                    addDedicatedNicCmds.add(bindDeviceToPcibackCmd);
                    success = FileUtil.addLinesInFileWithRoot(addDedicatedNicCmds, RC_LOCAL_PATH);
                    if (success){
                        logger.info("Dedicated NIC " + pciEthernet + " has been added successfully");            	
                    }
                } else {
                    logger.error("An error occurred while running "+bindDeviceToPcibackCmd+" to add a dedicated NIC:" + output.getError());
                }
            } else {
                logger.error("An error occurred while running "+addDeviceToPcibackCmd+" to add a dedicated NIC:" + output.getError());
            }            
        }
        else {
            logger.error("An error occurred while running "+unbindDeviceCmd+" to add a dedicated NIC:" + output.getError());
        }
        
        // In case of success, add line in modprobe.conf file 
        if (success) {
        	// Example: with "(0000:03:00.0)" already listed, adding 0000:04:00.0 gives "options
        	// pciback hide=(0000:03:00.0)(0000:04:00.0)"; ids already listed are not filtered out.
        	List<String> nicsConfigured = DedicatedNicUtilities.getNicsConfiguredInModprobe();
        	String pciIds = "";
        	for (String nicConfigured : nicsConfigured) {
        		pciIds += "("+nicConfigured+")";
        	} 

        	// Append new NIC to remaining ones and build new line
        	pciIds += "("+pciEthernet+")";
        	lineInModprobe = "options pciback hide="+pciIds;
        	
        	// Remove previous line and add new one
        	FileUtil.executeSedCommandWithRoot("/^options pciback hide/d", MODPROBE_PATH);
        	
        	// Add line in modprobe.conf file
        	List<String> linesToAddInModProbe = new ArrayList<String>();
        	linesToAddInModProbe.add(lineInModprobe);
        	FileUtil.addLinesInFileWithRoot(linesToAddInModProbe, MODPROBE_PATH);
		}
        
        return success;        
    }

    /**
     * Any non-blank grep output counts as already configured; otherwise pciback is loaded now and
     * its command appended to rc.local for boot, even when modprobe failed.
     */
    private static boolean enablePciback() {
        boolean success = false;
        
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        

        // We search if pciback is already configured 
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("cat /etc/rc.local |grep \"" + PCIBACK_CMD + "\"");

        if (output.getOutput() != null && output.getOutput().trim().length() != 0) {
            //Case pciback already configured in rc.local
            success = true;
        } else {
        	// pciback not configured so we must add module in rc.local
            logger.info("pciback not configured so adding module in rc.local");
        	output = dom0CommandExecutor.runSshCommand(PCIBACK_CMD);
        	
        	if (output.getExitValue() != 0) {
        		logger.error( "An error occurred while enabling pciback with modprobe:" + output.getError());
            }	
            else {
            	success = true;
            }

        	List<String> cmdLines = new ArrayList<String>();
            cmdLines.add(PCIBACK_CMD);
            FileUtil.addLinesInFileWithRoot(cmdLines, RC_LOCAL_PATH);
        }
        
        return success;
    }
    
    private static boolean disablePciback() {
        boolean success = false;        
        // Slashes are escaped for sed, giving "/^\/sbin\/modprobe pciback/d", which deletes every
        // rc.local line starting with the pciback command.
        String deletePciBackCmd = "/^"+PCIBACK_CMD.replace("/", "\\/") +"/d";

        // Delete pciback line from /etc/rc.local
		success = FileUtil.executeSedCommandWithRoot(deletePciBackCmd, RC_LOCAL_PATH);

        return success;
    }
    
    /**
     * Reverses addDedicatedNic: releases the device from pciback, removes its slot, binds it back
     * to the driver named by nicDefaultLocation, then deletes its rc.local block; returns true
     * only if those four steps succeed.
     */
    public static boolean removeDedicatedNic(String pciEthernet, String nicDefaultLocation) {
    	boolean success = false;	
        
        //TODO: use dependency injection
    	logger.info("Removing dedicated NIC "+pciEthernet + " - driver " + nicDefaultLocation);
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        
        String unbindFromPcibackCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(PCIBACK_PATH + "unbind");
        String removeFromPcibackCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(PCIBACK_PATH + "remove_slot");
        String bindToDeviceCmd = "echo -n " + shellQuote(pciEthernet) + " > " + shellQuote(DRIVER_PATH + nicDefaultLocation + "/bind");
        
        //If everything ok deleting dedicated NIC
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(unbindFromPcibackCmd); 
        // Each step runs only if the previous one exited 0, so a failure leaves the rc.local block
        // and modprobe line untouched.
        if (output.getExitValue() == 0) {
            logger.info("Ethernet card " + pciEthernet + " has been unbinded from PCIBack");

            output = dom0CommandExecutor.runSshCommand(removeFromPcibackCmd);
            if (output.getExitValue() == 0) {
                logger.info("Ethernet card " + pciEthernet + " has been removed from PCIBack");

                // Bind the card back to its driver
                output = dom0CommandExecutor.runSshCommand(bindToDeviceCmd);
                if (output.getExitValue() == 0) {
                    logger.info("Ethernet card " + pciEthernet +" has been binded to driver");
                    
                    // Delete lines from rc.local
    	            String firstLineToDelete = "SLOT=" + pciEthernet;
    	            // For "0000:03:00.0" this gives "/^SLOT=0000:03:00.0/,+3d", deleting the SLOT
    	            // line and the three commands after it.
    	            String deleteCmd = "/^"+firstLineToDelete +"/,+3d";
                    success = FileUtil.executeSedCommandWithRoot(deleteCmd, RC_LOCAL_PATH);

                } else {
                    logger.error("An error occurred while running "+bindToDeviceCmd+" to remove a dedicated NIC:" + output.getError());
                }
            } else {
                logger.error("An error occurred while running "+removeFromPcibackCmd+" to remove a dedicated NIC:" + output.getError());
            }            
        } else {
            logger.error("An error occurred while running "+unbindFromPcibackCmd+" to remove a dedicated NIC:" + output.getError());
        }        
        
        
        // In case of success, update the line in modprobe.conf file 
        if (success) {
        	String lineInModprobe = "";
        	// Every entry equal to the removed id is dropped; the rest are rewrapped, so removing
        	// A from "(A)(B)" leaves "(B)".
        	List<String> nicsConfigured = DedicatedNicUtilities.getNicsConfiguredInModprobe();
        	String pciIds = "";
        	// Build string with remaining NICs configured
        	for (String nicConfigured : nicsConfigured) {
        		// We remove the NIC we are removing if present
				if (!nicConfigured.equals(pciEthernet)) {
					logger.info("Other NIC Configured found:" + nicConfigured);
					pciIds += "("+nicConfigured+")";
				}
        	} 
        	
        	// We delete pciback line in modprobe.conf
        	logger.info("Deleting pciback configuration under "+MODPROBE_PATH);
        	if (!FileUtil.executeSedCommandWithRoot("/^options pciback hide/d", MODPROBE_PATH)){
        		logger.error("An error occurred while deleting the pciback line in " + MODPROBE_PATH);
        	}
        	
        	// If there are still remaining NIC configured, we add them again
        	if (pciIds.length() != 0) {
            	logger.info("There are still NICs "+pciIds +" configured so adding them back in "+ MODPROBE_PATH);
        		lineInModprobe = "options pciback hide="+pciIds;
        	
            	// Add line in modprobe.conf file
            	List<String> linesToAddInModProbe = new ArrayList<String>();
            	linesToAddInModProbe.add(lineInModprobe);
            	if (!FileUtil.addLinesInFileWithRoot(linesToAddInModProbe, MODPROBE_PATH)){
                	logger.error("An error occurred while adding remaining dedicated nics in "+ MODPROBE_PATH);
            	}
        	}  
        	else {
            	// We disable pciback if no other NIC is configured
        		logger.info("There is no more Dedicated NIC configured so disabling pciback in "+ RC_LOCAL_PATH);
        		if (!disablePciback()){
        			logger.error("An error occurred while disabling pciback in "+RC_LOCAL_PATH);
        		}
        	}
    		// Failures in the modprobe or rc.local updates above are only logged and do not change
    		// the returned success.
    		logger.info("Dedicated NIC " + pciEthernet + " has been deleted successfully"); 
		}
        
        return success;
    }
    
    /**
     * Returns the NICs (PCI Id) configured in modprobe conf file
     * @return
     */
    private static List<String> getNicsConfiguredInModprobe() {
    	List<String> pciIds = new ArrayList<String>();         
        
        //TODO: use dependency injection
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // The pipeline's exit status is that of cut, so a file without a hide line gives exit 0
        // with empty output and an empty list.
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("cat "+MODPROBE_PATH +" | grep 'options pciback hide=' | cut -d'=' -f 2");     
        if (output.getExitValue() == 0) {
            String nicsConfigured = output.getOutput().trim();
            if (nicsConfigured.length() > 0) {
            	logger.info("NIC Configured in modprobe:" + nicsConfigured + ".");
            	
            	String separator = "";
            	// One hide line is split between ids: "(0000:03:00.0)(0000:04:00.0)" gives
            	// "(0000:03:00.0" and "0000:04:00.0)", and the parentheses are stripped below;
            	// several hide lines are split by line instead.
            	if (nicsConfigured.contains("\n")){
            		separator = "\n";
            	}
            	else {
            		separator = "\\)\\(";  
            	}
            	String[] nicsPciId = nicsConfigured.split(separator);
            	for (String nicPciId : nicsPciId) {
            		String pciId = nicPciId.replace("(", "").replace(")", "");
            		// Blank pieces are skipped so stray separators add no empty ids.
            		if (pciId.trim().length() != 0){
            			pciIds.add(pciId.trim());        			
            		}
            	} 
            }
        } else {
            logger.error("An error occurred while trying to get the NICs configured in "+ MODPROBE_PATH +":" + output.getError());
        }
        return pciIds;
	}

    
	/**
	 * Tries every assigned dedicated NIC even after a failure, then refreshes the HA peer with
	 * this template; the return value reflects only the local removals.
	 */
	public static boolean removeTemplateDedicatedNICs(TemplateBean templateBean) {
		boolean error = false;
        for (VMBean vm : templateBean.getVmBeans()) {
            for (DedicatedNic dNic : vm.getNicBeans()) {
                if (dNic.isAssigned()) {
                    if (!removeDedicatedNic(dNic.getPciId(),dNic.getNicDefaultLocation())) {
                        logger.error("An error occurred while deleting dedicated NIC " + dNic.getPhysicalInterface());
                        error = true;
                    }
                }
            }
        }
        // Runs whether or not any local removal failed, and its result is not part of the return
        // value.
        refreshDedicatedNicOnRemoteNode(templateBean);
        return !error;
	}

    /**
     * Copy the config files to remote node (or creates the uninstall script if needed)
     * NOTE: should be called when there is a new template (DNIC add or remove)
     * @param oldTemplate the configuration that will be used in the remote node
     */
    public static boolean refreshDedicatedNicOnRemoteNode(TemplateBean oldTemplate) {
        boolean error = false;
        
        //TODO: use dependency injection
        HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor(); 
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        
        // First we remove the old uninstall file in Dom0
        FileUtil.deleteFileWithRoot(HA_UNISTALL_SCRIPT_FILE);
        
        try{
	        // Nothing beyond the local delete happens when HA is not configured or the peer
	        // address is null.
	        if (haExecutor.isConfigured()){
	        	HaDataProvider provider = HaDataProviderFactory.getDataProvider();
	        	String secondaryNodeIpAddr = provider.getHaInfoBean().getRemoteNetworkAddress();
	        
	        	if (secondaryNodeIpAddr != null){
	        		
	        		// First we generate the uninstall file
	        		boolean hasDedicatedNicToDelete = false;
	                if (oldTemplate != null) {
	                    for (VMBean vm : oldTemplate.getVmBeans()) {
	                        for (DedicatedNic dNic : vm.getNicBeans()) {
	                            // Each assigned NIC adds three lines that undo its SLOT block:
	                            // unbind from pciback, remove the slot, bind to its driver.
	                            if (dNic.isAssigned()) {
	                            	List<String> lines = new ArrayList<String>();
	                            	
	                           	    String unbindFromPcibackCmd = "echo -n " + shellQuote(dNic.getPciId()) + " > " + shellQuote(PCIBACK_PATH + "unbind");
	                           	    String removeFromPcibackCmd = "echo -n " + shellQuote(dNic.getPciId()) + " > " + shellQuote(PCIBACK_PATH + "remove_slot");
	                           	    String bindToDeviceCmd = "echo -n " + shellQuote(dNic.getPciId()) + " > " + shellQuote(DRIVER_PATH + dNic.getNicDefaultLocation() + "/bind");
	                	           	
	                                lines.add(unbindFromPcibackCmd);
	                                lines.add(removeFromPcibackCmd);
	                                lines.add(bindToDeviceCmd);
	                                FileUtil.addLinesInFileWithRoot(lines, HA_UNISTALL_SCRIPT_FILE);
	                                hasDedicatedNicToDelete = true;
	                            }
	                        }
	                    }
	                }
	                
	                String cleanupStandbyFiles = "";
	                if (hasDedicatedNicToDelete){
	                	// rc.local and modprobe.conf, plus the uninstall script when any NIC was
	                	// written to it, are copied into the peer's /etc/, replacing its copies.
	                	cleanupStandbyFiles = "scp "+ RC_LOCAL_PATH + " " + MODPROBE_PATH + " "+HA_UNISTALL_SCRIPT_FILE+" root@" + secondaryNodeIpAddr + ":/etc/";
	                    
	                }
	                else{
		                cleanupStandbyFiles = "scp "+ RC_LOCAL_PATH + " " + MODPROBE_PATH + " root@" + secondaryNodeIpAddr + ":/etc/";
	                }
                    CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cleanupStandbyFiles);
                    // Order on the peer: run the uninstall script to release the old devices,
                    // delete it, then run the copied rc.local to reapply pciback and the current
                    // SLOT blocks.
                    if (output.getExitValue() == 0){
                    	// Then, we execute the unistall script and delete it to avoid possible 
						// issues with other DNIC modules adding lines to the same file		                	
                    	if (hasDedicatedNicToDelete){
                    		String exeUninstallDnicCmd = "ssh root@" + secondaryNodeIpAddr + " sh " + HA_UNISTALL_SCRIPT_FILE; 
		                	output = dom0CommandExecutor.runSshCommand(exeUninstallDnicCmd);
		                    if (output.getExitValue() != 0){		
		                    	logger.error("Error during DNIC removal- executing the command: "+exeUninstallDnicCmd+":" +output.getError());
		                    	error = true;
		                    }
		                    
		                    // And we remove the file
		                    String rmUninstallDnic = "ssh root@" + secondaryNodeIpAddr + " rm -rf " + HA_UNISTALL_SCRIPT_FILE ;
		                	CommandExecutorOutput output2 = dom0CommandExecutor.runSshCommand(rmUninstallDnic);
		                    if (output2.getExitValue() != 0){		
		                    	logger.error("Error during DNIC removal- executing the command: "+rmUninstallDnic+":" +output2.getError());
		                    	error = true;
		                    }
                    	}

	                	// Finally, we execute the install script (generated during initial config
	                	// or if DNIC is added) 
	                	String exeInstallDnicCmd = "ssh root@" + secondaryNodeIpAddr + " sh " + RC_LOCAL_PATH;
	                	output = dom0CommandExecutor.runSshCommand(exeInstallDnicCmd);
	                    if (output.getExitValue() != 0){		
	                    	logger.error("Error during DNIC removal- executing the command: "+exeInstallDnicCmd+":" +output.getError());
	                    	error = true;
	                    }
	                    
	                    // We don't need to remove the config files as they will be overwritten 
                        // on next execution 
                        
                        FileUtil.deleteFileWithRoot(HA_UNISTALL_SCRIPT_FILE);
	                }
                    else {
                        // If the copy fails, no command is run on the peer.
                        error = true;
                        logger.error("An error occurred while copying the dedicated NICs conf files on remote node:" + output.getError());
                    }
	        	}
	        }
        }
        catch (ClusteringException ce){
        	error = true;
        	logger.error("An error occurred while trying to remove dedicated NICs on the remote Node:"+ ce.getMessage() ); 
        }
        return !error;
    }

    /**
     * A failed read, for instance when the interface is down or does not exist, or any value other
     * than 0 or 1 gives false.
     */
    public boolean isInterfaceUp(String ethName){
    	logger.info("START: isInterfaceUp("+ethName+")");
    	boolean isUp = false;
    	Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    	String cmd = isIfUpCommand.replace("#ethname#", shellQuote(ethName));
    	CommandExecutorOutput output = executor.runSshCommand(cmd);
    	if (output.getExitValue()==0 && output.getOutput() != null){

    		// The carrier file can only be read while the interface is up; it holds
    		// 1 when a link is detected and 0 otherwise, so either value means up.
    		if (output.getOutput().startsWith("0")){
    			isUp=true;
    		}else if (output.getOutput().startsWith("1")){
    			isUp=true;
    		}
    	}
    	logger.info("END - isInterfaceUp("+ethName+") "+isUp);
    	return isUp;
    }

    /**
     * Quotes a value as a single shell word; values made only of plain characters are kept as they are.
     */
    private static String shellQuote(String value) {
        // String.valueOf turns null into the text "null" instead of throwing.
        String text = String.valueOf(value);
        // The allowed set covers interface names, PCI ids and sysfs paths, so "eth0" or
        // "0000:03:00.0" pass through unchanged, while "my nic" becomes "'my nic'".
        if (text.matches("[A-Za-z0-9_.:/=+-]+")) {
            return text;
        }
        // Each embedded single quote closes the quoted word, adds an escaped quote and reopens it,
        // so a'b becomes 'a'\''b'.
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
