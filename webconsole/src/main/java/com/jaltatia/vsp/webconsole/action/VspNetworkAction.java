package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManager;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManagerImpl;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.util.CloneUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.network.NetworkDataBeanValidator;
import com.jaltatia.vsp.webconsole.util.uihelper.UIDecoratorBeanConvertor;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.faces.FacesMessages;

/**
 * This class is a action bean class used in backing network configuration page
 */

@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("vspNetworkAction")
public class VspNetworkAction extends VABaseAction implements MessageConstants {
	private final static long serialVersionUID = 1L;

	private static Logger logger = LoggerHelper.getLogger(VspNetworkAction.class);

	private NetworkDataBean networkData;

	private NetworkConfigurationManager networkConfigurationManager;

	// NetworkBacking bean
	// Used for deep copy of the backing bean for the original contents on the
	// web page
	private NetworkDataBean origNetworkData;

	/**
	 * Flag is set while Network data is being saved
	 */
	public static boolean isSaveInProgress = false;

	/**
	 * Static, so the value set through the instance setter is shared by every session's bean.
	 */
	public static boolean ipV6Enabled;
	
	/**
	 * Flag is set to true when VSP is transitioned to Ipv6 mode.
	 */
	public static boolean isIPV6TurnedOn = false;
	
	public static String message_not_found = "Message to display not found.";

	// Seam wired BondingConfigurationAction pbean
	@In(create = true)
	private BondingConfigurationAction bondingAction;

	@In(required = false)
	FacesMessages facesMessages;

	/**
	 * constructor
	 */
	public VspNetworkAction() {
		logger.info("VspNetworkAction()-> entered");

		this.networkConfigurationManager = new NetworkConfigurationManagerImpl();

		// Set to true only at the end of load().
		setPageLoaded(false);
	}

	/**
	 * Clearing the stored message makes it show only once; loadFromWebconsole checks for a pending
	 * message on every entry.
	 */
	public void displaySuccessMessage() {
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "vsp_network_success",
				message_not_found, null, null);
		
		networkConfigurationManager.setLastSaveErrMsg("");
	}
	
	public void displayIpv6SuccessMessage() {
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "vsp_network_ipv6_success",
				message_not_found, null, null);
		
		networkConfigurationManager.setLastSaveErrMsg("");
	}

	public void displayFailureMessage() {
		String errorMsg = networkConfigurationManager.getLastSaveErrMsg();
		String errorMsgPrefix = "action_network_saved_failure";
	
		// The general-failure key becomes the message prefix itself, so it gets no translated
		// detail parameter.
		if("action_network_saved_general_failure".equals(errorMsg)){
			errorMsg = "";
			errorMsgPrefix = "action_network_saved_general_failure";
		}
		
		String errorMsgTranslate = "";
		
		//If there is error message, translate to the correct language
		if(!"".equals(errorMsg)){
			// The stored message is a resource key; it is also passed as the default text if no
			// translation exists.
			errorMsgTranslate = MessageDisplayUtil.constructMessageFromResourceBundle(errorMsg, errorMsg);
		}
		
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, errorMsgPrefix,
				"Network Configuration failed to save due to internal error ", new String[] {errorMsgTranslate},
				new Exception());

		// Clear the error so the next load does not show it again.
		networkConfigurationManager.setLastSaveErrMsg("");
	}

	/**
	 * Load the data from the back end to display on the page
	 * 
	 * @return jump to UI page
	 */
	public String load() {
		logger.info("load()-> entered");

		// get data from backend
		networkData = networkConfigurationManager.load();

		// Convert ID values for UI display
		convertToUIData(networkData);

		// make sure public interface is not configurable
		List<VirtualBridge> bridges = networkData.getVirtualBridges();
		// Every bridge except avpublic is made configurable; avpublic keeps the flag the backend
		// gave it. The backend's "no gateway defined for" placeholder is blanked so the field
		// shows empty. getGateway() must not be null here.
		for (VirtualBridge bridge : bridges) {
			if (!"avpublic".equals(bridge.getName()))
				bridge.setConfigurable(true);
			if (bridge.getGateway().startsWith("no gateway defined for")) {
				bridge.setGateway("");
			}
		}
		
		// The snapshot is taken after UI conversion and gateway blanking, so save() compares edits
		// against the displayed form. cancel() also restores from it.
		origNetworkData = deepCopy(networkData);

		// Only logged; load carries on.
		if (origNetworkData == null) {
			logger.info("origNetworkData after deep copy is null");
		}

		// Initialize the backing bean
		if ( bondingAction == null ) {
			bondingAction = new BondingConfigurationAction();
		}
		// The bonding bean gets the same networkData object, so its edits land in the data that
		// save() uses.
		bondingAction.setNetwork(networkData);
		
		// reset the ipv6 flag
		this.setIpV6Enabled(false);
		
		setPageLoaded(true);

		return "/sysmaint/vspnetwork.action";
	}

	/**
	 * load network location locally from webconsole
	 * 
	 * @return string of navigation
	 */
	public String loadFromWebconsole() {
		logger.info("loadFromWebconsole()-> entered");

		// A message from an earlier save is shown once, before reloading. This includes the
		// success key stored when the save ran in the background.
		if (networkConfigurationManager.isLastSaveFailed()) {
			if ("vsp_network_success".equals(networkConfigurationManager.getLastSaveErrMsg())) {
				displaySuccessMessage();
			} else {
				displayFailureMessage();
			}
		}

		return load();
	}

	/**
	 * Translate the data for UI widget
	 * 
	 * @param networkData
	 */
	@SuppressWarnings("static-access")
	private void convertToUIData(NetworkDataBean networkData) {
		// Without template parameters there is nothing to convert.
		TemplateConfigurableParametersBean configBean = networkData.getTemplateConfigurableParametersBean();
		if (configBean == null)
			return;

		configBean.setGlobalParameters(UIDecoratorBeanConvertor.convertPropertyBeanList(configBean
				.getGlobalParameters()));

		List<VMConfigurableParametersBean> vmConfigBeans = configBean.getVmParameters();

		// Assumes getVmParameters() is non-null whenever configBean exists.
		for (VMConfigurableParametersBean vmPropBean : vmConfigBeans) {
			vmPropBean.setParameters(UIDecoratorBeanConvertor.convertPropertyBeanList(vmPropBean.getParameters()));
		}

	}

	/**
	 * Deep copy the NetworkBacking bean
	 * 
	 * @param networkDataBean
	 * @return the copy
	 */
	private NetworkDataBean deepCopy(NetworkDataBean networkDataBean) {
		return (NetworkDataBean) CloneUtil.copy(networkDataBean);
	}

	/**
	 * Save the data and the host names in network configuration page to the back end
	 * 
	 * @return true if the save was handed to a background thread or a CDOM change save failed, false otherwise
	 */
	@Begin(join = true)
	public boolean save() {
		logger.info("save() entered");
		isSaveInProgress = true;

		NetworkDataBeanValidator validator = new NetworkDataBeanValidator(networkData, facesMessages);

		if (!validator.validate()) {
			logger.warn("Network configuration validation failed");

			return false;
		}
		
		// A change to the CDOM public interface decides between the background save and the
		// blocking save. This runs outside the try, so its exceptions are not caught below.
		boolean isCdomChanged = networkConfigurationManager.isCdomPublicInterfaceChanged(networkData.getUdomDomainView(), origNetworkData.getUdomDomainView());

		try {
			if(this.ipV6Enabled){
				// Set before saving; the success path uses it to pick the IPv6 message.
				isIPV6TurnedOn = true;
			}

			// do not wait during CDOM change, save in a separate thread
			if (isCdomChanged) {
				
				// The thread gets the same bean references, and the page is not reloaded here. The
				// stored success key is shown on the next loadFromWebconsole. The thread replaces
				// it only with a failure message.
				new Thread(new SaveNetworkConfiguration(networkData, origNetworkData)).start();

				// set the success message now, it is shown on the next load from the webconsole
				networkConfigurationManager.setLastSaveErrMsg("vsp_network_success");
				
				return true;
			} else {	
				// Same 2-second pause as the background path before the manager save.
				Thread.sleep(2000);
				
				// The third argument is false here and true in SaveNetworkConfiguration.
				networkConfigurationManager.save(networkData, origNetworkData, false);

				// The snapshot is refreshed only after a successful save, so the next change check
				// compares against what was saved.
				origNetworkData = deepCopy(networkData);
			}
		} catch (Exception e) {
			logger.info("-ERROR in saving Netork configuration", e);
			
			//If VSP is being transitioned to IPv6 mode, and the saved fails, reset the isIpv6Enabled back to false since it is
			//not in Ipv6 mode
			if(this.ipV6Enabled){
				this.setIpV6Enabled(false);
				IpAddressValidator.setIsIPv6Enabled(false);
			}
			
			
			//If a more specific error message has not been inserted, put in a generic failure message
			if(!isLastSaveFailed()){
				logger.info("Insert a general error message: Network Configuration failed to save due to internal error");
				networkConfigurationManager
				.setLastSaveErrMsg("action_network_saved_general_failure");
			}
			
			// With a CDOM change, no message is displayed here and true is returned, matching the
			// background-save outcome.
			if(!isCdomChanged){
				displayFailureMessage();				
				load();	
				isSaveInProgress = false;
				return false;
			}
			else{
				isSaveInProgress = false;
				return true;
			}
		}

		if (isIPV6TurnedOn) {
			displayIpv6SuccessMessage();
		} else {
			displaySuccessMessage();
		}
		
		// Reload all the data here
		load();
		isSaveInProgress = false;

		return false;
	}

	/**
	 * was last save a failure
	 */
	public boolean isLastSaveFailed() {
		return networkConfigurationManager.isLastSaveFailed();
	}

	/**
	 * is a save in progress
	 */
	public boolean isSaveInProgress() {
		return isSaveInProgress;
	}

	/**
	 * This helper class is used to create a thread that is to save the network configuration asynchronously.
	 */
	class SaveNetworkConfiguration implements Runnable {
		NetworkDataBean networkData;

		NetworkDataBean origNetworkData;

		public SaveNetworkConfiguration(NetworkDataBean networkData, NetworkDataBean origNetworkData) {
			this.networkData = networkData;
			this.origNetworkData = origNetworkData;
		}

		public void run() {
			try {
				// 2 second pause before saving
				Thread.sleep(2000);
				
				networkConfigurationManager.save(networkData, origNetworkData, true);

				// This assigns the runnable's own origNetworkData field, not the outer bean's
				// snapshot.
				origNetworkData = deepCopy(networkData);

				// Save is no longer in progress
				isSaveInProgress = false;
				return;
			} catch (Exception e) {
				logger.info("-ERROR in saving Netork configuration", e);
				
				//If a more specific error message has not been inserted, put in a generic failure message
				if(!isLastSaveFailed()){
					logger.info("Insert a general error message: Network Configuration failed to save due to internal error");
					networkConfigurationManager
					.setLastSaveErrMsg("action_network_saved_general_failure");
				}
				
				isSaveInProgress = false;

				// Rethrowing ends the thread. The user sees the failure only through the stored
				// error message.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * if cancel button is pressed reset back to the original data loaded in from the backend in load()
	 */
	public void cancel() {
		// The restored data is a copy, so origNetworkData stays intact for further cancels. The
		// bonding bean is re-pointed to the new object.
		this.networkData = deepCopy(origNetworkData);
		bondingAction.setNetwork(networkData);
	}

	public NetworkDataBean getNetwork() {
		return networkData;
	}

	public void setNetwork(NetworkDataBean network) {
		this.networkData = network;
	}

	public boolean isIpV6Enabled() {
		return ipV6Enabled;
	}

	public void setIpV6Enabled(boolean ipV6Enabled) {
		this.ipV6Enabled = ipV6Enabled;
	}
}
