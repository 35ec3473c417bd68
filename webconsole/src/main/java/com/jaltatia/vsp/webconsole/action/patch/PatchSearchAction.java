/*
 * Backs the patch search page: the user picks a patch source (HTTP URL, server path, CD/DVD, USB
 * disk or the PLDS download service keyed as Poetic), and search() checks the location, prepares
 * the device when one is needed, then builds a tree of downloadable files in rootNode for the page
 * to show. selectedMedia and patchLocationURL are set from the page, and onSelectedMediaChanged
 * fills the location from mediaLocations. Each failure path of search adds an error to
 * facesMessages and returns false. cancel releases a mounted CD or USB device, and loadsearch
 * resets the conversation and rereads the configuration.
 */
package com.jaltatia.vsp.webconsole.action.patch;

import com.jaltatia.common.download.agent.DownloadAgent;
import com.jaltatia.common.download.agent.DownloadAgentFactory;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoURLException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoUnauthorizedException;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.PLDSWSException;
import com.jaltatia.common.download.agent.exception.PLDSWSURLException;
import com.jaltatia.common.download.agent.exception.PLDSWSUnauthorizedException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.VAFileSearchAction;
import com.jaltatia.vsp.webconsole.bean.PLDSConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapperException;
import com.jaltatia.vsp.webconsole.util.MediaSelectorBuilder;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PLDSGroupIdFileUtil;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.validators.FileExtValidator;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.validator.Validator;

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

/**
 * The backing bean's handler for actions and value providing for the patch search page.
 */
@Scope(ScopeType.CONVERSATION)
// Bind to a Seam conversation scoped variable so the values in this bean will be retained for the duration of our
// conversation
@Name("patchSearch")
public class PatchSearchAction extends VAFileSearchAction
    implements MessageConstants, Serializable
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger(PatchSearchAction.class);
    
    /**
     * Injected from the context and created if absent, then outjected to session scope so it
     * outlives the conversation. The Poetic branch of search replaces it with
     * PLDSConfigurationBean.getComponent(), and getPatchFileListFromPoetic reads the SSO URL from
     * it.
     */
    @In(required = true, create = true, value = "pldsConfig")
    @Out(required = true, scope = ScopeType.SESSION, value = "pldsConfig")
    public PLDSConfigurationBean pldsConfig;

    /**
     * Set by getPatchFileListFromPoetic from the group id file on each PLDS search; search uses it
     * only to choose between the group-specific and the credential-specific "no file found"
     * message.
     */
    private String pldsGroupId;


    /**
     * Every error path in search writes its message here through MessageDisplayUtil.
     */
    @In
    FacesMessages facesMessages;

    /**
     * Outjected so the page can read the media choices as a context variable; required=false lets
     * it be null.
     */
    @Out(required = false)
    private List<SelectItem> mediaList = null;

    /**
     * Poetic is the default, so a fresh bean's search goes straight to the PLDS branch without
     * onSelectedMediaChanged being called.
     */
    private String selectedMedia = VspPatchConsts.POETIC;
    private String downloaderClass = "com.jaltatia.vsp.webconsole.util.VspUrlDownloader";
    /**
     * Starts at the HTTP location even though the default media is Poetic; the Poetic branch of
     * search overwrites it with the web-service URL.
     */
    protected String patchLocationURL = VspPatchConsts.HTTP_LOCATION;
    /**
     * Maps each media key to its default location for onSelectedMediaChanged. A Hashtable accepts
     * no null keys or values, so every entry put here must be non-null.
     */
    private Map<String, String> mediaLocations = new Hashtable<String, String>();

    /**
     * Static, so one validator is shared by every instance and setValidator replaces it for all of
     * them.
     */
    private static Validator validator = new FileExtValidator();

    /**
     * Result of the last successful listing; a root that is a leaf means nothing was found, which
     * both listing helpers report as -1.
     */
    protected TreeNode<Downloadable> rootNode;
    /**
     * When set through the second constructor, getConversationInstance returns it instead of the
     * current Seam conversation.
     */
    private Conversation mockConversation;

    // ---- configuration
    @In(required = false)
    @Out(required = false, scope = ScopeType.CONVERSATION)
    private VspConfigurationBean vspConfigSearchForPatch;
    /**
     * Comma-separated glob list used as the extension filter for file-tree listings and as the
     * PLDS file name filter; convertToExtListWithoutPrefixDot derives the bare-extension form.
     */
    private String fileExtsSupported = "*.tar.gz,*.tar.bz,*.gz,*.bz,*.zip,*.tar,*.jar,*.rpm,*.exe,*.bin,*.patch,*.sh,*.bat,*.cmd,*.py,*.txt";

    public PatchSearchAction()
    {
        super();

        // Create the standard set of patch sources
        mediaLocations.put(VspPatchConsts.HTTP, VspPatchConsts.HTTP_LOCATION);
        mediaLocations.put(VspPatchConsts.VSP_CD_DVD, VspPatchConsts.VSP_CD_DVD_LOCATION);
        mediaLocations.put(VspPatchConsts.VSP_USB_DISK, VspPatchConsts.VSP_USB_DISK_LOCATION);
        mediaLocations.put(VspPatchConsts.VSP_SERVER, VspPatchConsts.VSP_SERVER_LOCATION);

        // Field initializers have already set mediaList to null here, so each new bean builds its
        // own list from MediaSelectorBuilder.
        if (mediaList == null) {
            mediaList = MediaSelectorBuilder.create(true);
        }

    }

    /**
     * Calls this() first so the media map and list are set up before the injected conversation is
     * stored for loadsearch to use.
     */
    public PatchSearchAction(Conversation mockConversation) {
        this();
        this.mockConversation = mockConversation;
    }

    /**
     * As a Seam factory it runs when the page needs vspConfigSearchForPatch and it has no value;
     * join=true joins an existing long-running conversation or begins one. The file is read only
     * while the bean is null, so repeated calls keep the loaded bean, and loadsearch clears it
     * first to force a reread.
     */
    @Begin(join = true)
    @Factory("vspConfigSearchForPatch")
    public void loadConfig() {
        if (null == vspConfigSearchForPatch) {
            logger.info("Reload the configuration from the file.");
            vspConfigSearchForPatch = new VspConfigurationBean();
            vspConfigSearchForPatch.loadFromFile();
        }
    }

    /**
     * Returns true when the chosen source yields a non-empty file tree in rootNode; every other
     * outcome adds one error message and returns false.
     */
    @Begin(join = true)
    public boolean search() {
        if (logger.isFineEnabled()) {
            logger.fine("SelectedMedia=" + getSelectedMedia());
        }
        //Check description selected media
        if (!isMediaHTTP() && !isMediaVSPServer() && !isMediaPoetic()) {
            onSelectedMediaChanged();
        } 
        //Check description target location. For Poetic there's no URL to validate
        if (!isMediaPoetic() && getPatchLocationURL() != null && getPatchLocationURL().trim().length() <= 0) {
            logger.info("Entered patch location location is null");
            Object[] msgArguments = { getPatchLocationURL() };
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "file.url.null", "The file location cannot be empty",
                    msgArguments, null);
            return false;
        }
        
        
        // HTTP and server share one path that differs only in the download agent type and the
        // prefix check.
        if (VspPatchConsts.HTTP.equalsIgnoreCase(getSelectedMedia())
            || VspPatchConsts.VSP_SERVER.equalsIgnoreCase(getSelectedMedia())) {

            if (logger.isFineEnabled()) {
                logger.fine("-http/https/vsp-server media-");
                logger.fine("patchLocationURL = " + getPatchLocationURL());
            }

            //Check location selected
            boolean urlError = false;
            // LocalFile stays the agent type for the server media; only HTTP switches it.
            DownloadAgentFactory.Type type = DownloadAgentFactory.Type.LocalFile;
            if (VspPatchConsts.HTTP.equalsIgnoreCase(getSelectedMedia())) {
                type = DownloadAgentFactory.Type.HTTP;
                if (!getPatchLocationURL().startsWith("http:")
                        && !getPatchLocationURL().startsWith("https:")) {
                    urlError = true;
                }
            } else if (VspPatchConsts.VSP_SERVER.equalsIgnoreCase(getSelectedMedia())
                    && !getPatchLocationURL().startsWith(VspPatchConsts.VSP_SERVER_LOCATION)) {
                urlError = true;
            }

            if (urlError) {
                logger.info("URL specified for patch location was invalid ");
                Object[] msgArguments = { getPatchLocationURL() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "patch_invalid_url", "Invalid URL location: {0}",
                        msgArguments, null);

                return false;
            }

            try {
                // The helper returns 0 when the tree has children and -1 when it is empty, so any
                // non-negative value is success.
                int returnValHTTP = getTemplateOvfFileTree(type);
                if (returnValHTTP >= 0) {
                    return true;
                }

                logger.info("No File Found on " + getPatchLocationURL());
                Object[] msgArguments = { getPatchLocationURL() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "patch_no_file_found_on_url",
                        "No File Found on this location", msgArguments, null);
                return false;
            } catch (UnknownHostException uhe) {
                logger.error("The proxy couldn't be reached.");
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "vmm_configure_Proxy_not_reached",
                        "The proxy cannot be reached.", null, uhe);
                return false;
            } catch (Exception ioe) {
                logger.info("URL specified for patch location was invalid " + getPatchLocationURL() + ioe.getMessage());
                Object[] msgArguments = { getPatchLocationURL() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "patch_invalid_url", "Invalid URL location: {0}",
                        msgArguments, ioe);

                return false;
            }

        } else if (VspPatchConsts.VSP_CD_DVD.equalsIgnoreCase(getSelectedMedia())) {
            // Need to mount the CD first
            Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
                    .createDom0CommandExecutor();
            // The device is first unmounted and detached so the attach below starts from a known
            // state, then there is a one-second pause; an interrupt only shortens the pause
            // because the empty catch swallows it.
            DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory
                    .createDomUCommandExecutor();

            // Try to unmount / detach the cd
            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            // Mount the CD
            boolean cdromMounted = VspSystemUtilities.attachAndMountCD(dom0CommandExecutor,
                    domUCommandExecutor, 3, 2000);
            // If the disc could not be attached and mounted, no listing is tried.
            if (!cdromMounted) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "cddvd.device.communication.error",
                        "Unable to communicate with cd/dvd device", null, null);
                return false;
            }

            try {
                // Lists the mounted disc with the DVD agent type, using the location
                // onSelectedMediaChanged set for this media.
                int returnValCDDVD = getTemplateOvfFileTree(DownloadAgentFactory.Type.DVD);
                if (returnValCDDVD >= 0) {
                    return true;
                }

                logger.info("No File Found on CD/DVD");
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "patch_no_file_found_on_cd_dvd",
                        "No File Found on CD/DVD", null, null);
                return false;
            } catch (Exception ioe) {
                // Only the exception text is logged; the user sees the generic device message with
                // no exception attached.
                logger
                        .info("Unable to communicate with cd/dvd device: "
                                + ioe.getMessage());
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "cddvd.device.communication.error",
                        "Unable to communicate with cd/dvd device", null, null);
                return false;
            }
            
        } else if (VspPatchConsts.VSP_USB_DISK.equalsIgnoreCase(getSelectedMedia())) {
        	
            // Need to mount the USB first
            Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
                    .createDom0CommandExecutor();
            // Follows the CD/DVD sequence, but attachAndMountUSB is called with a single numeric
            // argument instead of two.
            DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory
                    .createDomUCommandExecutor();

            // Try to unmount / detach the USB
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            
            
            // Mount the USB
			boolean usbMounted = VspSystemUtilities.attachAndMountUSB(dom0CommandExecutor,
					domUCommandExecutor, 1000);
			
			//If there's trouble with USB Device, set this variable for generic message
			boolean errorDevice = false;
            // errorDevice merges the mount failure and the listing exception into one user
            // message, while an empty listing returns its own message before reaching that check.
            if (usbMounted) {
				int returnValUSB;
				try {
					returnValUSB = getTemplateOvfFileTree(DownloadAgentFactory.Type.USB);
					if(returnValUSB >= 0) {
	                	return true;
					}
					logger.info("No File Found on USB Device");
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
							facesMessages, "patch_no_file_found_on_usb",
							"No File Found on USB Device.", null, null);
					return false;
					
	
				} catch (Exception ioe) {
					logger.error("Error occured while trying to connect to USB Device: "
							+ ioe.getMessage());
					errorDevice = true;
				}
			} else {
				logger.info("Unable to mount the USB Device");
				errorDevice = true;
			}
			
			// Reached only when the mount failed or the listing threw.
			if(errorDevice){
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
						facesMessages, "usb.device.communication.error",
						"Unable to communicate with usb device", null, null);
				return false;
			}
			
		} else if (VspPatchConsts.POETIC.equalsIgnoreCase(getSelectedMedia())) {
			// Special logic to support poetic download
			PLDSConfigurationBean pBean = PLDSConfigurationBean.getComponent();
			// Storing the component in pldsConfig lets outjection write it back to the session;
			// the web-service URL becomes the location shown in messages.
			pldsConfig = pBean;
			this.patchLocationURL = pBean.getWsUrl();
			if (logger.isFineEnabled()) {
				logger.fine("-poetic download-");
				logger.fine("Poetic URL: " + pBean.getWsUrl());
			}
			try{
				// Also sets pldsGroupId and rootNode as side effects.
				int returnValPoetic = getPatchFileListFromPoetic();
				if (returnValPoetic >= 0) {
					return true;
				}

				// A group id read from the file, even a blank one, selects the group message; a
				// null id selects the credential message.
				if (pldsGroupId != null) {
					logger.error("No File Found under GroupID " + pldsGroupId);
					Object[] msgArguments = { pldsGroupId };
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
							facesMessages, "template.no.file.found.in.poetic.group",
					"No File Found in Jaltatia Downloads (PLDS) for this GroupID {0}", msgArguments, null);
				} else {
					logger.error("No File Found on " + this.patchLocationURL);
					Object[] msgArguments = { this.patchLocationURL };
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
							facesMessages, "template.no.file.found.in.poetic",
							"No File Found in Jaltatia Downloads (PLDS) for this credential", msgArguments, null);
				}
				return false;
			} catch (DownloadException e) {
                //PLDS Agent Errors
                String logString = "";
                if(e instanceof JaltatiaSsoURLException){
                    logString = "SSO URL Exception: " + e.getMessage();
                    if (e.getMessage().toLowerCase().contains("socket timeout")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_sso_url_proxy_error",
                                "Error accessing SSO URL. Please verify that the proxy is set correctly.",
                                null, e);
                    } else if (e.getMessage().toLowerCase().contains("ssl")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_sso_url_ssl_error",
                                "Error accessing SSO URL due to SSL problem", null, e);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_sso_url_error", "Error accessing SSO URL",
                                null, e);
                    }
                } else if(e instanceof PLDSWSURLException){
                    logString = "URL Exception: " + e.getMessage();
                    if (e.getMessage().toLowerCase().contains("socket timeout")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_ws_url_proxy_error",
                                "Error accessing PLDS Web Service URL. Please verify that the proxy is set correctly.",
                                null, e);
                    } else if (e.getMessage().toLowerCase().contains("ssl")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_ws_url_ssl_error",
                                "Error accessing PLDS Web Service URL due to SSL problem",
                                null, e);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                                facesMessages, "plds_ws_url_error",
                                "Error accessing PLDS Web Service URL", null, e);
                    }
                } else if(e instanceof URLException){
                    logString = "URL Exception: " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "url_error", "Error accessing URL",
                            null, e);
                } else if(e instanceof JaltatiaSsoException){
                    logString = "SSO Exception: " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "plds_sso_error",
                            "Error establishing sso session. Please check the log for additional information.",
                            null, e);
                } else if(e instanceof JaltatiaSsoUnauthorizedException){
                    logString = "JaltatiaSsoUnauthorizedException: " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "plds_invalid_sso_credentials",
                            "The provided SSO credentials are not valid",
                            null, e);
                } else if(e instanceof PLDSWSUnauthorizedException){
                    logString = "PLDSWSUnauthorizedException " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "plds_not_auth_ws",
                            "The provided SSO credentials are not authorized to access PLDS",
                            null, e);
                } else if(e instanceof PLDSWSException){
                    logString = "PLDSWSException: " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "plds_ws_error",
                            "PLDS Web Services error. Please check the log for additional information.edentials are not authorized to access PLDS Web Services",
                            null, e);
                } else if(e instanceof OtherDownloadAgentException){
                    logString = "OtherDownloadAgentException: " + e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "da_error",
                            "Error retrieving the requested information.", null, e);
                } else {
                    // Any DownloadException subtype not listed above gets the generic message,
                    // with its class name recorded in the log.
                    logString = e.getClass().getName() + " - " +  e.getMessage();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "da_error",
                            "Error retrieving the requested information.", null, e);
                }
                logger.error(logString);
                return false;
                
			} catch (Exception e) {
				// Covers the remaining failures, such as a DownloadWrapperException from the
				// proxy, PLDS info or tree conversion steps.
				logger.error(e);
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
						facesMessages, "da_error",
						"Error retrieving the requested information.", null, e);
				return false;
			}
		} else {
		    // Reached when selectedMedia matches none of the five known keys, even ignoring case.
		    logger.info("Patch Install Source NOT Selected !");
			Object[] msgArguments = {};
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
					facesMessages, "patch_invalid_media", "Select Patch Install Source",
					msgArguments, null);
			return false;
		}
        return true;
    }

	@Begin(join=true)
    public void onSelectedMediaChanged() {
        // Keys without an entry in mediaLocations, such as Poetic, get a null location; for
        // example, choosing Poetic here stores null until search fills in the web-service URL.
        setPatchLocationURL(getMediaLocations().get(getSelectedMedia()));
    }

    /**
     * Lists the current location with empty credentials through the inherited overload, filtered
     * by fileExtsSupported, and keeps the tree in rootNode. The stack trace is printed and the
     * exception rethrown, so search's catch blocks still pick the user message.
     */
    protected int getTemplateOvfFileTree(DownloadAgentFactory.Type type) throws Exception {
        HttpCredentials credentials = new HttpCredentials("", "");


        try {
        	
            rootNode = getTemplateOvfFileTree(getPatchLocationURL(), credentials,
                    type, fileExtsSupported);
            return rootNode.isLeaf() ? -1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Strips a leading "*." or "." from each comma-separated entry. For example
     * "*.tar.gz,.zip,rpm" becomes "tar.gz,zip,rpm". Null or blank input returns null. Entries are
     * trimmed, so " *.zip" becomes "zip", and a leading empty entry is dropped (",zip" becomes
     * "zip").
     */
    private String convertToExtListWithoutPrefixDot(String strWithPrefixDot) {
        if (strWithPrefixDot == null || strWithPrefixDot.trim().length() == 0)
            return null;
        String[] exts = strWithPrefixDot.split(",");
        String output = "";
        for (String str : exts) {
            str = str.trim();
            if (str.startsWith("*."))
                str = str.substring("*.".length());
            if (str.startsWith("."))
                str = str.substring(".".length());
            // The first entry always becomes output, even when it is empty. Later empty entries
            // keep their comma: "zip,*." gives "zip,", whereas "zip," gives "zip" because
            // String.split drops trailing empty strings.
            if (output.equals(""))
                output = str;
            else
                output += "," + str;
        }
        return output;
    }

    // ---------------------------------------------- //
    // Getters and Setters
    public String getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(String selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    /**
     * These checks use exact, case-sensitive equality, while search picks its branch with
     * equalsIgnoreCase; selectedMedia must be non-null for any of them.
     */
    public boolean isMediaHTTP() {
        return this.selectedMedia.equals(VspPatchConsts.HTTP);
    }

    public boolean isMediaPoetic() {
        return this.selectedMedia.equals(VspPatchConsts.POETIC);
    }

    public boolean isMediaVSPServer() {
        return this.selectedMedia.equals(VspPatchConsts.VSP_SERVER);
    }

    public boolean isMediaCDDVD() {
        return this.selectedMedia.equals(VspPatchConsts.VSP_CD_DVD);
    }

    public boolean isMediaUSB() {
        return this.selectedMedia.equals(VspPatchConsts.VSP_USB_DISK);
    }

    public boolean isMediaLocal() {
        return this.selectedMedia.equals(VspPatchConsts.LOCAL_FILESYSTEM);
    }
    
    /**
     * True for the two remote sources, HTTP and Poetic, the ones whose listing goes over the
     * network.
     */
    public boolean displayProxy() {
        return isMediaHTTP() || isMediaPoetic();
    }

    public String getPatchLocationURL() {
        return patchLocationURL;
    }

    public void setPatchLocationURL(String patchLocationURL) {
        if (patchLocationURL != null) {
            patchLocationURL = patchLocationURL.trim();
        }
        this.patchLocationURL = patchLocationURL;
    }

    public String getDownloaderClass() {
        return downloaderClass;
    }

    public void setDownloaderClass(String downloaderClass) {
        this.downloaderClass = downloaderClass;
    }

    public Map<String, String> getMediaLocations() {
        return mediaLocations;
    }

    public void setMediaLocations(Map<String, String> mediaLocations) {
        this.mediaLocations = mediaLocations;
    }

    public String getFileExtsSupported() {
        return fileExtsSupported;
    }

    public void setFileExtsSupported(String fileExtsSupported) {
        this.fileExtsSupported = fileExtsSupported;
    }

    public Validator getValidator() {
        return validator;
    }

    /**
     * Assigns the static field, so the new validator applies to every instance, not just this one.
     */
    public void setValidator(Validator validator) {
        PatchSearchAction.validator = validator;
    }

    public String convertedToFileExtsWithoutPrefixDot() {
        // With the default list this yields
        // "tar.gz,tar.bz,gz,bz,zip,tar,jar,rpm,exe,bin,patch,sh,bat,cmd,py,txt".
        return convertToExtListWithoutPrefixDot(fileExtsSupported);
    }

    /**
     * @return the mediaList
     */
    public List<SelectItem> getMediaList() {
        return mediaList;
    }

    /**
     * @param mediaList
     *            the mediaList to set
     */
    public void setMediaList(List<SelectItem> mediaList) {
        this.mediaList = mediaList;
    }

    public TreeNode<Downloadable> getRootNode()
    {
        return rootNode;
    }

    public void setRootNode(TreeNode<Downloadable> rootNode)
    {
        this.rootNode = rootNode;
    }

    public Boolean isTreeOpened()
    {
        // Constant, so the tree is always shown expanded.
        return true;
    }

    public String cancel()
    {
        // Need to unmount cd if patch select cancel
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
                .createDom0CommandExecutor();

        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory
                .createDomUCommandExecutor();

        // Compares against TemplateConfig constants with exact equality; a device is released only
        // for CD/DVD or USB, and the page path is returned either way.
        if (TemplateConfig.CD_DVD.equals(getSelectedMedia())) {

            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);
        } else if (TemplateConfig.USB_DISK.equals(getSelectedMedia())) {
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000);
        }

        return "/sysmaint/patch/patchsearch.xhtml";
    }

    // ---------------------------------------------- //

    public String getSelectPatchTitle()
    {
        String location = null;

        // For device media the title shows a label from MediaSelectorBuilder, with the media key
        // passed as both arguments; otherwise it shows the location URL.
        if (isMediaCDDVD() || isMediaUSB()) {
            location = MediaSelectorBuilder.getLable(this.selectedMedia, this.selectedMedia);
        } else {
            location = this.patchLocationURL;
        }

        // Uses the patch_choose_from resource with the location as its argument, falling back to
        // the given English text.
        return MessageDisplayUtil.constructMessageFromResourceBundle(
            "patch_choose_from", "Select Patch From " + location, new Object[]
            { location });
    }

    private Conversation getConversationInstance()
    {
        // Lets a conversation given to the second constructor stand in for
        // Conversation.instance().
        if (mockConversation != null) {
            return mockConversation;
        }
        return Conversation.instance();
    }

    public String loadsearch()
    {
        Conversation currentConversation = getConversationInstance();
        // Switches to the root conversation and, if it is long-running, leaves it so the next
        // @Begin(join=true) call begins a new conversation.
        currentConversation.root();
        if (currentConversation.isLongRunning()) {
            currentConversation.leave();
        }

        // Clearing the bean first makes loadConfig reread the configuration file instead of
        // keeping the loaded copy.
        vspConfigSearchForPatch = null;
        loadConfig();

        return "/sysmaint/patch/patchsearch.action";
    }

    /**
     * Gets the patch file list from the PLDS server and stores it as the tree root.
     * Returns 0 if files were found, -1 indicates no results
     */
    private int getPatchFileListFromPoetic()
    throws DownloadException, DownloadWrapperException {
        // Setup data source type
        DownloadAgent agent = DownloadAgentFactory
                .getDownloadAgent(DownloadAgentFactory.Type.PLDS);
        
        // Use ssoUrl from config
        agent.setSsoUrl(pldsConfig.getSsoUrl());
        // The agent gets its SSO URL first and then the proxy and PLDS settings from
        // configuration, before any request is made.
        DownloadWrapper.setProxyFromConfig(agent);
        DownloadWrapper.setPLDSInfoFromConfig(agent);
        
        // create the filter
        DownloadableDirectory filter = new DownloadableDirectory(".");

            // The group id is reread from its file on every search and kept in the field for
            // search's message choice; it becomes a filter only when non-blank.
            pldsGroupId = PLDSGroupIdFileUtil.loadPldsGroupId();
            logger.info("The groupId (loaded from the configuration file) is " + pldsGroupId);
            if(null !=pldsGroupId && !pldsGroupId.trim().equals("")) {
            	filter.setFilterGroupId(pldsGroupId);
            }
            
            
            // The glob list goes to the filter with its "*." prefixes as is.
            filter.setFilterFileName(getFileExtsSupported());

        logger.info("Preparing to obtain file list with filter: " + filter.detailString());

        List<Downloadable> fileList = agent.getFileList(filter);
        logger.info("Found: " + fileList.size() + " files. Filtering those with incomplete info ...");
        // filter out the files with insufficient information
        rootNode = DownloadWrapper.convertToTree(fileList);

        return rootNode.isLeaf() ? -1 : 0;
    }
}
