/*
 * Saves and loads the network configuration of dom0 and the cdom (udom) from the web console.
 * load() asks the retriever for each part of a NetworkDataBean, with its command cache switched on
 * only for that call. save() first takes backups on both domains, then runs a fixed chain of
 * stages. Each stage is wrapped so that a failure stores the stage name on dom0, runs
 * NetworkConfigurationRollback.restore and rethrows as a RuntimeException. The stages and the
 * rollback share the fields save() sets (networkData, origNetworkData, restartSet, rollback,
 * raiseAfterIPChangeEvent), so two saves on one instance at once would overwrite each other's
 * state.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.VALifecycleAction;
import com.jaltatia.vsp.webconsole.action.VspNetworkAction;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.system.lifecycle.VALifeCycleManager;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.EnableIPv6;
import com.jaltatia.vsp.webconsole.util.IPV4Utils;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.RestartSet;
import com.jaltatia.vsp.webconsole.util.network.XenNetworkUtilities;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.virtapi.EventManager;
import com.jaltatia.vsp.webconsole.virtapi.event.AfterDom0IPChangeEvent;
import com.jaltatia.vsp.webconsole.virtapi.event.BeforeDom0IPChangeEvent;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;

public class NetworkConfigurationManagerImpl implements NetworkConfigurationManager,MessageConstants{
	
	private static Logger logger = LoggerHelper.getLogger(NetworkConfigurationManagerImpl.class);
	/**
	 * Used only by load(); every retrieval goes through this object.
	 */
	private NetworkConfigurationDataRetrieverForGUI networkConfigDataRetrieverForGUI;
	/**
	 * Does the actual writes for each save stage, and is also used by the rollback to restart the
	 * cdom network and restore OVF environment properties.
	 */
	private NetworkConfigurationDataSaverForGUI networkConfigDataSaverForGui;
	/**
	 * Ends with a space because the mode argument ("update-conf" or "apply-conf") is appended
	 * directly in runNetworkApplyHa.
	 */
	private static final String NETWORK_APPLY_HA = "sudo /opt/jaltatia/vsp/bin/network/network-apply-ha.sh ";
	private static final String NETWORK_APPLY_PMT = "sudo /opt/jaltatia/vsp/bin/network/network-apply-pmt.sh";
	public static final String CDOM_PUB_INTERFACE = "eth0";
	/**
	 * File on dom0 holding the stage name of the last failed save, for example
	 * "vsp_network_bridge_info"; an empty result means no recorded failure.
	 */
	public static final String LAST_SAVE_FALIURE_FILE_NAME = "/var/network-config-last-save-faliure";
	/**
	 * File on dom0 that may hold one stage name; the stage whose name matches throws after its
	 * work is done, which drives the rollback from that exact point.
	 */
	public static final String GENERATE_NETWORK_EXCEPTION = "/tmp/network_generate_exception";
	/**
	 * Milliseconds; waitForDom0Restart sleeps this long instead of polling for the restart to end.
	 */
	private static final int DOM0_NETWORK_RESTART_DELAY = 25000;//25 secs
	private static final int CDOM_NETWORK_RESTART_DELAY = 25000;//25 secs	
	private static final String AVPRIVATE_INTERFACE = "avprivate";
	private static final String UDOM = "udom";	
	/**
	 * Captured from IpAddressValidator at construction, set to true by saveIPv6Enabled, and read
	 * by writeAuditLog to decide whether IPv6 fields are logged.
	 */
	private boolean isIPv6Enabled;
	/**
	 * Trimmed content of GENERATE_NETWORK_EXCEPTION, loaded at the start of every save and
	 * compared by isGenerateException.
	 */
	private String saveStageFromFile;
	/**
	 * Created fresh by each save before any write; every stage's catch block calls restore on it.
	 */
	private NetworkConfigurationRollback rollback;
	private NetworkDataBean networkData;
	/**
	 * Snapshot of the configuration before the edit; the rollback restores hostnames and OVF
	 * properties from it and resends it to HA.
	 */
	private NetworkDataBean origNetworkData;
	
	/**
	 * Filled by the saver stages with the networks that need restarting and with commands to run
	 * afterwards; read by the restart stages and by the rollback.
	 */
	private RestartSet restartSet;
	/**
	 * Set in save when a public IP changes, so both save and restore raise AfterDom0IPChangeEvent
	 * to pair the BeforeDom0IPChangeEvent already raised.
	 */
	private boolean raiseAfterIPChangeEvent = false;
	
	public NetworkConfigurationManagerImpl(NetworkConfigurationDataRetrieverForGUI networkConfigDataRetrieverForGUI, 
			NetworkConfigurationDataSaverForGUI networkConfigurationDataSaverForGui) {
		this.networkConfigDataRetrieverForGUI = networkConfigDataRetrieverForGUI;
		this.networkConfigDataSaverForGui = networkConfigurationDataSaverForGui;	
		// IPv6 state is read once here; later changes reach this field only through
		// saveIPv6Enabled.
		IpAddressValidator ipav = new IpAddressValidator();
		this.isIPv6Enabled = ipav.isIPv6Enabled();
	}
	
	public NetworkConfigurationManagerImpl() {
		// Default wiring with the GUI retriever and saver implementations.
		this(new NetworkConfigurationDataRetrieverForGUIImpl(), new NetworkConfigurationDataSaverForGUIImpl());
	}
	
	@Override
	public boolean isLastSaveFailed () {
		String errMsg = getLastSaveErrMsg ();
		if ("".equals(errMsg) || errMsg == null) {
			return false;
		}else {
			return true;
		}			
	}
	
	@Override
	public String getLastSaveErrMsg () {
		String errMsg = "";
		try {
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand("cat " + LAST_SAVE_FALIURE_FILE_NAME );	
			errMsg = out.getOutput().trim();
			logger.info("getLastSaveErrMsg: get the error message of the last save operation: " + errMsg);
		}
		catch (Exception ex) {
			logger.info("Error while retrieving previous Network Save status -" + ex.getMessage());
		}			
		return errMsg;
	}

	@Override
	public void setLastSaveErrMsg(String msg) {    
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		logger.info("setLastSaveErrMsg: store the error message of the last save operation: " + msg);
		dom0CommandExecutor.runSshCommand("sudo echo " + shellQuote(msg) + " >" + LAST_SAVE_FALIURE_FILE_NAME);		
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen); for example it's becomes 'it'\''s', and null becomes ''.
	 */
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Must run before any stage calls isGenerateException, because that method dereferences
	 * saveStageFromFile; save calls it right after storing the two beans.
	 */
	private void loadGenerateExceptionSaveStage ( ) {		
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput out = dom0CommandExecutor.runSshCommand("cat " + GENERATE_NETWORK_EXCEPTION);
		
		this.saveStageFromFile = out.getOutput().trim();		
	}
	
	/**
	 * Exact match against the trimmed file content; a file holding "vsp_network_bond_on_dom0"
	 * makes only saveBondInfoOnDom0 throw, after its saver call has already succeeded.
	 */
	private boolean isGenerateException(String saveStage) {
		if(saveStageFromFile.equals(saveStage)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void save(NetworkDataBean networkData, NetworkDataBean origNetworkData, 
			boolean restartTomcat) {
		// Stored in fields because the stage methods and the inner rollback class read them rather
		// than taking parameters.
		this.networkData = networkData;
		this.origNetworkData  = origNetworkData;
		loadGenerateExceptionSaveStage();

		// A public IP change in either domain raises the Before event ahead of any write; if
		// raising it fails, the exception leaves save before the backup, so no restore runs.
		if (isDom0PublicInterfaceChanged(networkData.getDom0DomainView(), origNetworkData.getDom0DomainView()) ||
			isCdomPublicInterfaceChanged(networkData.getUdomDomainView(), origNetworkData.getUdomDomainView())) {
			raiseAfterIPChangeEvent = true;
			raiseBeforeDom0Event();				
		}
		// Logged before doHack, so the audit entry shows gateways as submitted, not the default
		// gateway doHack copies in afterwards.
		writeAuditLog(networkData);
		doHack(networkData);
		
		// Backups for both domains are taken before the first write; if backup throws, save stops
		// with nothing written and no restore attempted.
		restartSet = new RestartSet();
		rollback = new NetworkConfigurationRollback(restartTomcat);
		rollback.backup();
		
	    // When the static IPv6 flag is set, IPv6 is enabled on both domains first and dom0 is
	    // rebooted only after every other stage has succeeded.
	    boolean rebootForIPv6 = false;
	    if (VspNetworkAction.ipV6Enabled) {
	    	saveIPv6Enabled();
		    rebootForIPv6 = true;
	    }
		// The six write stages only record restart needs in restartSet; no network is restarted
		// until restartDom0ForSave below.
		saveGeneralNetworkSettings();
		saveBridgeInfoOnDom0();
		saveNetworkInterfaceOndom0();
		saveBondInfoOnDom0();
		saveVirtualNetworkInterfaceOnCdom();
		saveBridgeInfo();
		// HA receives the new properties (update-conf) after all writes but before the networks
		// restart; apply-conf follows later.
		this.tellHaAboutNetworkConfigChange();
		
		// The dom0 restart is started asynchronously, the cdom restart runs meanwhile, then a
		// fixed wait covers the dom0 restart before deferred commands run on the new networks.
		restartDom0ForSave();
		restartCdomNetwork();
		waitForDom0RestartForSave();
		runDeferredCommands ();
		
		// HA apply and the PMT script run only after both networks are back, then OVF properties
		// and the IP address provider are refreshed from the new setup.
		applyHaNetworkConfigChangeForSave();
		runNetworkApplyPmtForSave();
		saveOvfEnvProps();
		initIPAddressProvider();
		// Pairs the Before event raised earlier; restore raises it instead when a later stage
		// fails.
		if (raiseAfterIPChangeEvent) {
			raiseAfterDom0Event();
		}
		
		// Runs last, so every setting has already been written and applied before dom0 goes down.
		if (rebootForIPv6) {
			logger.info(">>>>> REBOOT BEGIN >>>>>>");
            rebootDom0();
            logger.info(">>>>> REBOOT END >>>>>> ");
		}
	}
	
	/**
	 * Both domains must succeed; the || short-circuits, so if dom0 fails the cdom is not tried. On
	 * success the static validator flag, this field and the saver are all switched to IPv6. Any
	 * failure is rolled back as stage "vsp_network_enable_ipv6", so rollback must already exist
	 * when this is called.
	 */
	public void saveIPv6Enabled() {
		try {
			if (!EnableIPv6.enableIPv6OnDom0() || !EnableIPv6.enableIPv6OnCdom()) {
				logger.info("-ERROR in enabling IPv6 on Dom0 and Cdom");
				throw new Exception("Enable IPv6");	
			}		
			IpAddressValidator.setIsIPv6Enabled(true);
			isIPv6Enabled = true;					
			networkConfigDataSaverForGui.setIPv6Enabled(isIPv6Enabled);		   
		} catch (Exception ex) {
			logger.info("-Exception in enabling IPv6 on Dom0 and Cdom");
			rollback.restore("vsp_network_enable_ipv6", ex);
			throw new RuntimeException(ex);		
		} 		
	}
	
	/**
	 * Last stage: reinitialises the IP address provider so later lookups see the new addresses.
	 */
	private void initIPAddressProvider() {
		try {		
			IPAddressProviderFactory.initIPAddressProvider();
			if (isGenerateException("vsp_network_init_ip_addresses")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_init_ip_addresses", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * A failure here is rolled back as "vsp_network_after_dom0_change", and restore then resends
	 * the original data to HA and reruns the PMT script.
	 */
	private void raiseAfterDom0Event () {
		try {
			EventManager.getInstance().raiseEvent(new AfterDom0IPChangeEvent());
			if (isGenerateException("vsp_network_after_dom0_change")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_after_dom0_change", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Nothing has been changed or backed up yet, so instead of a rollback the After event is
	 * raised to undo the Before event, the stage name is recorded and the error is rethrown.
	 */
	private void raiseBeforeDom0Event () {
		try {		
			EventManager.getInstance().raiseEvent(new BeforeDom0IPChangeEvent());
			if (isGenerateException("vsp_network_before_dom0_change")) {
				throw new RuntimeException();
			}			
		} catch (Exception ex) {
			/* if we failed raising BeforeDom0IPChangeEvent event - we need to 
			raise AfterDom0IPChangeEvent event to restore services */
			EventManager.getInstance().raiseEvent(new AfterDom0IPChangeEvent());
			
			setLastSaveErrMsg("vsp_network_before_dom0_change");   
			throw new RuntimeException(ex);
		}			
	}
	
	/**
	 * Takes the current cdom eth0 address and the dom0 avpublic address from the original data and
	 * hands them, with the old and new general settings, to the saver. Each address is IPv6 or
	 * IPv4 depending on the validator's state at that moment. If no interface matches, the value
	 * stays ""; if several match, the last one wins.
	 */
	private void saveGeneralNetworkSettings() {
		try {
			String cdomIP = "";
			String dom0IP = "";
			
			for (int i = 0; i < origNetworkData.getUdomDomainView().getDomainInterfaceList().size(); i++) {
			    DomainInterface dint = origNetworkData.getUdomDomainView().getDomainInterfaceList().get(i);
                if (dint.getNwinterface().equals(CDOM_PUB_INTERFACE)) {                  
                    // A fresh validator is asked on each pass, so an IPv6 enable done earlier in
                    // the same save by saveIPv6Enabled already picks the IPv6 address here.
                    if (new IpAddressValidator().isIPv6Enabled()) {
                        cdomIP = dint.getIpv6();
                    } else {
                        cdomIP = dint.getIp();
                    }
                }
            }
			
			for (int i = 0; i < origNetworkData.getDom0DomainView().getDomainInterfaceList().size(); i++) {
				DomainInterface dint = origNetworkData.getDom0DomainView().getDomainInterfaceList().get(i);
                // Dom0 interfaces are matched by bridge name, while cdom interfaces above are
                // matched by interface name eth0.
                if (dint.getBridgeName().equals("avpublic")) {
                    if (new IpAddressValidator().isIPv6Enabled()) {
                        dom0IP = dint.getIpv6();
                    } else {
                        dom0IP = dint.getIp();
                    }
                }
            }
			
			networkConfigDataSaverForGui.saveGeneralNetworkSettings(origNetworkData.getGeneralNetworkSettings(), 
					networkData.getGeneralNetworkSettings(), cdomIP, dom0IP, restartSet);
			if (isGenerateException("vsp_network_general_network_settings")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_general_network_settings", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Each stage follows this pattern: call the saver with old and new data plus restartSet, then
	 * the optional forced failure. Any exception triggers restore with the stage name and is
	 * rethrown as RuntimeException, which stops save.
	 */
	private void saveBridgeInfoOnDom0() {
		List<PhysicalNetworkInterface> newPniList  = networkData.getPhysicalNetworkInterfaces();
		List<PhysicalNetworkInterface> origPniList = origNetworkData.getPhysicalNetworkInterfaces();
		
		try {
			networkConfigDataSaverForGui.saveBridgeInfoOnDom0(origPniList, newPniList, restartSet);
			if (isGenerateException("vsp_network_bridge_info_on_dom0")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_bridge_info_on_dom0", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Stage for dom0 domain interfaces, compared view to view; failures roll back as
	 * "vsp_network_interface_on_dom0".
	 */
	private void saveNetworkInterfaceOndom0() {		
		try {
			networkConfigDataSaverForGui.saveNetworkInterfaceOndom0(origNetworkData.getDom0DomainView(), 
					networkData.getDom0DomainView(), restartSet);
			if (isGenerateException("vsp_network_interface_on_dom0")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_interface_on_dom0", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Stage for bonds; the bridge names doHack wrote into the new bonds are part of what is saved
	 * here.
	 */
	private void saveBondInfoOnDom0() {
		try {
			networkConfigDataSaverForGui.saveBondInfoOnDom0(origNetworkData.getBonds(), networkData.getBonds(), restartSet);
			if (isGenerateException("vsp_network_bond_on_dom0")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_bond_on_dom0", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Stage for the cdom virtual interfaces, including the avprivate address doHack derived from
	 * the bridge.
	 */
	private void saveVirtualNetworkInterfaceOnCdom() {
		try {
			networkConfigDataSaverForGui.saveVirtualNetworkInterfaceOnCdom(origNetworkData.getUdomDomainView(), networkData.getUdomDomainView(), restartSet);	
			if (isGenerateException("vsp_network_virtual_network_interface_on_cdom")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_virtual_network_interface_on_cdom", ex);
			throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * Stage for virtual bridges; runs after the dom0 and cdom interface stages in save's order.
	 */
	private void saveBridgeInfo() {
		List<VirtualBridge> origBridges = origNetworkData.getVirtualBridges();
		List<VirtualBridge> newBridges = networkData.getVirtualBridges();	
		try {
			networkConfigDataSaverForGui.saveBridgeInfo(origBridges, newBridges, restartSet);
			if (isGenerateException("vsp_network_bridge_info")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_bridge_info", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Without an installed template the stage does nothing, and the forced-failure check is
	 * skipped as well.
	 */
	private void saveOvfEnvProps() {
		try {
			if (networkConfigDataSaverForGui.isTemplateInstalled()) {			
				networkConfigDataSaverForGui.saveOvfEnvProps(origNetworkData, networkData);
				if (isGenerateException("vsp_network_ovf_env_props")) {
    				throw new RuntimeException();
    			}			
			}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_ovf_env_props", ex);
			throw new RuntimeException(ex);
		}	
	}	
	
	/**
	 * Scans the lifecycle manager's domains for the one named "Domain-0", logs its details,
	 * reboots it and stops; if no such domain exists, nothing happens. Any error becomes a
	 * RuntimeException without a rollback.
	 */
	private void rebootDom0 () {
		try {
			VALifeCycleManager lcm = VALifeCycleManager.getInstance();
			VALifecycleAction valfc = new VALifecycleAction();
	           
			boolean foundDom0 = false;
			
			Iterator domainIterator = lcm.getDomains().iterator();
			while (domainIterator.hasNext()) {
				DomainBean db = (DomainBean) domainIterator.next();
				if ("Domain-0".equals(db.getName())) {
					foundDom0 = true;
					logger.info ("GET NAME: " + db.getName());
					logger.info ("GET DOMAIN: " + db.getDomain().getID());
					logger.info ("GET DISPLAY NAME: " + db.getDisplayName());
					logger.info ("GET IP ADDR: " + db.getIpAddress());
					logger.info (">>>>> REBOOTING >>>>> ");
					valfc.reboot(db);
				}
				if (true == foundDom0) {
					break;
				}	        	
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Wraps the notification below as a rollback-protected stage.
	 */
	private void tellHaAboutNetworkConfigChange() {
		try {
			tellHaAboutNetworkConfigChange(networkData);
			if (isGenerateException("vsp_network_tell_ha_about_network_config_change")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_tell_ha_about_network_config_change", ex);
			throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * Dom0 is restarted only if a saver stage asked for it; restartDom0 returns at once, so an
	 * error in the restart itself never reaches this catch block.
	 */
	private void restartDom0ForSave() {
		try {
			if(restartSet.contains(RestartSet.DOM0_NETWORK)) {
				restartDom0();
			}
			
			if (isGenerateException("vsp_network_dom0_restart")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_dom0_restart", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Restarts the cdom network only if a saver stage added CDOM_NETWORK to restartSet.
	 */
	private void restartCdomNetwork() {
		try {
			if(restartSet.contains(RestartSet.CDOM_NETWORK)) {
				logger.info("Restarting cdom network");
				networkConfigDataSaverForGui.restartCdomNetwork();
			} 
			if (isGenerateException("vsp_network_cdom_restart")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_cdom_restart", ex);
			throw new RuntimeException(ex);
		}	
	}	
	
	/**
	 * The wait is unconditional, so every save spends the full 25 seconds here even when dom0 was
	 * not restarted.
	 */
	private void waitForDom0RestartForSave() {
		try {
			waitForDom0Restart();
			if (isGenerateException("vsp_network_dom0_restart_wait")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {			
			rollback.restore("vsp_network_dom0_restart_wait", ex);
			throw new RuntimeException(ex);
		}		
	}
	
	/**
	 * Runs the commands the saver stages deferred until both networks had restarted.
	 */
	private void runDeferredCommands () {
		try {
			restartSet.runDeferredCommands();
			if(isGenerateException("vsp_network_run_deferred_commands")) {
				throw new RuntimeException();
			}			
		} catch(Exception ex) {
			rollback.restore("vsp_network_run_deferred_commands", ex);
			throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * Runs HA apply-conf; a failure makes restore send the original data to HA and apply it again.
	 */
	private void applyHaNetworkConfigChangeForSave() {
		try {
			applyHaNetworkConfigChange();
			if (isGenerateException("vsp_network_apply_ha_network_config_change")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_apply_ha_network_config_change", ex);
			throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * A failure here makes restore resend the original data to HA, apply it, and rerun the PMT
	 * script.
	 */
	private void runNetworkApplyPmtForSave() {
		try {
			runNetworkApplyPmt();
			if (isGenerateException("vsp_network_apply_pmt")) {
    			throw new RuntimeException();
    		}			
		} catch (Exception ex) {
			rollback.restore("vsp_network_apply_pmt", ex);
			throw new RuntimeException(ex);
		}
	}
	
	private void restartTomcatForSave(boolean restartTomcat) {
	    try {
	        if (restartTomcat) {
	            restartTomcat();
	        }
	        if (isGenerateException("vsp_network_tomcat_restart")) {
    			throw new RuntimeException();
    		}			
	    } catch (Exception ex) {
	        rollback.restore("vsp_network_tomcat_restart", ex);
	        throw new RuntimeException(ex);
	    }   
	}
	
	private void restartDom0() {
		// Schedules the restart task with no delay on a daemon timer, so this returns before the
		// restart begins. The override cancels the timer after the task runs so its thread ends,
		// and error reporting is off, so failures are not surfaced to the caller.
		logger.info("Restarting dom0 network (asynchrounously)");
		final Timer timer = new Timer(true);
		NetworkRestartTimerTask networkRestartTimerTask = new NetworkRestartTimerTask() {
			@Override
			public void run() {
				super.run();
				timer.cancel();
			}
		};
		networkRestartTimerTask.setReportErrors(false);                
		timer.schedule(networkRestartTimerTask, 0);			    	
	}
	
	/**
	 * Sleeps a fixed time rather than checking status; an interrupt is turned into a
	 * RuntimeException.
	 */
	private void waitForDom0Restart() {
		logger.info("Waiting for dom0 network restart to finish");
		try {
		    Thread.sleep(DOM0_NETWORK_RESTART_DELAY);
		}
		catch (Exception ex) {
		    throw new RuntimeException(ex);
		}
		logger.info("dom0 network restart finished");			
	}
	
	private void waitForCdomRestart() {
		logger.info("Waiting for cdom network restart to finish");
		try {
			Thread.sleep(CDOM_NETWORK_RESTART_DELAY);
		}
		catch (Exception ex) {
		    throw new RuntimeException(ex);
		}
		logger.info("cdom network restart finished");			
	}
	
	/**
	 * Starts the restart on a new thread, so the caller returns first; only a failure to start the
	 * thread is rethrown.
	 */
	public void restartTomcat() throws RuntimeException {
	    try {
	        new Thread(new TomcatRestart(networkConfigDataSaverForGui)).start();
	    }
	    catch(Throwable t) {
	        logger.error("Caught exception while calling to tomcat restart", t);
	        throw new RuntimeException(t);
	    }
	}
	
	/**
	 * Waits 2 seconds before asking the saver to restart Tomcat; errors are only logged, because
	 * no caller is waiting on this thread.
	 */
	class TomcatRestart implements Runnable {

		NetworkConfigurationDataSaverForGUI saver;
		public TomcatRestart(NetworkConfigurationDataSaverForGUI saver) {
			this.saver = saver;
		}
		@Override
		public void run() {
			try {
				Thread.sleep(2000);
				logger.info("---------------NEW------------------ calling restartTomcat()");
				saver.restartTomcat();
			} catch (Exception e) {
				logger.info("-ERROR calling restartTomcat", e);
			}
		}
	}
	
	/**
	 * Adjusts the new data in place before it is saved. The default gateway is copied to every
	 * physical interface used by avpublic and to every dom0 and udom interface on the avpublic
	 * bridge. The udom interface on avprivate gets the address IPV4Utils.getNextIP returns for the
	 * avprivate bridge IP, plus that bridge's netmask. Each bond named as a bridge's network
	 * interface gets that bridge's name.
	 */
	protected void doHack(NetworkDataBean networkData) {
		GeneralNetworkSetting gns = networkData.getGeneralNetworkSettings();		
		List<PhysicalNetworkInterface> pniList = networkData.getPhysicalNetworkInterfaces();
		for(PhysicalNetworkInterface physicalNetworkInterface : pniList){
			// Matching uses equals on the getter result, so a null usedBy or bridge name here
			// would throw.
			if(physicalNetworkInterface.getUsedBy().equals("avpublic"))
				physicalNetworkInterface.setGateway(gns.getDefaultGateway());
		}

		DomainView domain0View = networkData.getDom0DomainView();
		List<DomainInterface> d0IList = domain0View.getDomainInterfaceList();
		List<BondBean> bondList = null;
		
		for(DomainInterface domain0Interface : d0IList) {
			if(domain0Interface.getBridgeName().equals("avpublic"))
				domain0Interface.setGateway(gns.getDefaultGateway());
		}
		
		DomainView domainView = networkData.getUdomDomainView();
		List<DomainInterface> dIList = domainView.getDomainInterfaceList();
		
		for(DomainInterface domainInterface : dIList){
			
			if(domainInterface.getBridgeName().equals("avpublic"))
				domainInterface.setGateway(gns.getDefaultGateway());
			
			// Only the avprivate interface belonging to the udom domain is renumbered; other
			// domains' avprivate interfaces keep their address.
			if(domainInterface.getBridgeName().equals(AVPRIVATE_INTERFACE) && domainInterface.getDomainName().equals(UDOM)){
				List<VirtualBridge> bridges = networkData.getVirtualBridges();
				for(VirtualBridge bridge : bridges){
					if(bridge.getName().equals(AVPRIVATE_INTERFACE)){
						domainInterface.setIp(IPV4Utils.getNextIP(bridge.getIp()));
						domainInterface.setNetmask(bridge.getNetmask());
					}
				}
			}
		}
		// The bond interface needs to be assigned to the bridge manually.
		 List<VirtualBridge> bridges = networkData.getVirtualBridges();
		 // Example: a bridge whose network interface is bond0 makes the bond named bond0 record
		 // that bridge's name; bonds matched by no bridge keep their previous bridge value.
		 for(VirtualBridge br : bridges){
			 logger.info("checking bridge: " + br.getName() +", using interface: " + br.getNetworkInterface());
			 bondList = networkData.getBonds(); 
			 for(BondBean bond : bondList){
				 if(br.getNetworkInterface().equals(bond.getName())){
					 bond.setBridge(br.getName());
				 }
			 }
		 }		
	}
	
	/**
	 * Builds one multi-line entry listing the new values and logs it at info level in a single
	 * call, so the entry stays together in the log. IPv6 fields appear only when isIPv6Enabled is
	 * set, and template parameters only when the bean is present.
	 */
	private void writeAuditLog(NetworkDataBean networkData) {
		StringBuffer auditLog = new StringBuffer("=================================\n");
		auditLog.append("\nThe following fields are being updated: \n");		
		auditLog.append("General Network Settings:\n");		
		GeneralNetworkSetting gns = networkData.getGeneralNetworkSettings();		
		auditLog.append("Default Gateway:" + gns.getDefaultGateway() 
				+ "; Primary DNS:" + gns.getPrimaryDns() );
		auditLog.append(			
			(isIPv6Enabled ? "; IPv6 Default Gateway:" + gns.getIpv6DefaultGateway() + "" : "") 
				+ "; Primary DNS:" + gns.getPrimaryDns() );
		auditLog.append("; Secondary DNS:" + gns.getSecondaryDns() 
				+ "; Domain Search List:" + gns.getSearchString());
		auditLog.append("; UDom hostname:" + gns.getCdomHostname() 
				+ "; Dom0 Hostname:" + gns.getDom0Hostname() + "\n");
		
		List<BondBean> bondList = networkData.getBonds(); 
		for(BondBean bond : bondList){
			// The bond mode is logged as its integer form from getIntMode.
			auditLog.append("Interface:" + bond.getName() + "; mode:" + bond.getOptions().getMode().getIntMode()+
				"; slave1 :" + bond.getSlave1() +"; slave2 :" + bond.getSlave2() + "\n");
		} 
		
		auditLog.append("Virtual Bridge: \n");
		List<VirtualBridge> vbList = networkData.getVirtualBridges();
		for (VirtualBridge vb : vbList) {
			// The avpublic bridge is left out of the bridge section; its dom0 and cdom interfaces
			// are still listed below.
			if (!vb.getName().equals("avpublic")) {
				auditLog.append("Bridge Name:" + vb.getName() +
				    "; Interface:" + vb.getNetworkInterface() +
				    "; IP:" + vb.getIp() +
				    "; Netmask:" + vb.getNetmask() +
				    "; Ipv6:" + vb.getIpv6() +    
				    ";Gateway:" + vb.getGateway() + "\n");
			}
		}
		
		auditLog.append("Domain-0 Interfaces: \n");
		List<DomainInterface> dom0iList = networkData.getDom0DomainView().getDomainInterfaceList();
		for (DomainInterface d0i : dom0iList) {
			auditLog.append("Interface:" + d0i.getNwinterface() +
				    "; Bridge:" + d0i.getBridgeName() +
				    "; IP:" + d0i.getIp() +
				    "; Netmask:" + d0i.getNetmask() +
				    ( isIPv6Enabled ? "; IPv6:" + d0i.getIpv6() + "" : "") +
				    "; Gateway:" + d0i.getGateway() + "\n");
		}
	    
	   auditLog.append("CDom Interfaces: \n");
	   List<DomainInterface> diList = networkData.getUdomDomainView().getDomainInterfaceList();
	   for (DomainInterface di : diList){
		   auditLog.append("Interface:" + di.getNwinterface() +
				    "; Bridge:" + di.getBridgeName() +
				    "; IP:" + di.getIp() +
				    "; Netmask:" + di.getNetmask()+
				  ( isIPv6Enabled ? "; IPv6:" + di.getIpv6() + "" : "")+
				    "; Gateway:" + di.getGateway() + "\n");
	   }
	   
	   TemplateConfigurableParametersBean tempConfigParamsBean =
	        networkData.getTemplateConfigurableParametersBean();
	    
	    if (tempConfigParamsBean != null) {
	        List<PropertyBean> pbList = tempConfigParamsBean.getGlobalParameters();
	        // Headers are added only for non-empty lists, while property pairs are appended on one
	        // line separated by "; ".
	        if (pbList.size() > 0) {
	            auditLog.append("Global Template Parameters:\n");
	        }
	        for (PropertyBean pb : pbList) {
	        	auditLog.append("Property Key:" + pb.getKey() +
                ", Value:" + pb.getValue() + "; ");
	        }
	        
	        List<VMConfigurableParametersBean> vmParamsList =
	            tempConfigParamsBean.getVmParameters();
	        
	        if (vmParamsList.size() > 0) {
	            auditLog.append("Virtual Machine Configurable Parameters:\n");
	        }
	        
	        for (VMConfigurableParametersBean vmParamsBean : vmParamsList) {
	            auditLog.append("Domain name: " + vmParamsBean.getVmName() + "\n");
	            List<PropertyBean> vmPbList = vmParamsBean.getParameters();
	            
	            for (PropertyBean vmPb : vmPbList) {
	            	auditLog.append("Property Key:" + vmPb.getKey() +
	                    ", Value:" + vmPb.getValue() + "; ");
	            }
	        }
	    }		   
	    auditLog.append("===============================");
	    logger.info(auditLog.toString());
	    	   
	}
	
	/**
	 * Same test save uses to decide whether to raise the Dom0 IP change events: true when the dom0
	 * or cdom public IPv4 address is about to change.
	 */
	public boolean checkNeedRestartTomcat(NetworkDataBean networkData, NetworkDataBean origNetworkData) {
		if (isDom0PublicInterfaceChanged(networkData.getDom0DomainView(), origNetworkData.getDom0DomainView()) ||
			isCdomPublicInterfaceChanged(networkData.getUdomDomainView(), origNetworkData.getUdomDomainView())) {
		  return true;
		}
		return false;
	}
	
	/**
	 * Interfaces are paired by index, so the new and original lists must be in the same order and
	 * the original must be at least as long, or get(i) throws. Only the trimmed IPv4 address is
	 * compared, so a change to the IPv6 address alone returns false. The first differing match
	 * returns true.
	 */
	public boolean isDom0PublicInterfaceChanged(DomainView newDomainView, DomainView origDomainView) {
		logger.info("Checking if dom0 avpublic interface is going to be changed");
		List<DomainInterface> newDomainInterfaceList = newDomainView.getDomainInterfaceList();
		List<DomainInterface> origDomainInterfaceList = origDomainView.getDomainInterfaceList();
		for (int i = 0; i < newDomainInterfaceList.size(); i++ ) {
			DomainInterface newDomainInterface = newDomainInterfaceList.get(i);
			DomainInterface origDomainInterface = origDomainInterfaceList.get(i);
			logger.info("================ newDomainInterfaceList ====================");
			logger.info("newDomainInterface.getIp():"+newDomainInterface.getIp());
			logger.info("newDomainInterface.getIpv6():"+newDomainInterface.getIpv6());
			logger.info("================================================");
			if (TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0.equals(newDomainInterface.getNwinterface()) &&
				(!newDomainInterface.getIp().trim().equals(origDomainInterface.getIp().trim())) ) {
				
				logger.info("new dom0 avpublic ip is different from the orig dom0 avpublic ip");
				return true;
			}		
		}
		return false;
	}
	
	@Override
	public boolean isCdomPublicInterfaceChanged(DomainView newDomainView, DomainView origDomainView) {
		logger.info("Checking if cdom avpublic interface is going to be changed");
		List<DomainInterface> newDomainInterfaceList = newDomainView.getDomainInterfaceList();
		List<DomainInterface> origDomainInterfaceList = origDomainView.getDomainInterfaceList();		
		for (int i = 0; i < newDomainInterfaceList.size(); i++ ) {
			DomainInterface newDomainInterface = newDomainInterfaceList.get(i);
			DomainInterface origDomainInterface = origDomainInterfaceList.get(i);
			logger.info("================ newDomainInterfaceList ====================");
			logger.info("newDomainInterface.getIp():"+newDomainInterface.getIp());
			logger.info("newDomainInterface.getIpv6():"+newDomainInterface.getIpv6());
			logger.info("================================================");		
			if (newDomainInterface.getBridgeName().equals("avpublic") &&
					newDomainInterface.getNwinterface().equals("eth0") &&
					(!newDomainInterface.getIp().trim().equals(origDomainInterface.getIp().trim()))) {
				
				logger.info("new cdom avpublic ip is different from the orig cdom avpublic ip");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Plain string comparison; a null original hostname throws NullPointerException instead of
	 * counting as changed.
	 */
	public boolean isCdomHostnameChanged(GeneralNetworkSetting newGns, GeneralNetworkSetting oldGns) {		
	   	logger.info("Checking if cdom hostname is going to be changed");
		if (!oldGns.getCdomHostname().equals(newGns.getCdomHostname())) {						
			logger.info("new cdom hostname is different from the orig cdom hostname");
			return true;
		}		
		return false;
	}
	
	public boolean isDom0HostnameChanged(GeneralNetworkSetting newGns, GeneralNetworkSetting oldGns) {
		logger.info("Checking if dom0 hostname is going to be changed");
		if (!oldGns.getDom0Hostname().equals(newGns.getDom0Hostname())) {						
			logger.info("new dom0 hostname is different from the orig dom0 hostname");
			return true;
		}		
		return false;
	}	
	
	/**
	 * Replaces the data's physical interface list with entries built from the dom0 interfaces on
	 * the avpublic bridge, then writes the HA properties file, copies it to dom0 and runs
	 * update-conf. The replacement changes the passed bean itself, which is networkData during
	 * save and origNetworkData during restore.
	 */
	private void tellHaAboutNetworkConfigChange(NetworkDataBean networkData) throws Exception {
		logger.info("tellHaAboutNetworkConfigChange");
		
		List<DomainInterface> domainInterfaceList = networkData.getDom0DomainView().getDomainInterfaceList();
		final List<PhysicalNetworkInterface> newPniList = new ArrayList<PhysicalNetworkInterface>();
		for (DomainInterface domainInterface : domainInterfaceList) {
		    if (domainInterface.getBridgeName().equals("avpublic"))	{
		    	PhysicalNetworkInterface pni = new PhysicalNetworkInterface();
		    	pni.setIp(domainInterface.getIp());
		    	pni.setIpv6(domainInterface.getIpv6());
		    	pni.setBridge(domainInterface.getBridgeName());
		    	pni.setNetmask(domainInterface.getNetmask());
		    	pni.setGateway(domainInterface.getGateway());
		    	pni.setName(domainInterface.getNwinterface());
		    	newPniList.add(pni);
		    }
		}
		
        if (newPniList != null) {
            networkData.setPhysicalNetworkInterfaces(newPniList);
        }
        
		// Order matters: the file must exist in /tmp on the cdom before scp copies it, and HA
		// reads it only after the copy.
		createVspNetworkProperties(networkData);
	    copyVspNetworkPropertiesToDom0();
		runNetworkApplyHa ("update-conf");		
	}	
	
	private void applyHaNetworkConfigChange() throws Exception {
		logger.info("applyHaNetworkConfigChange");
		runNetworkApplyHa ("apply-conf");
	}
	
	/**
	 * Runs on the cdom and copies the file to /tmp on host dom0.vsp; a non-zero exit is logged
	 * with output and stderr, then thrown.
	 */
	private void copyVspNetworkPropertiesToDom0() throws Exception {
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		logger.info("copyVspNetworkPropertiesToDom0");
		String cmd = "scp /tmp/vspnetwork.properties " + "root@dom0.vsp" + ":/tmp";
		CommandExecutorOutput out = domUCommandExecutor.runCommand(cmd);
		if(out.getExitValue() != 0){
			logger.error("Error running " + cmd );
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error" + out.getError());
			throw new Exception("Error running " + cmd);				
		}
	}
	
	/**
	 * 
	 * @param arg "apply-conf" or "update-conf"
	 * @throws Exception
	 */
	private void runNetworkApplyHa (String arg) throws Exception {		
		// Runs on the cdom; a non-zero exit is logged in full and thrown as a checked Exception,
		// which the calling stage turns into a rollback.
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		logger.info("runNetworkApplyHa: run network-apply-ha.sh " + arg);
		CommandExecutorOutput out = domUCommandExecutor.runCommand(NetworkConfigurationManagerImpl.NETWORK_APPLY_HA + arg);
		if(out.getExitValue() != 0){
			logger.error("Error running network-apply-ha.sh " + arg);
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error" + out.getError());
			throw new Exception("Error running network-apply-ha.sh " + arg);				
		}
	}
	
	/**
	 * Same handling as runNetworkApplyHa: a non-zero exit is logged in full and thrown.
	 */
	private void runNetworkApplyPmt () throws Exception {		
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		logger.info("runNetworkApplyPmt: run network-apply-pmt.sh ");
		CommandExecutorOutput out = domUCommandExecutor.runCommand(NetworkConfigurationManagerImpl.NETWORK_APPLY_PMT);
		if(out.getExitValue() != 0){
			logger.error("Error running network-apply-pmt.sh ");
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error" + out.getError());
			throw new Exception("Error running network-apply-pmt.sh ");				
		}
	}	
	
	/**
	 * Builds the key/value map HA reads. Keys for the public interface are suffixed with the HA
	 * public interface name, e.g. with "avpublic" and crossover "eth2" the file gets
	 * dom0_IPADDR_avpublic and dom0_IPADDR_eth2. Hostnames are read from the running systems
	 * through XenNetworkUtilities, not from networkData. Values that cannot be found become "".
	 */
	private void createVspNetworkProperties(NetworkDataBean networkData) throws Exception {		
		String haPublicInterfaceName = getHaPublicInterfaceName();
		String haCrossoverInterfaceName = getHaCrossoverInterfaceName();
		logger.info("haPublicInterfaceName=" + haPublicInterfaceName
				+ ", haCrossoverInterfaceName=" + haCrossoverInterfaceName);
		
		String dom0AvPublicIp = "";
		PhysicalNetworkInterface publicPhysicalInterface = null;
		
		// Prepare value for the dom0_IPADDR_xxxx property from the supplied networkData
		DomainInterface avpublicDomainInterface = networkData.findDomainInterfaceByBridgeName(haPublicInterfaceName);
		logger.info("avpublicDomainInterface=" + avpublicDomainInterface);
		if (null != avpublicDomainInterface) {
			// Found the dom0 interface for the public bridge; look up the interface it uses
			String bridgeIfName = avpublicDomainInterface.getNwinterface();
			logger.info("1- calling findInterfaceByName(" + bridgeIfName + ")");
			publicPhysicalInterface = networkData.findInterfaceByName(bridgeIfName);
		}
		else {
			// Didn't find a domain interface for avpublic; assume we were given the physical interface name
			logger.info("2- calling findInterfaceByName(" + haPublicInterfaceName + ")");
			publicPhysicalInterface = networkData.findInterfaceByName(haPublicInterfaceName);		
		}
		if (null != publicPhysicalInterface) {
			dom0AvPublicIp = publicPhysicalInterface.getIp();
			logger.info("3- dom0AvPublicIp=" + dom0AvPublicIp);
		}
		String dom0AvPublicNetmask = null != publicPhysicalInterface ? publicPhysicalInterface.getNetmask() : "";
		String dom0AvPublicGateway = null != publicPhysicalInterface ? publicPhysicalInterface.getGateway() : "";
		
		NetworkUtilities networkUtilities = new XenNetworkUtilities();
		String dom0Hostname = networkUtilities.getDom0Hostname();
		String dom0DefaultGateway = networkData.getGeneralNetworkSettings().getDefaultGateway();
		String dom0Ipv6DefaultGateway = networkData.getGeneralNetworkSettings().getIpv6DefaultGateway();
		
		String cdomHostname = networkUtilities.getCdomHostname();
		DomainInterface cdomEth0DomainInterface = networkData.getUdomDomainView().findDomainInterfaceByNwInterfaceName(CDOM_PUB_INTERFACE);
		String cdomEth0Ip = "";
		if (null != cdomEth0DomainInterface) {
			cdomEth0Ip = cdomEth0DomainInterface.getIp();
		}
		
		// Prepare value for the crossover dom0_IPADDR_xxxx property using the physical interface
		PhysicalNetworkInterface haCrossoverPhysicalInterface = networkData.findPhysicalNetworkInterfaceByName(haCrossoverInterfaceName);		
		String haCrossOverIp = "";
		if (null != haCrossoverPhysicalInterface) {
			haCrossOverIp = haCrossoverPhysicalInterface.getIp();
		}
	    
	    Map<String, String> props = new HashMap<String, String>();
	    props.put("dom0_HOSTNAME", dom0Hostname);
	    props.put("dom0_GATEWAY", dom0DefaultGateway);
	    // A null IPv6 gateway becomes "" so the file line reads dom0_IPV6GATEWAY= rather than the
	    // text null that string concatenation would produce.
	    props.put("dom0_IPV6GATEWAY", dom0Ipv6DefaultGateway == null ? "" : dom0Ipv6DefaultGateway);
	    props.put("dom0_GATEWAY_" + haPublicInterfaceName, dom0AvPublicGateway);	    
	    props.put("dom0_NETMASK_" + haPublicInterfaceName, dom0AvPublicNetmask);
	    props.put("dom0_IPADDR_" + haPublicInterfaceName, dom0AvPublicIp);
	    // The crossover key is written only when the name is not blank, so no key ending in an
	    // empty or null suffix is written.
	    if (StringUtils.isNotBlank(haCrossoverInterfaceName)) {
	       props.put("dom0_IPADDR_" + haCrossoverInterfaceName, haCrossOverIp);
                      
	    }		    
	    
	    for (PhysicalNetworkInterface physicalNetworkInterface : networkData.getPhysicalNetworkInterfaces()) {
	    	// Only physical interfaces whose usedBy is exactly "NA" get their own gateway and
	    	// netmask keys.
	    	if (physicalNetworkInterface.getUsedBy().equals("NA")) {
	    		props.put("dom0_GATEWAY_" + physicalNetworkInterface.getName(), physicalNetworkInterface.getGateway());	    		
	    		props.put("dom0_NETMASK_" + physicalNetworkInterface.getName(), physicalNetworkInterface.getNetmask());
	    	}
	    }
	    
	    for (VirtualBridge bridge : networkData.getVirtualBridges()) {
	    	if (bridge.getName().equals("avprivate")) {
	    		props.put("dom0_NETMASK_" + bridge.getName(), bridge.getNetmask());
	    		props.put("dom0_IPADDR_" + bridge.getName(), bridge.getIp());
	    	}
	    }
	    
	    props.put("cdom_HOSTNAME", cdomHostname);
	    props.put("cdom_IPADDR_" + CDOM_PUB_INTERFACE, cdomEth0Ip);
	    
	    writeProps(props, "/tmp/vspnetwork.properties");
	    logger.info("/tmp/vspnetwork.properties written");
	}
	
	/**
	 * Falls back to "avpublic" when HA reports no interface or a blank one; HA lookup errors
	 * propagate.
	 */
	private String getHaPublicInterfaceName() throws Exception {
		HaInfoBean haInfoBean = getHaInfoBean();
		String haPublicInterfaceName = haInfoBean.getNetworkInterface();		
		if(haPublicInterfaceName == null || haPublicInterfaceName.trim().equals("")){                   
			haPublicInterfaceName = "avpublic";
			logger.warn("Could not determine haPublicInterfaceName, use " + haPublicInterfaceName);	
		}		
		return haPublicInterfaceName;
	}
	private String getHaCrossoverInterfaceName() throws Exception {
		HaInfoBean haInfoBean = getHaInfoBean();
		return haInfoBean.getCrossoverInterface();
	}
	
	/**
	 * HaDataProviderFactory supplies the provider; a ClusteringException from it reaches the
	 * caller unchanged.
	 */
	private HaInfoBean getHaInfoBean() throws ClusteringException {
		HaDataProvider haDataProvider = HaDataProviderFactory.getDataProvider();			
		return haDataProvider.getHaInfoBean();
	}
	
	/**
	 * Overwrites /tmp/vspnetwork.properties with one name=value line per map entry, in the
	 * HashMap's iteration order, which is unspecified. Errors are logged and rethrown; the writer
	 * is closed in finally as well, and closing it twice has no effect.
	 */
	private void writeProps(Map<String, String> props, String filename) throws Exception {
        BufferedWriter bw = null;
        
        try {
            // Create file 
            FileWriter fstream = new FileWriter("/tmp/vspnetwork.properties");
            bw = new BufferedWriter(fstream);
            
            for (String name : props.keySet()) {
            	writeProp(bw, name, props.get(name));	            	
            }
            bw.close();

        } catch (Exception e){
        	logger.error("writeProps: ", e);
        	throw e;
        } finally{
            if (bw != null) try { bw.close(); } catch (Exception ex) {/* ignore */}
        }
	}
	
	private void writeProp(BufferedWriter bw, String name, String value) throws Exception {
	    String line = name + "=" + value;
	    logger.info("writeProp: add " + line);
	    bw.write(line + "\n");
	}

	@Override
	public NetworkDataBean load() {
		NetworkDataBean network = new NetworkDataBean();		
		try {
			this.networkConfigDataRetrieverForGUI.useCommandResultCache(true);
			network.setGeneralNetworkSettings(this.networkConfigDataRetrieverForGUI.retrieveGeneralNetworkSettings());
			network.setPhysicalNetworkInterfaces(this.networkConfigDataRetrieverForGUI.retrievePhysicalNetworkInterfaces());
			network.setAllPhysicalNetworkInterfaces(this.networkConfigDataRetrieverForGUI.retrieveAllPhysicalNetworkInterfaces());
			network.setVLANs(this.networkConfigDataRetrieverForGUI.retrieveVLANs());
			network.setDedicatedNics(getDedicatedNics());		
			network.setVirtualBridges(this.networkConfigDataRetrieverForGUI.retrieveVirtualBridgeInfo());
			network.setBridgeView(this.networkConfigDataRetrieverForGUI.retrieveBridgeViewInfo());				
			network.setDomainViewList(this.networkConfigDataRetrieverForGUI.retrieveDomainViewInfo(
			    network.getBridgeView(),
                network.getPhysicalNetworkInterfaces()));			
			network.setUdomDomainView(this.networkConfigDataRetrieverForGUI.retrieveUdomSpecificDomainViewInfo(network.getDomainViewList()));
			network.setDom0DomainView(this.networkConfigDataRetrieverForGUI.retrieveDom0SpecificDomainViewInfo(network.getDomainViewList()));
			network.setBonds(this.networkConfigDataRetrieverForGUI.retrieveBondInfo());		
			
			// Reports the current IPv6 state of the validator, not the isIPv6Enabled field
			// captured at construction.
			IpAddressValidator ipav = new IpAddressValidator();
				network.setIpv6Enabled(ipav.isIPv6Enabled());
			
			// Template parameters stay unset without an installed template, which is why
			// writeAuditLog checks the bean for null.
			if (this.networkConfigDataRetrieverForGUI.isTemplateInstalled()) {
				logger.info("getting env props");
				network.setTemplateConfigurableParametersBean(
				    this.networkConfigDataRetrieverForGUI.retrieveOvfEnvProps());
				logger.info("got env props");
			}
			network.setServicePort(getServicePort(network.getPhysicalNetworkInterfaces()));
			network.setHaPort(getHaPort());
		}
		finally {
			this.networkConfigDataRetrieverForGUI.useCommandResultCache(false);
		}
	    
		return network;
	}
	
	/**
	 * Collects the NICs of every VM in the installed template and marks each one not configurable.
	 * Any Throwable while parsing, or no parsed template, gives an empty list, so load never fails
	 * here.
	 */
	private List<DedicatedNic> getDedicatedNics(){
		logger.info("getDedicatedNics() entered");
		List<DedicatedNic> dedicatedNics = new ArrayList<DedicatedNic>();

		TemplateBean parsedTemplate;
		try {
			parsedTemplate = new CurrentlyInstalledTemplateBean().getParsedTemplate();
		} catch (Throwable t) {
			logger.error("getDedicatdNics()-> got throwable",t);
			return dedicatedNics;
		}
		
		if(parsedTemplate == null){
			return dedicatedNics;
		}

		List<VMBean> vmBeans = parsedTemplate.getVmBeans();
		logger.info("getDedicatedNics() vmBeans size = " + vmBeans.size());
		for(VMBean vmBean : vmBeans) {
			List<DedicatedNic> nicBeans = vmBean.getNicBeans();
			for(DedicatedNic nicBean : nicBeans){
				nicBean.setConfigurable(false);
				dedicatedNics.add(nicBean);
			}
		}
		return dedicatedNics;
	}
	
	protected void createBondProps(Map<String, String> props, List<BondBean> bonds) {
	    int bondSeq = 0;	    
	    
	    if (bonds == null)
	    	return;
	    
	    for (BondBean bond : bonds) {
	    	props.put("dom0_BOND_SEQ_" + bondSeq++, bond.getName());
		    props.put("dom0_BOND_SLAVE1_" + bond.getName(), bond.getSlave1());
		    props.put("dom0_BOND_SLAVE2_" + bond.getName(), bond.getSlave2());
		    props.put("dom0_BOND_OPTS_" + bond.getName(), bond.getOptions().toString());
		    
		    int propSeq = 0;
		    if (bond.getName() != null && bond.getName().length() > 0) {
		        props.put("dom0_BOND_PROPS_" + propSeq + "_NAME_" + bond.getName(), "DEVICE");
		        props.put("dom0_BOND_PROPS_" + propSeq++ + "_VALUE_" + bond.getName(), bond.getName());
		    }
		    
		    if (bond.getIp() != null && bond.getIp().length() > 0) {
		        props.put("dom0_BOND_PROPS_" + propSeq + "_NAME_" + bond.getName(), "IPADDR");
		        props.put("dom0_BOND_PROPS_" + propSeq++ + "_VALUE_" + bond.getName(), bond.getIp());
		    }
		    if (bond.getNetmask() != null && bond.getNetmask().length() > 0) {
		        props.put("dom0_BOND_PROPS_" + propSeq + "_NAME_" + bond.getName(), "NETMASK");
		        props.put("dom0_BOND_PROPS_" + propSeq++ + "_VALUE_" + bond.getName(), bond.getNetmask());
		    }
		    if (bond.getGateway() != null && bond.getGateway().length() > 0) {
		        props.put("dom0_BOND_PROPS_" + propSeq + "_NAME_" + bond.getName(), "GATEWAY");
		        props.put("dom0_BOND_PROPS_" + propSeq++ + "_VALUE_" + bond.getName(), bond.getGateway());
		    }
		    if (bond.getBridge() != null && bond.getBridge().length() > 0) {
		        props.put("dom0_BOND_PROPS_" + propSeq + "_NAME_" + bond.getName(), "BRIDGE");
		        props.put("dom0_BOND_PROPS_" + propSeq++ + "_VALUE_" + bond.getName(), bond.getBridge());
		    }
		    
		    props.put("dom0_BOND_PROPS_COUNT_" + bond.getName(), propSeq + "");
	    }
	}
	
	/**
	 * Returns the name of the first interface whose IP matches the fixed literal address by
	 * StrUtil.theSame, or null when the list is null or nothing matches.
	 */
	private String getServicePort(List<PhysicalNetworkInterface> phis) {
		if (phis != null) {
			for (PhysicalNetworkInterface pni : phis) {
				if (StrUtil.theSame(pni.getIp(), "203.0.113.6")) {
					return pni.getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the HA crossover interface, which may itself be null; "eth2" is returned when no HA
	 * info bean exists or the lookup throws ClusteringException.
	 */
	private String getHaPort() {
		String defaultHaPort = "eth2";
		try {
			HaInfoBean haInfoBean = getHaInfoBean();
			if (haInfoBean != null) {
			    logger.info("HA port from getCrossoverInterface(): " + haInfoBean.getCrossoverInterface());		    	
			}			
			return haInfoBean != null ? haInfoBean.getCrossoverInterface() : defaultHaPort;			
		}
		catch(ClusteringException e) {
			logger.error(e.getMessage(),e);
			logger.info("Using default HA port: " + defaultHaPort);		    	
			return defaultHaPort;
		} 		
	}
	
	/**
	 * Inner, non-static class, so it reads the outer save's networkData, origNetworkData,
	 * restartSet and raiseAfterIPChangeEvent, and calls outer methods such as restartDom0 and
	 * tellHaAboutNetworkConfigChange.
	 */
	class NetworkConfigurationRollback {

		private static final String NETWORK_ROLLBACK_CDOM = "sudo /opt/jaltatia/vsp/bin/network/network_rollback_cdom.sh";
		private static final String NETWORK_ROLLBACK_DOM0 = "sudo /opt/jaltatia/vsp/template/scripts/network_rollback_dom0.sh";
	    private static final String LOAD_BONDING_MODULE = "sudo /sbin/modprobe bonding";
	    private static final String UNLOAD_BONDING_MODULE = "sudo /sbin/modprobe -r bonding";
	    private static final String REMOVE_IFS_FROM_BRS = "sudo /opt/jaltatia/vsp/template/scripts/bond_utils -m bridge -a removeifsfrombrs";
	    private static final String PUTDOWN_BONDS = "sudo /opt/jaltatia/vsp/template/scripts/bond_utils -m bond -a putdownall";
	    private static final String UPDATE_HOSTNAME = "sudo /bin/hostname";
	    private static final String RSYSLOG_RELOAD = "sudo /sbin/service rsyslog reload";
	    /**
	     * Milliseconds to wait after restoring OVF environment properties.
	     */
	    private static final int TEMPLATE_RESTORE_DELAY = 25000; //25 secs	    

	    private boolean restartTomcat;
	    
	    public NetworkConfigurationRollback(boolean restartTomcat) {
	    	this.restartTomcat = restartTomcat;
	    }
	   
	    /**
	     * Dom0 is backed up before the cdom; the first script failing throws and the second is not
	     * run.
	     */
	    public void backup() {
	    	runNetworkRollbackDom0("backup");
	    	runNetworkRollbackCdom("backup");
	    }
	    
	    /**
	     * Records the failed stage, finishes any restart steps the failed stage left half done,
	     * then restores dom0 and the cdom from the backups. Then it restores hostnames, reloads
	     * rsyslog, restarts the cdom network, resends original data to HA where needed, restores
	     * OVF properties, and reinitialises the IP provider. Any step that throws ends the
	     * rollback there, while the finally block still pairs the IP change events.
	     */
	    public void restore(String errMsgSaveStage, Exception ex) {
	    	logger.error("failed to save network configuration for " + errMsgSaveStage, ex);
	    	logger.info("Run rollback of " + errMsgSaveStage);
		    boolean raisedAfterEvent = false;
            try {
                // Recorded first so that isLastSaveFailed reports the failure even if a later
                // rollback step throws.
                setLastSaveErrMsg(errMsgSaveStage);

                // In save, this stage fails before restartCdomNetwork and runDeferredCommands are
                // reached, so the cdom side is brought to the same point here.
                if(errMsgSaveStage.equals("vsp_network_dom0_restart"))
                {
                    //will perform the following one again (but they might have been done in the try)
                    networkConfigDataSaverForGui.restartCdomNetwork();
                    waitForCdomRestart();
                    restartSet.runDeferredCommands();
                }

                // The cdom restart was already requested in these stages, so only the wait and the
                // deferred commands remain.
                if(errMsgSaveStage.equals("vsp_network_cdom_restart") ||
                	errMsgSaveStage.equals("vsp_network_dom0_restart_wait"))
                {
                	//wait for cdom restart before continuing
                	waitForCdomRestart();
                	//now run the deferred commands
                	restartSet.runDeferredCommands();
                }

                // Lets any dom0 restart still running in the background finish before bridges and
                // bonds are touched.
                waitForDom0Restart();

                // Interfaces are taken off the bridges and bonds put down before the dom0 files
                // are restored, then the bonding module is loaded again.
                removeIfsFromBridges();
                putdownBonds();

                runNetworkRollbackDom0("restore");
                runModprob();

                // Restores the hostname from the original data, then restarts dom0 on the restored
                // files and waits before restoring the cdom.
                restoreHostNameDom0(origNetworkData.getGeneralNetworkSettings().getDom0Hostname());
                
                restartDom0();
                waitForDom0Restart();

                runNetworkRollbackCdom("restore");
                restoreHostNameCdom(origNetworkData.getGeneralNetworkSettings().getCdomHostname());

                runRsyslogReload();

                //make sure cdom network is restarted
                logger.info("Network Cinfiguration Rollback: Restarting cdom network");
                networkConfigDataSaverForGui.restartCdomNetwork();

                // This stage failed after update-conf had sent the new data, so HA is first given
                // the original data and then told to apply it.
                if(errMsgSaveStage.equals("vsp_network_apply_ha_network_config_change")) {
                    try {
                        tellHaAboutNetworkConfigChange(origNetworkData);
                        applyHaNetworkConfigChange();
                    }
                    catch (Exception e) {
                        logger.error("failed to rollback network configuration save for applyHaNetworkConfigChange", e);
                        throw new RuntimeException(e);
                    }
                }

                // For the stages that run after HA apply, HA is resent the original data and the
                // PMT script is rerun; earlier stages skip this.
                if(errMsgSaveStage.equals("vsp_network_apply_pmt") || 
                	errMsgSaveStage.equals("vsp_network_ovf_env_props") ||
                	errMsgSaveStage.equals("vsp_network_init_ip_addresses") ||
                	errMsgSaveStage.equals("vsp_network_after_dom0_change")) {
                	
                    try {
                        tellHaAboutNetworkConfigChange(origNetworkData);
                        applyHaNetworkConfigChange();
                        runNetworkApplyPmt();
                    }
                    catch (Exception e) {
                        logger.error("failed to rollback network configuration save for " + errMsgSaveStage, e);
                        throw new RuntimeException(e);
                    }                   
                }
                
                // Marked before raising so the finally block does not raise the After event a
                // second time.
                if (raiseAfterIPChangeEvent) {
                	raisedAfterEvent = true;
                	EventManager.getInstance().raiseEvent(new AfterDom0IPChangeEvent());
                }
                
                // OVF properties are restored only when a template is installed, followed by a
                // fixed 25-second wait.
                if (networkConfigDataSaverForGui.isTemplateInstalled()) {
                    //restore ovfEnvProps
                    networkConfigDataSaverForGui.restoreOvfEnvProps(origNetworkData);                   
    
                    //give ovf properties time to be restored
                    logger.info("Waiting for restoreOvfEnvProps to finish");
                    try {
                        Thread.sleep(TEMPLATE_RESTORE_DELAY);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    logger.info("restoreOvfEnvProps finished");      
               }//end if (isTemplateInstalled())
                

                //****************** towards the end of the rollback (reinitialize services - tomcat)	                

                if (isCdomPublicInterfaceChanged(networkData.getUdomDomainView(), origNetworkData.getUdomDomainView())) {
                    //must restart tomcat as cdom public IP has changed. 
                    logger.info("rollback: calling restartTomcat()");
                    restartTomcat();
                }
                    
                //re-init the IP address provider with the restored addresses
                IPAddressProviderFactory.initIPAddressProvider();
            }
            finally {
            		// Runs even when a rollback step throws, so every raised
            		// BeforeDom0IPChangeEvent is matched by exactly one AfterDom0IPChangeEvent.
            		if (raiseAfterIPChangeEvent && !raisedAfterEvent) {
            			EventManager.getInstance().raiseEvent(new AfterDom0IPChangeEvent());
            		}
            }

	    }
	    
	    /**
	     * Loads the bonding module on dom0 after the restore; like every helper here, a non-zero
	     * exit is logged and thrown as a RuntimeException, which ends restore.
	     */
	    private void runModprob () throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("run runModprob " + LOAD_BONDING_MODULE);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(LOAD_BONDING_MODULE);
			if(out.getExitValue() != 0){
				logger.error("Error running runModprob " + LOAD_BONDING_MODULE);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running runModprob: " + LOAD_BONDING_MODULE);			
			}
	    }
	    
	    /**
	     * Runs the bridge mode of the bond utility on dom0 to remove the interfaces from all
	     * bridges.
	     */
	    private void removeIfsFromBridges () throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("run removeIfsFromBridges " + REMOVE_IFS_FROM_BRS);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(REMOVE_IFS_FROM_BRS);
			if(out.getExitValue() != 0){
				logger.error("Error running removeIfsFromBridges " + REMOVE_IFS_FROM_BRS);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running removeIfsFromBridges: " + REMOVE_IFS_FROM_BRS);			
			}
	    }
	    
	    /**
	     * Takes every bond on dom0 down so the restored files define the bonds from scratch.
	     */
	    private void putdownBonds () throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("run putdownBonds " + PUTDOWN_BONDS);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(PUTDOWN_BONDS);
	 		if(out.getExitValue() != 0){
	 				logger.error("Error running putdownBonds " + PUTDOWN_BONDS);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running putdownBonds: " + PUTDOWN_BONDS);			
			}
	    }
	    
	    private void unloadModprobe () throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("run runModprob " + UNLOAD_BONDING_MODULE);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(UNLOAD_BONDING_MODULE);
			if(out.getExitValue() != 0){
				logger.error("Error running unloadModprob " + UNLOAD_BONDING_MODULE);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running unloadModprob: " + UNLOAD_BONDING_MODULE);			
			}
	    }
	    	    
	    /**
	     * Runs on the cdom, after the hostnames are restored.
	     */
	    private void runRsyslogReload () throws RuntimeException {	    	
			DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			logger.info("run runRsyslogReload: service rsyslog reloa on cdom ");
			CommandExecutorOutput out = domUCommandExecutor.runCommand(RSYSLOG_RELOAD);
			if(out.getExitValue() != 0){
				logger.error("Error running service rsyslog reloa on cdom ");
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running runRsyslogReload: service rsyslog reload on cdom");			
			}
	    }
	    
	    /**
	     * The old hostname is single-quoted, so it reaches the hostname command as one argument.
	     */
	    private void restoreHostNameDom0 (String oldHostName) throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("restoreHostNameDom0: runhostname on dom0 " + oldHostName);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(UPDATE_HOSTNAME + " " + shellQuote(oldHostName));
			if(out.getExitValue() != 0){
				logger.error("Error running hostname on dom0 " + oldHostName);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running restoreHostNameDom0: hostname on dom0 " + oldHostName);			
			}
	    } 	   
	    
	    /**
	     * Sets the cdom hostname from the original general settings; a non-zero exit stops the
	     * rollback.
	     */
	    private void restoreHostNameCdom (String oldHostName) throws RuntimeException {
			DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			logger.info("restoreHostNameCdom: run hostname on cdom " + oldHostName);
			CommandExecutorOutput out = domUCommandExecutor.runCommand(UPDATE_HOSTNAME + " " + oldHostName);
			if(out.getExitValue() != 0){
				logger.error("Error running restoreHostNameCdom: hostname on cdom " + oldHostName);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running restoreHostNameCdom: hostname on cdom " + oldHostName);			
			}
	    }
		
	    /**
	     * Runs the cdom rollback script with "backup" or "restore" as its only argument.
	     */
	    private void runNetworkRollbackCdom (String arg) throws RuntimeException {		
			DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
			logger.info("runNetworkRollback: run network_rollback_cdom.sh " + arg);
			CommandExecutorOutput out = domUCommandExecutor.runCommand(NETWORK_ROLLBACK_CDOM + " " + arg);
			if(out.getExitValue() != 0){
				logger.error("Error running network_rollback_cdom.sh " + arg);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running network_rollback_cdom.sh " + arg);			
			}
		}
		
		/**
		 * Runs the dom0 rollback script over SSH with "backup" or "restore" as its only argument.
		 */
		private void runNetworkRollbackDom0(String arg) throws RuntimeException {	    	
			Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
			logger.info("runNetworkRollback: run network_rollback_dom0.sh " + arg);
			CommandExecutorOutput out = dom0CommandExecutor.runSshCommand(NETWORK_ROLLBACK_DOM0 + " " + arg);
	 		if(out.getExitValue() != 0){
	 				logger.error("Error running network_rollback_dom0.sh " + arg);
				logger.error("Exit value: " + out.getExitValue());
				logger.error("Output: " + out.getOutput());
				logger.error("Error" + out.getError());
				throw new RuntimeException("Error running network_rollback_dom0.sh " + arg);			
			}
	    }	   
	}
	
}
