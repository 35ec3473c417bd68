package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.download.agent.DownloadAgent;
import com.jaltatia.common.download.agent.DownloadAgentFactory;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoURLException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoUnauthorizedException;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.DownloadableException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.PLDSWSException;
import com.jaltatia.common.download.agent.exception.PLDSWSURLException;
import com.jaltatia.common.download.agent.exception.PLDSWSUnauthorizedException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.WorkflowHistory;
import com.jaltatia.vsp.common.workflow.WorkflowHistoryFactory;
import com.jaltatia.vsp.webconsole.bean.PLDSConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollector;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapperException;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.MediaSelectorBuilder;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PLDSGroupIdFileUtil;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilitiesFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.model.TreeNode;

/******************************************************************
 * Represents the Import Wizard Screen action controller class to <br>
 * search a template file from a user specified location. This is 
 * a <b>ConversationScoped</b> action.
 ******************************************************************/
@Scope(ScopeType.CONVERSATION)
@Name("templateSearch")
public class TemplateSearchAction extends VAFileSearchAction implements MessageConstants,Serializable {

	/**
	 * Generated UID
	 */
	private static final long serialVersionUID = 1L;
	
	/** Logger object */
    private static Logger logger = LoggerHelper.getLogger(TemplateSearchAction.class);
	
	/**
	 * PLDS Configuration
	 */
	@In(required=true, create=true, value="pldsConfig")
	@Out(required=true, scope=ScopeType.SESSION, value="pldsConfig")
	public PLDSConfigurationBean pldsConfig;
	
	/**
	 * template download URL location default 
	 */
	protected String templateLocationURL = TemplateConfig.TEMPLATE_LOCATION_URL;
	
	/**
	 * Message handler for the search and delete processes.
	 */
	@In FacesMessages facesMessages;
	
	/**
	 * Stores the valid template media options
	 */
	@Out(required=false) private List<SelectItem> templateMedia = null;
	
	/**
	 * Stores the user selected media option
	 */
	private String  selectedMedia = TemplateConfig.POETIC;

	/**
	 * VspConfig bean
	 */
	@In(required = false)
	@Out(required = false, scope = ScopeType.CONVERSATION)
	private VspConfigurationBean vspConfigSearch;
	
	/**
	 * The root node of Filter Tree , holds the list of template file objects
	 */
	protected TreeNode<Downloadable> rootNode =null;
	
	
	/*
	 * Poetic Group ID
	 */
	private String pldsGroupId;
	
	/**
	 * Loads the VSP configuration from the file if it is not loaded yet
	 *
	 */
	@Begin(join = true)
	@Factory("vspConfigSearch")
	public void loadConfig() {
		// Loads from file only once per conversation. Later calls keep the already loaded bean.
		if (vspConfigSearch == null) {
			logger.info("Reload the configuration from the file.");
			vspConfigSearch = new VspConfigurationBean();
			vspConfigSearch.loadFromFile();
		}	
	}
	
	/**
	 * Initialize the UI related beans and factories
	 */
	public TemplateSearchAction() {
		// The field initializer has already set templateMedia to null, so the option list is built
		// once per instance here.
		if (templateMedia == null) {
			templateMedia = MediaSelectorBuilder.create();
		}

	}

	/**
	 * Returns null until loadConfig has run in this conversation.
	 */
	public VspConfigurationBean getVspConfig(){
		return this.vspConfigSearch;
	}
	
	/**
	 * Populates the list of ovf template download locations belonging to the user selected media type 
	 * from which the list is displayed in ovf-chooser div of the page.
	 * A new nested conversation is begun for each search.
	 * 
	 * @return true if template files found at the location specified, false otherwise
	 */
	@Begin(nested = true)
	public boolean searchForTemplates() {

		if (logger.isFineEnabled())
			logger.fine("SelectedMedia=" + getSelectedMedia());
		
		// Only CD/DVD, USB or an unrecognized media get their location reset. HTTP, VSP server and
		// Poetic keep whatever URL the user entered.
		if(!isMediaHTTP() && !isMediaVSPServer() && !isMediaPoetic())
			reloadLocationForMedia();

		// Poetic is exempt because its location is taken from the PLDS configuration further down,
		// not from the field.
		if (!isMediaPoetic() && getTemplateLocationURL().length() < 1) {
			logger.error("Template Location is null");
			Object[] msgArguments = { getTemplateLocationURL() };
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
					this.facesMessages, "template.url.null",
					"The template location cannot be empty", msgArguments, null);
			return false; 
		}
		
		// Trimming happens after the empty check, so a URL of only spaces passes that check and
		// becomes empty here. For HTTP or VSP server it then fails the prefix test below.
		if(getTemplateLocationURL()!=null)
				setTemplateLocationURL(getTemplateLocationURL().trim());
		
		//For HTTP or VSP Server Selected
		if(TemplateConfig.HTTP.equalsIgnoreCase(getSelectedMedia())
				|| TemplateConfig.VSP_SERVER.equalsIgnoreCase(getSelectedMedia())) {
			if(logger.isFineEnabled()) {
				logger.fine("-http/https/vsp-server media-");
				logger.fine("templateLocationURL"+ templateLocationURL);
			}	
			
			boolean urlError = false;
			
			if(TemplateConfig.HTTP.equalsIgnoreCase(getSelectedMedia())){
				// The scheme check ignores case, but the VSP server repository prefix below must
				// match exactly.
				if (!(getTemplateLocationURL().toLowerCase().startsWith("http:")) && 
					 !(getTemplateLocationURL().toLowerCase().startsWith("https:"))) {
					urlError = true;
				}
			} else {//VSP Server Selected
				if (!(getTemplateLocationURL().startsWith(TemplateConfig.VSP_SERVER_REPOSITORY_LOCN))){
					urlError = true;
				}
			}
			
			//If there is a URL problem
			if(urlError){
				logger.error("URL specified for ovf template location was invalid ");
				Object[] msgArguments = { getTemplateLocationURL() };
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, this.facesMessages,
						"template.invalid.url",
						"Invalid URL location: {0}", msgArguments, null);
				return false; 
			}
			
			// URL specified is valid, attempt file download
			try {
				int returnValHTTP = 0;
				if(TemplateConfig.HTTP.equalsIgnoreCase(getSelectedMedia())){
					// VSP server locations are read with the local file agent, HTTP with the HTTP
					// agent.
					returnValHTTP = getTemplateOvfFileTree(DownloadAgentFactory.Type.HTTP);
				}else{
					returnValHTTP = getTemplateOvfFileTree(DownloadAgentFactory.Type.LocalFile);
				}
				
				// Zero or more means at least one template was found at the location.
				if (returnValHTTP >= 0) {
					return true;
				} else {
					logger.error("No File Found on " + templateLocationURL);
					Object[] msgArguments = { getTemplateLocationURL() };
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"template.no.file.found.on.url",
							"No File Found on this location", msgArguments, null);
					return false;
				}
			} catch (UnknownHostException uhe) {
				logger.error("The proxy couldn't be reached.");
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"vmm_configure_Proxy_not_reached",
						"The proxy cannot be reached.", null, uhe);
				return false;
			} catch (Exception ioe) {
				logger
						.error("URL specified for ovf template location can not be reached "
								+ templateLocationURL);
				Object[] msgArguments = { templateLocationURL };
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, this.facesMessages,
						"template.url.unreachable",
						"The URL {0} cannot be reached.", msgArguments, ioe);
				return false; 
			}
		}else if(TemplateConfig.CD_DVD.equalsIgnoreCase(getSelectedMedia())){
				
			boolean templatesFound = false;
			
			// Ensure that other mounts are gone
			VspSystemUtilities.unmountAndDetachCD(getDom0CommandExecutor(), 
					getDomUCommandExecutor(),1000L);
			
			//sleep to let the mount clear the device
			try{
				// An interruption is swallowed and the mount sequence continues.
				Thread.sleep(1000L);
			}catch(Exception e){
			}
			
			boolean errorDevice = false;
			boolean cdromMounted = VspSystemUtilities.attachAndMountCD(getDom0CommandExecutor(), getDomUCommandExecutor(),
			3, 2000L);
			
			// Ensure the CD is mounted
			if (cdromMounted) {
				try {
					// Get a list of TemplateBeans associated to the ones on
					// CDROM
					int returnValCDDVD = getTemplateOvfFileTree(DownloadAgentFactory.Type.DVD);

					// There are not any file on cd dvd
					if (returnValCDDVD < 0) {
						logger.error("No File Found on CD/DVD");
						MessageDisplayUtil
								.displayMessageRichFacesSummary(
										FacesMessage.SEVERITY_ERROR,
										this.facesMessages,
										"template.no.file.found.on.cd.dvd",
										"No File Found on CD/DVD",
										null, null);
					} else {
						templatesFound = true;
					}

				} catch (Exception ioe) {
					logger.error("Unable to communicate with cd/dvd device: "
							+ ioe.getMessage());
					errorDevice = true;
				}
			} else {
				logger.error("Unable to mount the CD");
				errorDevice = true;
			}
			
			// Only one error is shown per search. A mounted device with no files shows the no-file
			// message, not this one.
			if(errorDevice) {
				MessageDisplayUtil
						.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR,
								this.facesMessages,
								"cddvd.device.communication.error",
								"Unable to communicate with cd/dvd device",
								null, null);
			}
			
			// Unmount if unable to find a valid cd/dvd
			if (!templatesFound) {
				VspSystemUtilities.unmountAndDetachCD(getDom0CommandExecutor(), 
						getDomUCommandExecutor(),1000L);
			}
			return templatesFound;
		}else if(TemplateConfig.USB_DISK.equalsIgnoreCase(getSelectedMedia())){
			// Same unmount, wait, mount and unmount-on-failure sequence as CD/DVD, with the USB
			// calls.
			boolean templatesFound = false;
			
			// Ensure that other mounts are gone
			VspSystemUtilities.unmountAndDetachUSB(getDom0CommandExecutor(), 
					getDomUCommandExecutor(),1000L);
			
			//sleep to let the mount clear the device
			try{
				Thread.sleep(1000L);
			}catch(Exception e){
			}
			
			boolean usbMounted = VspSystemUtilities.attachAndMountUSB(getDom0CommandExecutor(), 
					getDomUCommandExecutor(),1000L);
			boolean errorDevice = false;
			
			// Ensure the USB device is mounted
			if (usbMounted) {
				try {
					// Get a list of TemplateBeans associated to the ones on
					// USB
					int returnValUSB = getTemplateOvfFileTree(DownloadAgentFactory.Type.USB);
					// There are not any file on USB
					if (returnValUSB < 0) {
						logger.error("No File Found on USB Device");
						MessageDisplayUtil
								.displayMessageRichFacesSummary(
										FacesMessage.SEVERITY_ERROR,
										this.facesMessages,
										"template.no.file.found.on.usb",
										"No File Found on USB Device.",
										null, null);
					} else {
						templatesFound = true;
					}
				} catch (Exception ioe) {
					logger.error("Error occured while trying to connect to USB Device: "
							+ ioe.getMessage());
					errorDevice = true;
				}
			} else {
				logger.error("Unable to mount the USB Device");
				errorDevice = true;
			}
			
			if(errorDevice){
				MessageDisplayUtil
						.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR,
								this.facesMessages,
								"usb.device.communication.error",
								"Unable to communicate with usb device",
								null, null);
			}
			
			// Unmount if unable to find a valid usb disk
			if (!templatesFound) {
				VspSystemUtilities.unmountAndDetachUSB(getDom0CommandExecutor(), 
						getDomUCommandExecutor(),1000L);
			}
			return templatesFound;
		}else if(TemplateConfig.POETIC.equalsIgnoreCase(getSelectedMedia())){
			
			// Poetic replaces both the injected pldsConfig and templateLocationURL with the
			// configured web service URL, so any URL typed for this media is discarded. pldsConfig
			// is outjected to the session.
			pldsConfig = PLDSConfigurationBean.getComponent();
			
			templateLocationURL = pldsConfig.getWsUrl();

			if (logger.isFineEnabled()) {
				logger.fine("-poetic download-");
				logger.fine("Poetic URL: " + pldsConfig.getWsUrl());
			}
			
			try {
				int returnValPoetic = getTemplateOvfFileListFromPoetic(); //poetic download
				if (returnValPoetic >= 0) {
					return true;
				} 
				
				// Names the group id in the message when one was loaded, so the user can tell a
				// group filter from a credential problem.
				if (pldsGroupId != null) {
					logger.error("No File Found under GroupID " + pldsGroupId);
					Object[] msgArguments = { pldsGroupId };
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"template.no.file.found.in.poetic.group",
							"No File Found in Jaltatia Downloads (PLDS) for this GroupID {0}", msgArguments, null);
				} else {
					logger.error("No File Found on " + templateLocationURL);
					Object[] msgArguments = { getTemplateLocationURL() };
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"template.no.file.found.in.poetic",
							"No File Found in Jaltatia Downloads (PLDS) for this credential", msgArguments, null);
				}
			} catch (DownloadException e) {
				// The instanceof tests run in order. If one of these types extends another, keep
				// the more specific type above its parent or its branch is never reached.
				String logString = "";
				if (e instanceof JaltatiaSsoURLException) {
					logString = "SSO URL Exception: " + e.getMessage();
					// "socket timeout" is tested before "ssl", so a message containing both is
					// reported as a proxy problem.
					if (e.getMessage().toLowerCase().contains("socket timeout")) {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_sso_url_proxy_error", "Error accessing SSO URL. Please verify that the proxy is set correctly.", null, e);
					} else if (e.getMessage().toLowerCase().contains("ssl")) {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_sso_url_ssl_error", "Error accessing SSO URL due to SSL problem", null, e);
					} else {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_sso_url_error", "Error accessing SSO URL", null, e);
					}
				} else if (e instanceof PLDSWSURLException) {
					logString = "URL Exception: " + e.getMessage();
					if (e.getMessage().toLowerCase().contains("socket timeout")) {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_ws_url_proxy_error", 
								"Error accessing PLDS Web Service URL. Please verify that the proxy is set correctly.", null, e);
					} else if (e.getMessage().toLowerCase().contains("ssl")) {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_ws_url_ssl_error", "Error accessing PLDS Web Service URL due to SSL problem", null, e);
					} else {
						MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
								"plds_ws_url_error", "Error accessing PLDS Web Service URL", null, e);
					}
				} else if (e instanceof URLException) {
					logString = "URL Exception: " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"url_error", "Error accessing URL", null, e);
				} else if (e instanceof JaltatiaSsoException) {
					logString = "SSO Exception: " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"plds_sso_error", "Error establishing SSO session. Please check the log for additional information.", null, e);
				} else if (e instanceof JaltatiaSsoUnauthorizedException) {
					logString = "JaltatiaSsoUnauthorizedException: " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"plds_invalid_sso_credentials", "The provided SSO credentials are not valid", null, e);
				} else if (e instanceof PLDSWSUnauthorizedException) {
					logString = "PLDSWSUnauthorizedException " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"plds_not_auth_ws", "The provided SSO credentials are not authorized to access PLDS", null, e);
				} else if (e instanceof PLDSWSException) {
					logString = "PLDSWSException: " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"plds_ws_error", "PLDS Web Services error. Please check the log for additional information." +
									"edentials are not authorized to access PLDS Web Services", null, e);
				} else if (e instanceof OtherDownloadAgentException) {
					logString = "OtherDownloadAgentException: " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"da_error", "Error retrieving the requested information.", null, e);
				} else {
					logString = e.getClass().getName() + " - " + e.getMessage();
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
							"da_error", "Error retrieving the requested information.", null, e);
				}
				logger.error(logString);
			} catch(Exception e){
				logger.error(e);
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages,
						"da_error", "Error retrieving the requested information.", null, e);
			}
			
			// Every Poetic path that did not return true above, including both catches, ends here.
			return false;
		}else {
			logger.error("Template Install Source NOT Selected !");
			Object[] msgArguments = { };
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, this.facesMessages,
					"template.invalid.media",
					"Select Template Install Source", msgArguments, null);
			return false;
		}
	}
	
	private int getTemplateOvfFileListFromPoetic() throws DownloadWrapperException,
			DownloadableException, JaltatiaSsoException,
			JaltatiaSsoUnauthorizedException, PLDSWSException,
			PLDSWSUnauthorizedException, URLException,
			OtherDownloadAgentException {

		// The SSO URL is set before proxy and PLDS details are copied from configuration onto the
		// same agent.
		DownloadAgent agent = DownloadAgentFactory.getDownloadAgent(DownloadAgentFactory.Type.PLDS);
		
		agent.setSsoUrl(pldsConfig.getSsoUrl());
		
		DownloadWrapper.setProxyFromConfig(agent);
		DownloadWrapper.setPLDSInfoFromConfig(agent);
		
		DownloadableDirectory filter = new DownloadableDirectory(".");
		
		// The group id is reread from its file on every search, so a changed file takes effect on
		// the next search. A null or blank id means no group filter is set.
		pldsGroupId = PLDSGroupIdFileUtil.loadPldsGroupId();
		
		logger.info("The groupId (loaded from the configuration file) is "+pldsGroupId);

		if (pldsGroupId != null && !pldsGroupId.trim().equals(""))
			filter.setFilterGroupId(pldsGroupId);
		
		filter.setFilterFileName("*" + TemplateConfig.TEMPLATE_EXT);

		logger.info("Preparing to obtain file list with filter: " + filter.detailString());

		List<Downloadable> fileList = agent.getFileList(filter);

		logger.info("Found: " + fileList.size() + " files. " +
				"Filtering those with incomplete info ...");
		
		rootNode = DownloadWrapper.convertToTree(fileList);
		
		// An empty tree (root is a leaf) yields -1, otherwise 0. Callers treat any negative value
		// as "no templates found".
		if (rootNode.isLeaf()) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Reloads the template download location associated with the user selected media Option
	 */
	@Begin(join = true)
	public void reloadLocationForMedia(){
		// Poetic maps to the same default as HTTP. searchForTemplates overwrites it with the web
		// service URL anyway. An unrecognized media leaves the location unchanged.
		if(isMediaHTTP())
			templateLocationURL = TemplateConfig.TEMPLATE_LOCATION_URL;
		else if(isMediaVSPServer())
			templateLocationURL = TemplateConfig.TEMPLATE_SERVER_LOCATION;
		else if(isMediaCDDVD())
			templateLocationURL = TemplateConfig.TEMPLATE_CDROM_LOCATION;
		else if(isMediaUSB())
			templateLocationURL = TemplateConfig.TEMPLATE_USB_LOCATION;
		else if(isMediaPoetic())
			templateLocationURL = TemplateConfig.TEMPLATE_LOCATION_URL;
	}
	
	private int getTemplateOvfFileTree(DownloadAgentFactory.Type type) throws Exception {

		// Locations are read with empty user name and password.
		HttpCredentials credentials = new HttpCredentials("", "");
		
		try {
			rootNode = getTemplateOvfFileTree(templateLocationURL, credentials,
					type, "*" + TemplateConfig.TEMPLATE_EXT);
			// Same contract as the Poetic variant: -1 for an empty tree, 0 otherwise.
			if (rootNode.isLeaf()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			// Rethrown unchanged so searchForTemplates can still tell an UnknownHostException from
			// other failures.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Deletes the template from the system along with its bridges,
	 * dedicated NICs and statistics collection.
	 * 
	 */
	@Begin(join = true)
	public boolean deleteTemplate() {
		
		boolean isSuccess = true;
		logger.info("Template deletion started");
		try {
			TemplateInstallWorkflowLocator loc = new TemplateInstallWorkflowLocator();
			TemplateInstallWorkflow workflow = loc.getWorkflow();
						
			// Deletion is refused while an install workflow is running, when no OVF environment
			// properties exist, or while the HA command executor is running.
			if (workflow.isWorkflowInProgress()
					|| TemplateBean.getOvfEnvProps() == null
					|| getHaCommandExecutor().isRunning()) {
				logger.error("The template can not be deleted.");
				isSuccess = false;
			} else {
				TemplateBean templateBean = AppRuntime.getInstance().getCurrentTemplate().getParsedTemplate();
				if (templateBean != null) {
					//Remove bridges associated with the VMs
					logger.fine("Removing Bridges...");
					
					NetworkUtilities netutils = NetworkUtilitiesFactory
							.getDefaultNetworkUtilities();
					// A failed bridge removal marks the result as failed but does not stop the
					// rest of the deletion.
					if(!netutils.removeAllTemplateBridges()) {
						isSuccess = false;
						logger.error("An error occurred while removing the template bridges."
							+ "Manual removal may be required.");
					}
					
					//Remove template from the system
					logger.fine("Removing the template...");
					// Spec files, the PLDS group id .conf files and the install directory are
					// removed only after removeTemplate succeeds. Deleting the group id files
					// means the next Poetic search runs without a group filter.
					if (getTemplateEnvInteractor().
							removeTemplate(TemplateConfig.TEMPLATE_ENV_BASENAME) == true) {
						/* Remove OVF specification file from the system. */
						FileUtil.deleteFilesInDirectory(
								TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN,
								TemplateConfig.TEMPLATE_EXT);
						
						FileUtil.deleteFilesInDirectory(
								PLDSGroupIdFileUtil.PLDS_GROUP_ID_FILE_DIR,
								".conf");
						
						// The per-template install directory is named by the template's VSC id
						// under the installed spec location.
						String installedToDir = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN +
								File.separator +
								templateBean.getVscId();
						String exeUninstallDnicCmd =
								"sudo rm -rf " + installedToDir;
						CommandExecutorOutput output =
								getDomUCommandExecutor().runCommand(exeUninstallDnicCmd);
						if (output.getExitValue() != 0) {
							logger.error("Error - executing the command: "
									+ exeUninstallDnicCmd);
							isSuccess = false;
						}
						
						// The current template is cleared and listeners notified before the
						// statistics and NIC cleanup that follows.
						AppRuntime.getInstance().setCurrentTemplate(null);
						AppRuntime.getInstance().onTemplateUpdate();
						
						TemplateBean.OVF_ENV_PROPS_MODIFIED = true;

						// Remove statistics collection for all deleted VMs
						logger
								.fine("Removing statistics collection for deleted VMs...");
						StatisticsCollector statisticsCollector = VspStatistics
								.getStatisticsCollector();
						if (statisticsCollector != null) {
							for (VMBean v : templateBean.getVmBeans()) {
								statisticsCollector.removeVm(v.getName());
							}
						}
						
						// Delete log of last template install/upgrade (if it exists)
						logger.info("Delete log of last template install/upgrade " +
								"(if it exists)");
						TemplateInstallWorkflowLocator loc1 =
								new TemplateInstallWorkflowLocator();
						TemplateInstallWorkflow lastWorkflow =
								loc1.getLastWorkflow();
						if (lastWorkflow != null) {
							lastWorkflow.deleteLastPersistedWorkflow();
						}
						
						/* Run gdc.pl with the default argument. */
						try {
							String tempPmtFileGenCmd =
									"/opt/collectd/scripts/gdc.pl default";
							CommandExecutorOutput tempPmtFileGenOut =
									getDomUCommandExecutor().runCommand(tempPmtFileGenCmd);
							// A gdc.pl failure is only logged and never changes isSuccess.
							// Exceptions from running it are ignored.
							if (tempPmtFileGenOut.getExitValue() != 0) {
								logger.error("Error - executing the command: " + 
										tempPmtFileGenCmd);
								logger.error("Exit value: " + tempPmtFileGenOut.getExitValue());
								logger.error("Output: " + tempPmtFileGenOut.getOutput());
								logger.error("Error" + tempPmtFileGenOut.getError());

							}
						} catch (Exception ex) {
							// There was a problem to run gdc.pl. Do nothing.
						}

						/* Remove Dedicated NICs */
						if (logger.isFineEnabled())
							logger.fine("Removing Dedicated NICs...");
												
						// Uses the templateBean read before the current template was cleared
						// above, so the dedicated NIC list is still available here.
						if (!DedicatedNicUtilities.removeTemplateDedicatedNICs(templateBean))  {
							isSuccess = false;
							logger.error("An error occurred while removing the template dedicated NICs."
									+ "Manual removal may be required.");
						}
						
						// Disable core dumps now that the template is removed
						DataManager.getInstance().getDomainDataset().disableCoredump();
					} else {
						isSuccess = false;
						logger.error("An error occurred while removing the template.");
					}
				} else {
					logger.error("There is no template installed.");
					isSuccess = false;
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred while trying to delete the template:"
					+ e.getMessage());
			isSuccess = false;
		}

		// The audit entry is written only for a fully successful deletion.
		if (isSuccess) {
			/* Add audit entry to log. */
			this.addAuditLog(
					"Template deleted successfully. .");

			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
					facesMessages, "template_delete_success",
					"Template deleted successfully", new Object[] {}, null);
		} else {
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
					facesMessages, "template_delete_failure",
					"Template deletion failed", new Object[] {}, null);
		}
		
		return isSuccess;
	}
	
	
	/**
	 * Returns the list of valid template Media options
	 * @return templateMedia 
	 */
	public List<SelectItem> getTemplateMedia(){
		return this.templateMedia; 
	}
	
	/**
	 * Returns the selected Template Media 
	 * @return selectedMedia 
	 */
	public String getSelectedMedia(){
		return this.selectedMedia;
	}
	
	/**
	 * Sets the user selected template media from UI as dictated by 'selectedMedia'
	 * @param selectedMedia 
	 */
	public void setSelectedMedia(String  selectedMedia){
		this.selectedMedia = selectedMedia;
	}
		
	/**
	 * @return true if TemplateConfig.POETIC, false otherwise
	 */
	public boolean isMediaPoetic(){
		// These tests are case-sensitive and fail with a NullPointerException if selectedMedia is
		// null. searchForTemplates dispatches with equalsIgnoreCase, so a value differing only in
		// case takes a dispatch branch but fails these tests.
		return this.selectedMedia.equals(TemplateConfig.POETIC);
	}
	
	/**
	 * @return true if TemplateConfig.HTTP, false otherwise
	 */
	public boolean isMediaHTTP(){
		return this.selectedMedia.equals(TemplateConfig.HTTP);
	}
	
	/**
	 * @return true if TemplateConfig.VSP_SERVER, false otherwise
	 */
	public boolean isMediaVSPServer(){
		return this.selectedMedia.equals(TemplateConfig.VSP_SERVER);
	}
	
	/**
	 * @return true if TemplateConfig.CD_DVD, false otherwise
	 */
	public boolean isMediaCDDVD(){
		return this.selectedMedia.equals(TemplateConfig.CD_DVD);
	}
	
	/**
	 * @return true if TemplateConfig.USB_DISK, false otherwise
	 */
	public boolean isMediaUSB(){
		return this.selectedMedia.equals(TemplateConfig.USB_DISK);
	}

	/**
	 * @return Returns the templateLocationURL.
	 */
	public String getTemplateLocationURL() {
		return this.templateLocationURL;
	}

	/**
	 * @param templateLocationURL
	 *            The templateLocationURL to set.
	 */
	public void setTemplateLocationURL(String templateLocationURL) {
		this.templateLocationURL = templateLocationURL;
	}
	
	/**
	 * @return true if the Proxy Details should be displayed,
	 * which is when media is HTTP or Poetic
	 */
	public boolean displayProxy(){
		return (isMediaHTTP() || isMediaPoetic());
	}
	
	/**
	 * On clicking the reset button exit the current conversation
	 * and load the action again in a new conversation
	 * @return a special string to load the action
	 */
	public String loadsearch() {
		/* Exit the current conversation. */
		Conversation currentConversation = Conversation.instance();
		// Moving to the root conversation first means leave() exits the whole chain, including
		// nested search conversations.
		currentConversation.root();
		if (currentConversation.isLongRunning()) {
			currentConversation.leave();
		}
		return "/sysmaint/vsptemplatesearch.action";
	}
	
	/**
	 * Returns the root node of the navigation tree of template files
	 */
	public TreeNode<Downloadable> getRootNode(){
		return rootNode;
	}
	
	/**
	 * Sets the root node of the navigation tree of template files
	 */
	public void setRootNode( TreeNode<Downloadable> rootNode){
		
		this.rootNode=rootNode;
	}
	
	/**
	 * Tells whether the tree is open; always true
	 */
	public Boolean isTreeOpened(){
		return true;
	}
	
	/**
	 * Returns the Header of the list of templates . 
	 * It would be available under the div with id="ovf-chooser" on the jsp page
	 * @return the Title of the list of templates
	 */
	public String getSelectTemplateTitle(){
		String location=null;
		// Device and PLDS media show their label in the title. HTTP and VSP server show the
		// location URL.
		if ( isMediaCDDVD() || isMediaUSB() || isMediaPoetic())
			location=MediaSelectorBuilder.getLable(selectedMedia,selectedMedia);
		else
			location=templateLocationURL;
		return MessageDisplayUtil.constructMessageFromResourceBundle(
						"template_choose_from",
						"Select Template From "+location,new Object[]{location});
	}
	
	/**
	 * Sets the template media options
	 * @param templateMedia
	 */
	public void setTemplateMedia(List<SelectItem>  templateMedia ){
		this.templateMedia = templateMedia;
	}
	
	/**
	 * @return true if the log of the last install is available
	 */
	public  boolean isShowLastInstallLogButton(){
		WorkflowHistory history = WorkflowHistoryFactory.createWorkflowHistory();		         
		return history.isLastAvailable();
	}
	
	/**
	 * Deletes the log of the last install
	 * @return always true
	 */
	public  boolean deleteLastInstallLog(){
		logger.info("deleteLastInstallLog called");
		WorkflowHistory history = WorkflowHistoryFactory.createWorkflowHistory();
		history.deleteLastPersistedWorkflow();
		return true;
	}
	
	/**
	 * Returns the Confirmation Message to be displayed before
	 * deleting the template.
	 * @return String 
	 */
	public String getDeleteTemplateMsgConfirmation(){
		String deleteTemplateMsg = "";
		// "\\n" puts a backslash followed by n into the text, not a newline character, so the
		// prompt carries literal \n sequences to whatever displays it.
		String templateInfo = TemplateBean.getTemplateInfo();
		deleteTemplateMsg = MessageDisplayUtil.constructMessageFromResourceBundle(
				"template_delete_msgprompt",
				new StringBuilder().append(
						"Are you sure you want to delete the template ")
						.append(templateInfo).append("?")
						.append("\\nThis will delete all Virtual Machines belonging to the solution and will be service affecting.")
						.append("\\nThis operation will take a few minutes to complete.").toString(),
				new Object[] { templateInfo });
		
		return deleteTemplateMsg;		
	}

}
