/*
 * Runs the platform upgrade pages as a conversation-scoped Seam component. The user picks a media,
 * the code searches it for upgrade descriptors and fills a tree, and the user then downloads a
 * chosen descriptor or uploads one with its manifest and image. Both paths handle the manifest
 * before the descriptor, because descriptor and image checks read parsedManifestData. The parsed
 * descriptor drives a table of current and new domain versions and, in upgrade(), the choice of a
 * CDOM, DOM0 or combined workflow. State lives in fields across the requests of one conversation,
 * and the shared workflow status and the HA status gate each stage.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.download.agent.DownloadAgentFactory;
import com.jaltatia.common.download.agent.PLDSDownloadAgent;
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
import com.jaltatia.vsp.common.VspSupportedMediaTypes;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowBean;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowFacade;
import com.jaltatia.vsp.common.vspworkflow.facade.impl.WorkflowFacadeImpl;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFactory;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.webconsole.bean.PLDSConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.PlatformUpgradeDomainBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadedInfo;
import com.jaltatia.vsp.webconsole.platformupgrade.workflow.PlatformUpgradeWorkflow;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ProductInfo;
import com.jaltatia.vsp.webconsole.template.ConfigurationBean;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadHelper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ManifestData;
import com.jaltatia.vsp.webconsole.util.ManifestParser;
import com.jaltatia.vsp.webconsole.util.MediaSelectorBuilder;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PLDSGroupIdFileUtil;
import com.jaltatia.vsp.webconsole.util.ParserHelper;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;
import com.jaltatia.vsp.webconsole.util.VspManifestParser;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.uihelper.FileValidationUtils;
import com.jaltatia.vsp.webconsole.util.validators.PropertyBeanValidator;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.TreeNode;
import org.richfaces.model.UploadItem;

@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.CONVERSATION)
@Name("platformUpgrade")
public class PlatformUpgradeAction extends VAFileSearchAction implements MessageConstants, Serializable {

    private static final long serialVersionUID = -5451353435012234374L;

    private static Logger logger = LoggerHelper.getLogger(PlatformUpgradeAction.class);

    /**
     * Outjected so the media selector on the page can read the choices. The constructor fills it
     * from MediaSelectorBuilder and takes its first entry as the starting selection.
     */
    @Out(required = false)
    private List<SelectItem> platformUpgradeMedia = null;

    /**
     * Media key chosen by the user. Every isSelectedMedia* test compares against it. It decides
     * which search handler runs and which fixed location reloadLocationForMedia writes into
     * platformUpgradeURL.
     */
    private String selectedMedia;

    /**
     * Location searched for descriptors. For CD/DVD and USB it is reset to a fixed location before
     * each search. For poetic it is replaced by the PLDS web service URL. For http and vspserver
     * it is the trimmed user entry, which must pass a prefix check.
     */
    protected String platformUpgradeURL = "";

    /**
     * Raw bytes and client-supplied names of the descriptor and manifest chosen for upload. The
     * names are cut down to bare file names before validation, and the bytes are written unchanged
     * under the download base directory.
     */
    private byte[] upgradeDescriptorFile;
    private String upgradeDescriptorName;
    private byte[] manifestFile;
    private String manifestName;

    /**
     * Last item received by richUploadListener. uploadImage validates it and always deletes its
     * temp file, so saveUploadedImage must copy it before that happens.
     */
    private UploadItem uploadedImageFileItem;
    /**
     * imageName is the full path of the copied image. imageFileSize is that copy's length; it is
     * set to 1 after a failed validation and to 0 by clearUploadedImage.
     */
    private String imageName;
    private long imageFileSize;


    /**
     * Tree of descriptors found by the last search, rebuilt by each search handler. A root that is
     * a leaf means nothing matched, and the handlers turn that into -1.
     */
    protected TreeNode<Downloadable> rootNode;

    /**
     * Canonical paths of the saved uploaded descriptor and manifest. The descriptor path later
     * yields the template name when the workflow runs from a local template.
     */
    private String uploadedUpgradeDescriptorFile;
    private String uploadedManifestFile;

    /**
     * Full source path of the descriptor chosen in the tree, shared through the Seam context under
     * the same name. Each search clears it. The manifest path and the Services VM paths are
     * derived from it by replacing parts of the string.
     */
    @In(value = "selectedUpgradeDescriptor", required = false)
    @Out(value = "selectedUpgradeDescriptor", required = false)
    private String selectedUpgradeDescriptor;

    /**
     * Every error below goes into this queue. It is injected on each call and outjected again, so
     * a replaced instance stays visible to the page.
     */
    @In
    @Out(required = false, value = "facesMessages")
    FacesMessages facesMessages;

    /**
     * Local paths of the downloaded descriptor and manifest. Either is null when its download
     * reported any error. The descriptor path goes to the workflow and also supplies the template
     * name that becomes the Services VM download folder.
     */
    String downloadedUpgradeDescriptorFilenameWithFullPath;
    String downloadedManifestFilenameWithFullPath;

    /**
     * Injected as puWorkflow and created by Seam if absent. upgrade() locks on this object so only
     * one upgrade starts at a time, then initializes and starts it.
     */
    @In(required = false, create = true, value = "puWorkflow")
    public PlatformUpgradeWorkflow platformUpgradeWorkflow;

    /**
     * Shared status of all workflows, taken from AllWorkflowsStatus.getInstance(). Each entry
     * point that writes files or starts work refuses while any workflow is in progress. upgrade()
     * resets the platform upgrade entry to NotStarted when starting fails.
     */
    public AllWorkflowsStatus workflowStatus;

    /**
     * Result of the last descriptor parse. It also carries the local-template flag: true after an
     * upload, false after a download. upgrade() turns that flag into the data container's
     * download-needed flag.
     */
    private TemplateBean parsedUpgradeDescriptor;

    /**
     * Result of the last manifest parse. The descriptor download, the descriptor upload check and
     * the image check all verify their files against it, so it must be set first.
     */
    private ManifestData parsedManifestData;

    /**
     * Outjected table rows for the display page, rebuilt from puDomainBeanMap by
     * createPlatformUpgradeDomainBeanForNewDomain.
     */
    @DataModel("puDomainBeanList")
    private List<PlatformUpgradeDomainBean> puDomainBeanList;

    /**
     * Same rows keyed by getTypeAndName. A second bean with an equal key replaces the first. The
     * table comes out in the TreeMap's sorted key order, not in the order the beans were added.
     */
    private SortedMap<String, PlatformUpgradeDomainBean> puDomainBeanMap;


    /**
     * Console configuration that supplies the proxy settings for poetic searches. When Seam finds
     * it null, loadConfig creates it and loads it from file, and it then stays for the rest of the
     * conversation.
     */
    @In(required = false)
    @Out(required = false, scope = ScopeType.CONVERSATION)
    private VspConfigurationBean vspConfigSearchForPlatformUpgrade;


    /**
     * PLDS connection settings injected as pldsConfig. The poetic search branch replaces it with
     * PLDSConfigurationBean.getComponent() before reading its web service URL.
     */
    @In(required = true, create = true, value = "pldsConfig")
    @Out
    public PLDSConfigurationBean pldsConfig;

    /**
     * Group ID loaded from its file during the last poetic search. Null or whitespace means no
     * group filter. It also picks which no-files message is shown and whether getPldsGroupId
     * returns a message.
     */
    private String pldsGroupId;

    //when set, used instead of the current Seam conversation
    private Conversation mockConversation;

    /**
     * Source paths of the Services VM descriptor and manifest, built in the same folder as the
     * selected upgrade descriptor.
     */
    private String servicesTemplateDescriptorFilenameWithFullPath;
    private String servicesTemplateManifestFilenameWithFullPath;

    /**
     * Local paths after download. Either is null if its download failed or reported errors.
     */
    private String downloadedServicesTemplateDescriptorFilenameWithFullPath;
    private String downloadedServicesTemplateManifestFilenameWithFullPath;

    /**
     * Either may stay null. With no parsed services descriptor, no Services VM row is added and
     * upgrade() skips the property validation.
     */
    private TemplateBean parsedServicesTemplateDescriptor;
    private ManifestData parsedServicesTemplateManifestData;

    /**
     * Set when the services descriptor offers more than one configuration. upgrade() then installs
     * the template of the selected configuration instead of the parsed descriptor.
     */
    private boolean multipleConfigurations = false;

    private ConfigurationBean selectedConfiguration = null;

    /**
     * Template handed to the combined workflow: the parsed services descriptor itself, or the
     * install-ready template of the selected configuration.
     */
    private TemplateBean servicesTemplateDescriptorForInstallation = null;

    /**
     * Configuration picked in upgrade() and passed on to the combined workflow's data container.
     */
    private ConfigurationBean configurationSelection;


    //512 MB
    private long memoryReleasedFromCdomInBytes = 536870912L;


    /**
     * Sets up the media selection, its default location, the shared workflow status and an empty
     * domain map, so the search page can render before any action runs.
     */
    public PlatformUpgradeAction() {
        // The field initializer has just set the list to null, so this test passes at construction
        // and a new list is built.
        if (platformUpgradeMedia == null) {
            platformUpgradeMedia = MediaSelectorBuilder.create();
        }

        // The builder must return at least one entry; an empty list makes get(0) throw
        // IndexOutOfBoundsException and the component cannot be created.
        selectedMedia = (String) platformUpgradeMedia.get(0).getValue();
        // Seeds platformUpgradeURL with the fixed location of the starting media. It leaves the
        // field as is when that media has no fixed location.
        reloadLocationForMedia();
        workflowStatus = AllWorkflowsStatus.getInstance();
        puDomainBeanMap = new TreeMap<String, PlatformUpgradeDomainBean>();
    }


    /**
     * Loads the configuration from its file if it has not been loaded yet.
     */
    @Begin(join = true)
    @Factory("vspConfigSearchForPlatformUpgrade")
    public void loadConfig() {
        // Seam calls this @Factory when the context variable is requested while null. The null
        // test means the file is read once per conversation. @Begin(join = true) starts a
        // long-running conversation or joins the current one.
        if (vspConfigSearchForPlatformUpgrade == null) {
            logger.info("Reload the configuration from the file.");
            vspConfigSearchForPlatformUpgrade = getNewConfigurationBean();
            vspConfigSearchForPlatformUpgrade.loadFromFile();
        }
    }

    /**
     * Validates the HA state and the location for the chosen media, then runs the matching search
     * handler, which rebuilds rootNode. Returns true only when that handler found at least one
     * descriptor. Every failure adds a message to facesMessages and returns false.
     */
    @Begin(join = true)
    public boolean searchForPlatformUpgradeDescriptors() {
        logger.info("SearchForPlatformUpgradeDescriptors called. SelectedMedia = " + getSelectedMedia());

        // Clears the previous choice, so a descriptor picked from an earlier tree cannot be
        // downloaded after this search replaces the tree.
        selectedUpgradeDescriptor = null;

        boolean result = false;

        logger.info("Before Trimming whitespace platformUpgradeURL = [" + getPlatformUpgradeURL() + "]");
        // Trimming first matters because the emptiness and prefix checks below see the trimmed
        // value. For example, a location typed with a leading space would otherwise fail the http
        // prefix test.
        if (getPlatformUpgradeURL() != null) {
            setPlatformUpgradeURL(getPlatformUpgradeURL().trim());
        }
        logger.info("After Trimming whitespace platformUpgradeURL = [" + getPlatformUpgradeURL() + "]");

        // A running HA service blocks the search outright. The message asks the user to stop
        // failover, and the conversation is ended before returning false.
        HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();

        try {
            if (haCommandExecutor.isRunning()) {
                Object[] msgArguments = new Object[]{};
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "platform.upgrade.not.allowed.with.ha.running",
                        "Please Stop Failover before Starting a Platform Upgrade.",
                        msgArguments,
                        null);
                endConversation();
                return result;
            }
        } catch (Exception ce) {
            logger.error("Error occurred while trying to get HA status. " + ce.toString(), ce);
            // Report the error and stop the workflow.
            Object[] msgArguments = new Object[]{};
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.unable.to.start.workflow",
                    "Unable to start the Platform Upgrade Workflow.",
                    msgArguments,
                    null);
            endConversation();
            return result;
        }


        // For CD/DVD, USB and any other device media, a typed location is discarded and the fixed
        // location is restored. Local filesystem media has no fixed location, so its value stays
        // as typed.
        if (!isSelectedMediaHttp() && !isSelectedMediaVspServer() && !isSelectedMediaPoetic())
            reloadLocationForMedia();

        // Rejects an empty location for every media except poetic, whose URL is taken from
        // pldsConfig instead. A null location skips this test.
        if (getPlatformUpgradeURL() != null &&
                getPlatformUpgradeURL().length() < 1 && !isSelectedMediaPoetic()) {
            logger.error("Upgrade Template Location is null");
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.url.required",
                    "An appropriate URL for the selected media is required.",
                    null,
                    null);
            return false;
        } else if ((!isSelectedMediaHttp())
                && (!isSelectedMediaVspServer())) {

            // Poetic takes the PLDS web service URL as its location, overwriting what the user
            // typed, so later messages and titles report the service address.
            if (isSelectedMediaPoetic()) {
                pldsConfig = PLDSConfigurationBean.getComponent();
                platformUpgradeURL = pldsConfig.getWsUrl();
                if (logger.isFineEnabled()) {
                    logger.fine("-poetic download-");
                    logger.fine("Poetic URL: " + pldsConfig.getWsUrl());
                }

                result = handlePoeticDownload();
            } else if (isSelectedMediaCDDVD()) {
                result = handleCdDvdDownload();

            } else if (isSelectedMediaUSB()) {
                result = handleUsbDiskDownload();
            }
        } else {

            //Verify URL validity
            boolean urlError = false;

            // Prefix check. An http location must start with "http:" or "https:", so a value such
            // as "ftp:x" sets urlError. A vspserver location must start with
            // VSP_SERVER_REPOSITORY_LOCN.
            if (isSelectedMediaHttp()) {
                if (!(getPlatformUpgradeURL().startsWith("http:") ||
                        getPlatformUpgradeURL().startsWith("https:")))
                    urlError = true;
            } else if (isSelectedMediaVspServer()) {
                if (!(getPlatformUpgradeURL().startsWith(TemplateConfig.VSP_SERVER_REPOSITORY_LOCN)))
                    urlError = true;
            }

            if (urlError) {
                logger.error("URL specified for platform upgrade descriptor was invalid ");
                Object[] msgArguments = new Object[]{getPlatformUpgradeURL()};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "template.invalid.url",
                        "Invalid URL location: {0}",
                        msgArguments,
                        null);

                return false;
            }

            // Only locations that passed the prefix check reach the download search.
            result = handleHttpOrVspServerDownload();

        }
        return result;
    }

    /**
     * Searches an http or vspserver location for descriptors and reports the outcome to the user.
     * A vspserver location is read through the LocalFile agent type, an http location through the
     * HTTP type.
     */
    private boolean handleHttpOrVspServerDownload() {

        logger.info("handleHttpOrVspServerDownload platformUpgradeURL = [" + platformUpgradeURL + "]");

        DownloadAgentFactory.Type type = DownloadAgentFactory.Type.LocalFile;
        if (isSelectedMediaHttp()) {
            type = DownloadAgentFactory.Type.HTTP;
        }

        boolean isSearchOK = false;
        try {
            // A negative result means the tree has no descriptors. It is reported separately from
            // exceptions, which mean the location itself could not be read.
            if (getPlatformUpgradeOvfFileTree(type) < 0) {
                logger.error(
                        "Unable to find any upgrade descriptor at URL: " +
                                platformUpgradeURL
                );
                Object[] msgArguments = new Object[]{platformUpgradeURL};
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "platform.upgrade.no.descriptor.found",
                        "Unable to find any upgrade descriptor at URL: {0}",
                        msgArguments,
                        null);


                isSearchOK = false;
            } else {
                isSearchOK = true;
            }
        } catch (UnknownHostException uhe) {
            logger.error("The proxy couldn't be reached.");
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "vmm_configure_Proxy_not_reached",
                    "The proxy cannot be reached.",
                    null,
                    uhe);
            isSearchOK = false;
        } catch (Exception ioe) {
            logger.error("URL specified for ovf upgrade descriptor location was invalid " + platformUpgradeURL + ".  " + ioe.getMessage());
            Object[] msgArguments = new Object[]{platformUpgradeURL};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "template.invalid.url",
                    "Invalid URL location: {0}",
                    msgArguments,
                    ioe);

            isSearchOK = false;
        }
        logger.info("Templates found on " + platformUpgradeURL + ":" + isSearchOK);

        return isSearchOK;

    }

    /**
     * Prepares the CD/DVD drive in the console domain and searches it for descriptors. Returns
     * true only when the drive mounted and held at least one descriptor.
     */
    private boolean handleCdDvdDownload() {
        logger.info("handleCdDvdDownload platformUpgradeURL = [" + platformUpgradeURL + "]");

        boolean isSearchOK = false;

        // Both executors are created through the protected factory methods, so a subclass can
        // replace them.
        Dom0CommandExecutor dom0CommandExecutor = createDom0CommandExecutor();
        DomUCommandExecutor domUCommandExecutor = createDomUCommandExecutor();

        //In case something wasn't unmounted and detached previously, unmount and detach to ensure
        //everything is properly initiated

        VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);

        // Pause between the detach and the next attach; an interruption during the sleep is
        // ignored and the attach runs anyway.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        //Now attach and mount the cd/dvd to the console domain

        // Attempt attach and mount 3 times with a 2 second delay between attempts.

        boolean cdromMounted = VspSystemUtilities.attachAndMountCD(dom0CommandExecutor, domUCommandExecutor, 3, 2000L);


        // The attach call before this makes three attempts with a 2000 ms delay between them, so
        // this branch means all attempts failed or one of them succeeded.
        if (cdromMounted) {
            logger.info("cd/dvd attached to cdom and mounted successfully");


            try {
                if (getPlatformUpgradeOvfFileTree(DownloadAgentFactory.Type.DVD) < 0) {
                    logger.error("No File Found on CD/DVD");

                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "template.no.file.found.on.cd.dvd",
                            "No File Found on CD/DVD",
                            null,
                            null);

                    isSearchOK = false;
                } else {
                    isSearchOK = true;
                }
            } catch (Exception ioe) {
                logger.error(
                        "URL specified for ovf template location was invalid " +
                                platformUpgradeURL, ioe);

                Object[] msgArguments = new Object[]{platformUpgradeURL};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "template.invalid.url",
                        "Invalid URL location: {0}",
                        msgArguments,
                        ioe);

                isSearchOK = false;
            }
        } else {
            logger.error(
                    "Unable to Attach or Mount Cd/Dvd device to Console Dom for Url: " +
                            platformUpgradeURL
            );

            // An argument array holding one empty string is passed here; the message text itself
            // has no placeholder.
            Object[] msgArguments = new Object[]{""};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "cddvd.device.communication.error",
                    "Unable to communicate with cd/dvd device",
                    msgArguments,
                    null);

            isSearchOK = false;
        }


        // On success the drive stays mounted, since the later descriptor download reads from it;
        // cancel() unmounts it when the user backs out. On any failure it is released now.
        if (!isSearchOK) {
            //Nothing found on Dvd so unmount and detach the drive
            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);
        }

        logger.info("Templates found on CD/DVD:" + isSearchOK);


        return isSearchOK;
    }

    /**
     * Same sequence as the CD/DVD handler for a USB device. The attach call here has no attempt
     * count argument, unlike attachAndMountCD.
     */
    private boolean handleUsbDiskDownload() {
        logger.info("handleUsbDiskDownload platformUpgradeURL = [" + platformUpgradeURL + "]");

        boolean isSearchOK = false;

        Dom0CommandExecutor dom0CommandExecutor = createDom0CommandExecutor();
        DomUCommandExecutor domUCommandExecutor = createDomUCommandExecutor();

        //In case something wasn't unmounted and detached previously, unmount and detach to ensure
        //everything is properly initiated

        VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        boolean usbMounted = VspSystemUtilities.attachAndMountUSB(dom0CommandExecutor, domUCommandExecutor, 1000);


        if (usbMounted) {
            try {
                // Lists the USB mount with the USB agent type. Like the other handlers, it treats
                // a leaf root as "nothing found" and an exception as an unreadable location.
                if (getPlatformUpgradeOvfFileTree(DownloadAgentFactory.Type.USB) < 0) {
                    logger.error("No File Found on USB Device");

                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "template.no.file.found.on.usb",
                            "No File Found on USB Device.",
                            null,
                            null);

                    isSearchOK = false;
                } else {
                    isSearchOK = true;
                }
            } catch (Exception ioe) {
                logger.error(
                        "URL specified for ovf template location was invalid " +
                                platformUpgradeURL, ioe);

                Object[] msgArguments = new Object[]{platformUpgradeURL};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "template.invalid.url",
                        "Invalid URL location: {0}",
                        msgArguments,
                        ioe);

                isSearchOK = false;
            }
        } else {
            logger.error(
                    "Unable to Attach or Mount USB device to Console Dom for Url: " +
                            platformUpgradeURL
            );

            Object[] msgArguments = new Object[]{""};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "usb.device.communication.error",
                    "Unable to communicate with usb device",
                    msgArguments,
                    null);

            isSearchOK = false;
        }


        // Leaves the USB device mounted only when descriptors were found, for the same reason as
        // on CD/DVD.
        if (!isSearchOK) {
            //Nothing found on USB so unmount and detach the drive
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000);
        }
        logger.info("Templates found on USB Disk:" + isSearchOK);

        return isSearchOK;

    }

    /**
     * Fetches the descriptor list from PLDS and converts each failure into a specific user
     * message. Returns true only when the tree is non-empty.
     */
    private boolean handlePoeticDownload() {
        logger.info("handlePeoticDownload platformUpgradeURL = [" + platformUpgradeURL + "]");

        boolean isSearchOK = false;
        try {
            int returnValPoetic = getPlatformUpgradeDescriptorListFromPoetic();
            if (returnValPoetic < 0) {
                // pldsGroupId was set by the list call above, so the message names the group that
                // was searched, or the credential when no group was used.
                if (pldsGroupId != null) {
                    logger.error(
                            "No File Found under GroupID " +
                                    pldsGroupId
                    );

                    Object[] msgArguments = new Object[]{pldsGroupId};

                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "template.no.file.found.in.poetic.group",
                            "No File Found in Jaltatia Downloads (PLDS) for this GroupID {0}",
                            msgArguments,
                            null);

                } else {
                    logger.error(
                            "No File Found on " +
                                    platformUpgradeURL
                    );

                    Object[] msgArguments = new Object[]{platformUpgradeURL};

                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "template.no.file.found.in.poetic",
                            "No File Found in Jaltatia Downloads (PLDS) for this credential",
                            msgArguments,
                            null);

                }

                isSearchOK = false;
            } else {
                isSearchOK = true;
            }
        } catch (DownloadException e) {
            // The instanceof checks run in this order and the first match wins. An exception that
            // is an instance of more than one listed type gets the earliest message, so reordering
            // these branches changes what users see.
            String logString;
            // Start of Poetic specific exceptions
            if (e instanceof JaltatiaSsoURLException) {
                logString = "SSO URL Exception: " + e.getMessage();

                // Matches on lowercase message text: a message containing "Socket Timeout" points
                // to the proxy, and one containing "SSL" points to certificates. Any other text
                // gets the general SSO URL message.
                if (e.getMessage().toLowerCase().contains("socket timeout")) {
                    // Failed to reach the SSO web site.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_sso_url_proxy_error", "Error accessing SSO URL. " +
                                    "Please verify that the proxy is set correctly.", null, e);
                } else if (e.getMessage().toLowerCase().contains("ssl")) {
                    // SSL error.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_sso_url_ssl_error", "Error accessing SSO URL due to SSL problem", null, e);
                } else {
                    // All other URL exception errors log and report "general" plds_sso_url_error.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_sso_url_error", "Error accessing SSO URL", null, e);
                }
            } else if (e instanceof PLDSWSURLException) {
                logString = "URL Exception: " + e.getMessage();

                // Same text matching as the SSO branch, but the messages name the PLDS web service
                // URL.
                if (e.getMessage().toLowerCase().contains("socket timeout")) {
                    // Faild to reach the PLDS WS site.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_ws_url_proxy_error", "Error accessing PLDS Web Service URL. " +
                                    "Please verify that the proxy is set correctly.", null, e);
                } else if (e.getMessage().toLowerCase().contains("ssl")) {
                    // SSL error.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_ws_url_ssl_error", "Error accessing PLDS Web Service URL due to SSL problem", null, e);
                } else {
                    // All other URL exception errors log and report "general" plds_ws_url_error.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_ws_url_error", "Error accessing PLDS Web Service URL", null, e);
                }
            } else if (e instanceof URLException) {
                logString = "URL Exception: " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "url_error", "Error accessing URL", null, e);
            } else if (e instanceof JaltatiaSsoException) {
                logString = "SSO Exception: " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "plds_sso_error", "Error establishing sso session. " +
                                "Please check the log for additional information.", null, e);
            } else if (e instanceof JaltatiaSsoUnauthorizedException) {
                logString = "JaltatiaSsoUnauthorizedException: " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "plds_invalid_sso_credentials", "The provided SSO credentials are not valid", null, e);
            } else if (e instanceof PLDSWSUnauthorizedException) {
                logString = "PLDSWSUnauthorizedException " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "plds_not_auth_ws", "The provided SSO credentials are not authorized to access PLDS", null, e);
            } else if (e instanceof PLDSWSException) {
                logString = "PLDSWSException: " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "plds_ws_error", "PLDS Web Services error. " +
                                "Please check the log for additional information." +
                                "edentials are not authorized to access PLDS Web Services", null, e);
            } else if (e instanceof OtherDownloadAgentException) {
                logString = "OtherDownloadAgentException: " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "da_error", "Error retrieving the requested information.", null, e);
            } else {
                // Fallback for DownloadException types not listed above; the logged text includes
                // the exception's class name.
                logString = e.getClass().getName() + " - " + e.getMessage();
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "da_error", "Error retrieving the requested information.", null, e);
            }
            logger.error(logString);

            isSearchOK = false;
        } catch (Exception e) {
            // Non-download failures get the same general message as the fallback above.
            logger.error(e);
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "da_error", "Error retrieving the requested information.", null, e);

            isSearchOK = false;
        }
        return isSearchOK;
    }

    /**
     * Configures a PLDS download agent from pldsConfig and the console proxy settings, lists
     * descriptor files, and stores them as rootNode. Returns -1 when the tree has no children,
     * otherwise 0. Agent failures propagate as DownloadException.
     */
    private int getPlatformUpgradeDescriptorListFromPoetic()
            throws DownloadException {
        PLDSDownloadAgent agent = (PLDSDownloadAgent) DownloadAgentFactory.getDownloadAgent(DownloadAgentFactory.Type.PLDS);
        agent.setSsoUrl(pldsConfig.getSsoUrl());

        // Credentials carry the SSO user and password plus the trust settings the agent uses for
        // TLS.
        HttpCredentials credentials = new HttpCredentials(pldsConfig.getSsoCredentialsUserID(),
                pldsConfig.getSsoCredentialsPassword());
        credentials.setTrustType(pldsConfig.getTrustType());
        credentials.setTrustStoreFilename(pldsConfig.getTruststoreName());
        credentials.setTrustStorePassword(pldsConfig.getTruststorePassword());
        agent.setCredentials(credentials);

        // The proxy settings come from vspConfigSearchForPlatformUpgrade, so it is loaded here if
        // no earlier call loaded it.
        if (vspConfigSearchForPlatformUpgrade == null) {
            loadConfig();
        }

        if (vspConfigSearchForPlatformUpgrade.isProxyDisabled()) {
            // With the proxy disabled, an empty host and port 0 are passed.
            agent.setProxy("", 0);
        } else {
            agent.setProxy(vspConfigSearchForPlatformUpgrade.getHttpProxy(),
                    vspConfigSearchForPlatformUpgrade.getHttpProxyPort());
        }

        agent.setLanguageCode("EN");

        agent.setPldsUrl(pldsConfig.getWsUrl());
        agent.setLogoutUrl(pldsConfig.getLogoutUrl());

        // Filter rooted at "." that narrows the listing to descriptor file names and, when
        // configured, to a single group.
        DownloadableDirectory filter = new DownloadableDirectory(".");
        pldsGroupId = PLDSGroupIdFileUtil.loadPldsGroupId();
        logger.info("The groupId (loaded from the configuration file) is " + pldsGroupId);

        // A null or whitespace-only group ID leaves the filter without a group, so every group
        // visible to the credentials is listed.
        if (pldsGroupId != null && !pldsGroupId.trim().equals("")) {
            filter.setFilterGroupId(pldsGroupId);
        }

        // Only names ending in the template extension are requested, for example "*" followed by
        // TEMPLATE_EXT.
        filter.setFilterFileName("*" + TemplateConfig.TEMPLATE_EXT);

        logger.info("Preparing to obtain file list with filter: " + filter.detailString());

        List<Downloadable> fileList = agent.getFileList(filter);
        logger.info("Found: " + fileList.size() + " files. Filtering those with incomplete info ...");

        rootNode = DownloadWrapper.convertToTree(fileList);
        // Same -1/0 contract as getPlatformUpgradeOvfFileTree, so handlePoeticDownload can treat
        // both searches alike.
        if (rootNode.isLeaf()) {
            //No matching templates found
            System.out.println("-1");
            return -1;
        }
        System.out.println("0");
        return 0;
    }

    /**
     * Lists descriptor files at platformUpgradeURL through the given agent type and stores the
     * result as rootNode. Returns -1 when the root has no children, otherwise 0. Failures
     * propagate to the media handlers, which choose the user message.
     */
    protected int getPlatformUpgradeOvfFileTree(
            DownloadAgentFactory.Type type) throws Exception {
        // Uses empty user and password values and truststore-based trust for every agent type used
        // here.
        HttpCredentials credentials = new HttpCredentials("", "");
        credentials.setTrustType(HttpCredentials.TrustType.TRUSTSTORE);

        try {
            rootNode = getTemplateOvfFileTree(platformUpgradeURL,
                    credentials, type, "*" + TemplateConfig.TEMPLATE_EXT);
            if (rootNode.isLeaf()) {
                //No matching templates found
                return -1;
            }
            return 0;
        } catch (Exception e) {
            // The stack trace is printed and the same exception is rethrown unchanged, so the
            // caller still decides the message.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Validates, saves and parses an uploaded manifest and descriptor, in that order. Returns true
     * only when every step passed and the descriptor is not a combined Dom0 and console domain
     * upgrade. Each failing step adds its own message and stops the chain.
     */
    @Begin(join = true)
    public boolean uploadUpgradeDescriptorAndManifest() {

        logger.info("uploadUpgradeDescriptorAndManifest called");

        //Verify a Platform Upgrade for another domain is not currently in progress.
        if (workflowStatus.isAnyWorkflowInProgress()) {
            logger.error("Upload of file not allowed since another Workflow is currently in progress.");

            Object[] msgArguments = new Object[]{};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.upload.not.allowed.due.to.inprogress.workflow",
                    "Upload of file not allowed since another Workflow is currently in progress.",
                    msgArguments,
                    null);
            return false;
        }

        logger.info("Original UpgradeDescriptorName = [" + upgradeDescriptorName + "], manifestName = [" + manifestName + "]");
        // Both names are cut down to their last path component before validation, so the files are
        // saved directly in the base directory under that bare name.
        setUpgradeDescriptorName(FileUtil.getFileNameFromPath(getUpgradeDescriptorName()));
        setManifestName(FileUtil.getFileNameFromPath(getManifestName()));
        logger.info("After extracting descriptor name (Fix for IE) UpgradeDescriptorName = [" + upgradeDescriptorName + "], manifestName = [" + manifestName + "]");

        //Validate Manifest first before doing the Upgrade Descriptor
        if (!validateUploadedFile(manifestName, TemplateConfig.MANIFEST_EXT, "Manifest",
                manifestFile, true))
            return false;

        //Save the Manifest file to the appropriate directory
        if (!saveUploadedManifest())
            return false;

        //Parse the Manifest
        if (!parseManifestFile(getUploadedManifestFile()))
            return false;

//Now validate/save/parse the Upgrade Descriptor

        //Validate the Upgrade Descriptor
        if (!validateUploadedFile(upgradeDescriptorName, TemplateConfig.TEMPLATE_EXT,
                "Upgrade Descriptor", upgradeDescriptorFile, false))
            return false;

        //Save the Upgrade Descriptor to the appropriate directory
        if (!saveUploadedUpgradeDescriptor())
            return false;

        //Parse the Upgrade Descriptor
        if (parseUpgradeDescriptor(getUploadedUpgradeDescriptorFile())) {


            //Uploading a Dom0 and Console Domain combined upgrade is not supported.

            TemplateBean parsedUD = getParsedUpgradeDescriptor();
            // Marks the descriptor as local. upgrade() then skips downloading and uses the
            // uploaded descriptor and image instead.
            parsedUD.setIsLocalTemplate(true);

            if (parsedUpgradeDescriptor != null) {
                Map<String, VMBean> vms = TemplateParserUtils.getVirtualSystems(getParsedUpgradeDescriptor());
                logger.info("Checking to see if we are doing a Dom0 Cdom combined upgrade, vms.size = [" + vms.size() + "]");
                // A descriptor naming more than one VM is rejected only when both the DomU and the
                // Dom0 names appear among them. For example, a DomU-only descriptor with an extra
                // VM still passes.
                if (vms.size() > 1) {
                    AppRuntime ar = AppRuntime.getInstance();
                    logger.info("udom present = [" + vms.containsKey(ar.getDomUName()) + "] dom0 present = [" + vms.containsKey(ar.getDom0Name()) + "]");
                    if (vms.containsKey(ar.getDomUName()) && vms.containsKey(ar.getDom0Name())) {
                        Object[] msgArguments = new Object[]{};
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR,
                                facesMessages,
                                "platform.upgrade.upload.not.available.for.combined.upgrade",
                                "Upload option for Dom0 Cdom combined Upgrade is Currently not available.",
                                msgArguments,
                                null);

                        logger.info("Upload option for Dom0 Cdom combined Upgrade is Currently not available.");

                        return false;
                    }


                }
            }


            return true;
        }

        return false;

    }

    /**
     * Called by the RichFaces upload component. It only keeps the item; validation and saving wait
     * for uploadImage.
     */
    public void richUploadListener(UploadEvent event) {
        logger.info("richUploadListener called...");

        uploadedImageFileItem = event.getUploadItem();
        if (uploadedImageFileItem != null && uploadedImageFileItem.isTempFile()) {

            logger.info("Uploaded image is a temp file.  TempFilename = [" + uploadedImageFileItem.getFile().getAbsolutePath() + "]");
        }
    }

    //Validates the uploaded image against the manifest and saves it if valid.
    //The uploaded temp file is always deleted afterwards.

    @Begin(join = true)
    public void uploadImage() {

        // The workflow check sits inside the try, so the temp file is deleted even when the upload
        // is refused.
        logger.info("uploadImage called.");
        //Validate the file, if successful, save it.
        UploadItem item = getUploadedImageFileItem();
        ManifestData parsedManifest = getParsedManifestData();
        try {
            //Verify a Platform Upgrade for another domain is not currently in progress.
            if (workflowStatus.isAnyWorkflowInProgress()) {
                logger.error("Upload of file not allowed since another Workflow is currently in progress.");

                Object[] msgArguments = new Object[]{};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "platform.upgrade.upload.not.allowed.due.to.inprogress.workflow",
                        "Upload of file not allowed since another Workflow is currently in progress.",
                        msgArguments,
                        null);
            } else {
                // The image is validated against the manifest parsed during the earlier descriptor
                // upload. If that manifest is missing, the outcome depends on FileValidationUtils.
                FileValidationUtils fv = createFileValidator();
                if (fv.validateUploadedItem(item, parsedManifest, facesMessages,
                        "Image")) {
                    saveUploadedImage();
                } else {
                    // A failed validation records a size of 1, not the real length, while
                    // clearUploadedImage records 0.
                    setImageFileSize(1);
                }
            }
        } finally {
            // Runs after saveUploadedImage has already made its own copy, so deleting the temp
            // file loses nothing.
            if (item != null && item.getFile() != null) {
                logger.info("Deleting uploaded Temp image file: " + item.getFile().getAbsolutePath());
                FileUtils.deleteQuietly(item.getFile());
            }
        }
    }

    /**
     * Resets the image state so a new image can be chosen; files already copied stay on disk.
     */
    @Begin(join = true)
    public void clearUploadedImage() {
        logger.info("clearUploadedImage called.  This will clear the Uploaded ImageFile.");
        setImageFileSize(0);
        setUploadedImageFileItem(null);
        logger.info("Uploaded image successfully cleared");
    }


    /**
     * Copies the uploaded temp image into the folder the descriptor assigns to the DomU image, and
     * records its path and size. It needs a parsed descriptor and a current upload item. Returns
     * false, with a message, when the copy fails.
     */
    private boolean saveUploadedImage() {
        boolean result = true;
        UploadItem item = getUploadedImageFileItem();

        String uploadedItemFileName = FileUtil.getFileNameFromPath(item.getFileName());

        File originalUploadedTmpFile = item.getFile();
        String originalUploadedTmpFilename = originalUploadedTmpFile.getAbsolutePath();

        // The wrapper is built from the descriptor name, so the image goes under the same base
        // directory as the saved descriptor and manifest.
        DownloadWrapper dw = new DownloadWrapper(getUpgradeDescriptorName());

        //Determine the appropriate directory where we can copy the image


        String[] domainsImageHrefs = TemplateParserUtils.getHrefOrImageFileName(getParsedUpgradeDescriptor(), AppRuntime.getInstance().getDomUName(), true);

        // Destination is the folder that getDestination derives from the first DomU image href,
        // plus the client's bare file name. An empty href array throws
        // ArrayIndexOutOfBoundsException.
        String savedImageFilename = dw.getDestination(dw.getDownloadBaseDir(), domainsImageHrefs[0]) + File.separator + uploadedItemFileName;

        File savedImageFile = new File(savedImageFilename);

        logger.info("Saving/Copying original temp uploaded image file: [" + originalUploadedTmpFilename + "]   To: [" + savedImageFilename + "]");

        try {
            // Passing true to FileUtils.copyFile keeps the source file's modification date on the
            // copy.
            FileUtils.copyFile(originalUploadedTmpFile, savedImageFile, true);
            setImageName(savedImageFilename);
            // The size is read from the saved copy, so it reflects what was actually written.
            setImageFileSize(savedImageFile.length());
            logger.info("saved image file's size = " + getImageFileSize());
        } catch (Exception e) {
            logger.info("Error copying original tmp file: " + originalUploadedTmpFilename + "  To file: " + savedImageFilename + ". " + e.toString());
            Object[] msgArguments = new Object[]{uploadedItemFileName};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "error.saving.image",
                    "Error saving Image file: {0}",
                    msgArguments,
                    null);

            result = false;
        }

        logger.info("Uploading of Image file " + getImageName() + (result ? " Succeeded" : " Failed"));
        return result;
    }


    /**
     * Writes the uploaded descriptor bytes under the download base directory and records the
     * canonical path. Returns false, with a message, when the directory cannot be created or the
     * write fails.
     */
    private boolean saveUploadedUpgradeDescriptor() {

        logger.info("Filename of the Upgrade descriptor being uploaded is: " + upgradeDescriptorName);

        boolean result = true;


        DownloadWrapper dw = new DownloadWrapper(getUpgradeDescriptorName());
        File upgradeDescriptorDestFile = null;


        try {
            //Make sure the base directory exists
            if (createBaseDir(dw.getDownloadBaseDir())) {
                // The destination is set before the write, so the catch below can always name it
                // when the write throws.
                upgradeDescriptorDestFile = new File(dw.getDownloadBaseDir() + File.separator + getUpgradeDescriptorName());

                FileUtils.writeByteArrayToFile(upgradeDescriptorDestFile, getUpgradeDescriptorFile());
                // The canonical path, not the raw one, is what parseUpgradeDescriptor and the
                // workflow's template name later read.
                setUploadedUpgradeDescriptorFile(upgradeDescriptorDestFile.getCanonicalPath());
                logger.info("Successfully Uploaded File: [" + upgradeDescriptorName + "] to directory: [" + dw.getDownloadBaseDir() + " Successfully.");
            } else {
                logger.error("Error saving upgrade descriptor " + getUpgradeDescriptorName());
                Object[] msgArguments = new Object[]{getUpgradeDescriptorName()};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "platform.upgrade.error.saving.descriptor",
                        "Error saving Upgrade Descriptor {0}",
                        msgArguments,
                        null);
                result = false;
            }


        } catch (IOException ioe) {
            // Also reached when getCanonicalPath throws, in which case the file may already have
            // been written.
            logger.error("Error saving upgrade descriptor " + upgradeDescriptorDestFile.getAbsolutePath() + ". " + ioe.getMessage());
            Object[] msgArguments = new Object[]{upgradeDescriptorDestFile.getName()};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.error.saving.descriptor",
                    "Error saving Upgrade Descriptor {0}",
                    msgArguments,
                    null);
            result = false;
        }
        logger.info("Uploading of Upgrade descriptor file " + getUpgradeDescriptorName() + (result ? " Succeeded" : " Failed"));
        return result;
    }

    /**
     * Same steps as saveUploadedUpgradeDescriptor, for the manifest bytes. The manifest runs first
     * in the upload chain.
     */
    private boolean saveUploadedManifest() {

        logger.info("Filename of the Upgrade manifest being uploaded is: " + manifestName);

        boolean result = true;


        // Built from the descriptor name, not the manifest name, so both uploads share one base
        // directory.
        DownloadWrapper dw = new DownloadWrapper(getUpgradeDescriptorName());
        File manifestDestFile = null;


        try {
            //Make sure the base directory exists
            if (createBaseDir(dw.getDownloadBaseDir())) {
                // Saved under the bare manifest name; an existing file of that name is
                // overwritten.
                manifestDestFile = new File(dw.getDownloadBaseDir() + File.separator + getManifestName());
                FileUtils.writeByteArrayToFile(manifestDestFile, getManifestFile());
                setUploadedManifestFile(manifestDestFile.getCanonicalPath());
                logger.info("Successfully Uploaded File: [" + manifestName + "] to directory: [" + dw.getDownloadBaseDir() + " Successfully.");

            } else {
                logger.error("Error saving manifest: " + getManifestName());
                Object[] msgArguments = new Object[]{getManifestName()};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "error.saving.manifest",
                        "Error saving manifest: {0}",
                        msgArguments,
                        null);
                result = false;
            }
        } catch (IOException ioe) {
            logger.error("Error saving manifest: " + manifestDestFile.getAbsolutePath() + ". " + ioe.getMessage());
            Object[] msgArguments = new Object[]{manifestDestFile.getName()};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "error.saving.manifest",
                    "Error saving Manifest: {0}",
                    msgArguments,
                    null);
            result = false;
        }
        logger.info("Uploading of Manifest file " + getManifestName() + (result ? " Succeeded" : " Failed"));
        return result;
    }

    /**
     * Download path for the descriptor chosen in the tree. It fetches and parses the manifest and
     * the descriptor, optionally the Services VM files, builds the domain table and returns the
     * display page. Workflow and parse failures return "". HA problems return the search page
     * after ending the conversation.
     */
    public String downloadAndParseUpgradeDescriptorAndManifest() {

        logger.info("Trying to download and parse upgrade descriptor: " + selectedUpgradeDescriptor + " and its corresponding manifest file.");
        //Verify a Platform Upgrade for another domain is not currently in progress.
        if (workflowStatus.isAnyWorkflowInProgress()) {
            logger.error("Downloading of upgrade descriptor not allowed since a Platform Upgrade is currently in progress.");

            Object[] msgArguments = new Object[]{};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.download.not.allowed.due.to.inprogress.workflow",
                    "Downloading of upgrade descriptor/manifest not allowed since another Workflow is currently in progress.",
                    msgArguments,
                    null);
            // Returns "" here. The HA failures below return the search page instead and also end
            // the conversation.
            return "";
        }

        HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();

        try {
            // HA is checked again because it can be started between the search and this download.
            if (haCommandExecutor.isRunning()) {
                Object[] msgArguments = new Object[]{};
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "platform.upgrade.not.allowed.with.ha.running",
                        "Please Stop Failover before Starting a Platform Upgrade.",
                        msgArguments,
                        null);
                endConversation();
                return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
            }
        } catch (Exception ce) {
            logger.error("Error occurred while trying to perform a platform Upgrade. " + ce.toString(), ce);
            // Report the error and stop the workflow.
            Object[] msgArguments = new Object[]{};
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.unable.to.start.workflow",
                    "Unable to start the Platform Upgrade Workflow.",
                    msgArguments,
                    null);
            endConversation();
            return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
        }

        //Download, parse Manifest first
        if (!downloadPlatformUpgradeManifest())
            return "";

        //Parse the manifest
        if (!parseManifestFile(getDownloadedManifestFilenameWithFullPath()))
            return "";

        //Download the UpgradeDescriptor
        if (!downloadUpgradeDescriptor())
            return "";

        //Parse the Upgrade Descriptor
        if (!parseUpgradeDescriptor(getDownloadedUpgradeDescriptorFilenameWithFullPath()))
            return "";


        // By this point the manifest has been downloaded without checks and parsed, and the
        // descriptor has been checked against it, so that order must hold. Services VM files are
        // fetched only when the domain dataset has no domain named services_vm.
        if (DataManager.getDataManager().getDomainDataset().getDomain("services_vm") == null) {
            //The Services VM descriptor and manifest are looked up next to the selected
            //upgrade descriptor, with the descriptor file name replaced by "Services_VM".

            String descriptorName = TemplateInstallUtilities.getFileNameFromSource(selectedUpgradeDescriptor);
            // The descriptor's file name is swapped for "Services_VM" plus the extension. For
            // example, a path ending in "up1" plus TEMPLATE_EXT becomes the same folder ending in
            // "Services_VM" plus TEMPLATE_EXT.
            setServicesTemplateDescriptorFilenameWithFullPath(selectedUpgradeDescriptor.replace(descriptorName, "Services_VM" + TemplateConfig.TEMPLATE_EXT));
            setServicesTemplateManifestFilenameWithFullPath(selectedUpgradeDescriptor.replace(descriptorName, "Services_VM" + TemplateConfig.MANIFEST_EXT));

            // The services manifest is optional: any exception is ignored. A failed download
            // leaves a null path, which parseSvcsTemplateManifestFile turns into null manifest
            // data.
            try {
                downloadSvcsTemplateManifest();
                parseSvcsTemplateManifestFile(getDownloadedServicesTemplateManifestFilenameWithFullPath());
            } catch (Exception e) {

                // the Services VM manifest is optional

            }


            // That download keeps its errors off the page, so a missing services descriptor
            // silently skips the Services VM. A services descriptor that downloads but fails to
            // parse stops the whole step.
            if (downloadSvcsTemplateDescriptor()) {

                if (!parseSvcsTemplateDescriptor(getDownloadedServicesTemplateDescriptorFilenameWithFullPath()))
                    return "";

                // More than one configuration switches to per-configuration validation. A single
                // configuration, or a missing deployment option section, uses the plain template
                // validation below.
                if (getParsedServicesTemplateDescriptor().getDeploymentOptionSectionBean() != null &&
                        getParsedServicesTemplateDescriptor().getDeploymentOptionSectionBean().getConfigurationBeans() != null
                        && getParsedServicesTemplateDescriptor().getDeploymentOptionSectionBean().getConfigurationBeans().size() > 1) {
                    setMultipleConfigurations(true);
                    // Validation is given memoryReleasedFromCdomInBytes, 536870912 bytes, which is
                    // 512 × 1024 × 1024. Failure here means no configuration suits this server.
                    boolean isThereAValidConfig = TemplateInstallUtilities.validateParsedTemplateWithMultipleConfigurations(getParsedServicesTemplateDescriptor(),
                            getDownloadedServicesTemplateDescriptorFilenameWithFullPath(), true, this.memoryReleasedFromCdomInBytes);
                    if (!isThereAValidConfig) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, this.facesMessages, "platform.upgrade.no.valid.hw.config",
                                "The Services Template does not have any valid hardware configurations for this server.", null, null);
                        return "";
                    }
                } else {
                    //Validate the non multiple configuration descriptor services VM
                    ArrayList<String> errorMessages = new ArrayList<String>();
                    ArrayList<String> warningMessages = new ArrayList<String>();
                    // Errors block the upgrade and are shown one message per line. Warnings are
                    // shown but let it continue.
                    if (!TemplateInstallUtilities.validateParsedTemplate(getParsedServicesTemplateDescriptor(), errorMessages, warningMessages, true, this.memoryReleasedFromCdomInBytes)) {
                        for (String message : errorMessages) {
                            this.facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message));
                        }
                        return "";
                    } else {
                        for (String message : warningMessages) {
                            this.facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
                        }
                    }
                }
            }
        }

        TemplateBean parsedDescriptor = getParsedUpgradeDescriptor();

        // Rebuilt here so the display page lists current and new versions for this descriptor,
        // plus the Services VM row when one applies.
        createPlatformUpgradeDomainBeanForNewDomain();

        // Marks the descriptor as remote, so upgrade() sets the workflow to download the images.
        parsedDescriptor.setIsLocalTemplate(false);
        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-display.action";

    }

    /**
     * Downloads the selected descriptor and verifies it against the parsed manifest, showing any
     * errors. The stored path is null on failure.
     */
    private boolean downloadUpgradeDescriptor() {
        logger.info("Downloading upgrade descriptor for Platform Upgrade");
        List<String> errorMessages = new ArrayList<String>();
        String downloadedFile = downloadFile(selectedUpgradeDescriptor, getParsedManifestData(), errorMessages, true);
        setDownloadedUpgradeDescriptorFilenameWithFullPath(downloadedFile);
        return downloadedFile != null;
    }

    /**
     * Downloads the Services VM descriptor into a folder of the server repository named after the
     * upgrade template, verified against the services manifest when one was parsed. Errors are not
     * shown on the page.
     */
    private boolean downloadSvcsTemplateDescriptor() {
        logger.info("Downloading descriptor for Services Template");
        List<String> errorMessages = new ArrayList<String>();
        // Target is VSP_SERVER_REPOSITORY_LOCN, then "/", then the template name taken from the
        // downloaded upgrade descriptor, so the Services VM files sit beside that upgrade's own
        // files.
        String downloadedFile = downloadFile(getServicesTemplateDescriptorFilenameWithFullPath(), TemplateConfig.VSP_SERVER_REPOSITORY_LOCN + "/" +
                        TemplateInstallUtilities.getTemplateNameFromTemplateFileName(this.getDownloadedUpgradeDescriptorFilenameWithFullPath()),
                getParsedServicesTemplateManifestData(), errorMessages, false);
        setDownloadedServicesTemplateDescriptorFilenameWithFullPath(downloadedFile);
        return downloadedFile != null;
    }

    /**
     * Downloads the manifest that sits next to the selected descriptor. Returns false when nothing
     * was selected or the download reported errors.
     */
    private boolean downloadPlatformUpgradeManifest() {
        logger.info("Downloading manifest for Platform Upgrade");
        if (selectedUpgradeDescriptor != null) {
            // The manifest path swaps the template extension for the manifest extension, so a
            // descriptor named "up1" plus TEMPLATE_EXT pairs with "up1" plus MANIFEST_EXT.
            String sourceManifestFilenameWithFullPath = selectedUpgradeDescriptor.replace(TemplateConfig.TEMPLATE_EXT, TemplateConfig.MANIFEST_EXT);

            List<String> errorMessages = new ArrayList<String>();
            // No manifest data is passed, since there is nothing yet to verify the manifest
            // against.
            String downloadedFile = downloadFile(sourceManifestFilenameWithFullPath, null, errorMessages, true);
            setDownloadedManifestFilenameWithFullPath(downloadedFile);
            return downloadedFile != null;
        }
        return false;
    }

    /**
     * Downloads the optional Services VM manifest into the same repository folder as its
     * descriptor. It still needs a selected upgrade descriptor, though the path it fetches is the
     * services one.
     */
    private boolean downloadSvcsTemplateManifest() {


        logger.info("Downloading manifest for Platform Upgrade");
        if (selectedUpgradeDescriptor != null) {


            List<String> errorMessages = new ArrayList<String>();
            // try download the VM_manifest in server based on upgrade name
            String downloadedFile = downloadFile(getServicesTemplateManifestFilenameWithFullPath(), TemplateConfig.VSP_SERVER_REPOSITORY_LOCN + "/" +
                            TemplateInstallUtilities.getTemplateNameFromTemplateFileName(this.getDownloadedUpgradeDescriptorFilenameWithFullPath()),
                    null, errorMessages, false);
            setDownloadedServicesTemplateManifestFilenameWithFullPath(downloadedFile);
            return downloadedFile != null;
        }
        return false;
    }

    /**
     * Overload without a target folder, so the wrapper chooses the default destination for the
     * source path.
     */
    private String downloadFile(String filePath, ManifestData manifestData, List<String> errorMessages, boolean addErrorsToGUI) {
        return downloadFile(filePath, null, manifestData, errorMessages, addErrorsToGUI);

    }


    /**
     * Downloads through DownloadHelper and returns the local path. The result is null whenever
     * errorMessages holds any entry, even if a path came back. Errors go to the page only when
     * addErrorsToGUI is set.
     */
    private String downloadFile(String filePath, String targetPath, ManifestData manifestData, List<String> errorMessages, boolean addErrorsToGUI) {

        String downloadedFile = DownloadHelper.downloadFileAndHandleErrors(filePath,
                targetPath != null ? createDownloadWrapper(filePath, targetPath) : createDownloadWrapper(filePath), manifestData, true, errorMessages);
        if (addErrorsToGUI) {
            MessageDisplayUtil.populateFacesMessages(FacesMessage.SEVERITY_ERROR, facesMessages, errorMessages);
        }


        // Errors already in the list passed in also force null, so each caller passes a fresh
        // list.
        if (errorMessages.size() > 0)
            downloadedFile = null;
        return downloadedFile;
    }

    /**
     * Parses a descriptor file and stores it as parsedUpgradeDescriptor. On parse errors it shows
     * them and leaves the previous value in place.
     */
    private boolean parseUpgradeDescriptor(String upgradeDescriptorFileName) {

        boolean resultPassed = false;
        List<String> errorMessages = new ArrayList<String>();
        TemplateBean templateBean = ParserHelper.parseTemplateDescriptorAndHandleErrors(
                upgradeDescriptorFileName,
                createTemplateParser(),
                true,
                errorMessages
        );

        if (errorMessages.size() == 0) {
            resultPassed = true;

            String dom0Name = AppRuntime.getInstance().getDom0Name();
            String udomName = AppRuntime.getInstance().getDomUName();
            // VMs named with a "SVCS" prefix in front of the Dom0 or DomU name are renamed to the
            // plain name. For example, if the Dom0 name were "d0", a VM named "SVCSd0" becomes
            // "d0", and later lookups by Dom0 name find it.
            String prefixedDom0Name = "SVCS" + dom0Name;
            String prefixedUdomName = "SVCS" + udomName;
            for (VMBean vmBean : templateBean.getVmBeans()) {
                // String.matches treats the prefixed name as a regular expression and requires the
                // whole VM name to match it.
                if (vmBean.getName().matches(prefixedDom0Name)) {
                    vmBean.setName(dom0Name);
                }
                if (vmBean.getName().matches(prefixedUdomName)) {
                    vmBean.setName(udomName);
                }
            }

            setParsedUpgradeDescriptor(templateBean);
        } else {
            MessageDisplayUtil.populateFacesMessages(FacesMessage.SEVERITY_ERROR, facesMessages, errorMessages);
        }

        return resultPassed;

    }

    /**
     * Parses the Services VM descriptor into parsedServicesTemplateDescriptor. It does no VM
     * renaming, and on errors it keeps the previous value.
     */
    private boolean parseSvcsTemplateDescriptor(String descriptorFileName) {

        boolean resultPassed = false;
        List<String> errorMessages = new ArrayList<String>();
        TemplateBean templateBean = ParserHelper.parseTemplateDescriptorAndHandleErrors(
                descriptorFileName,
                createTemplateParser(),
                true,
                errorMessages
        );

        if (errorMessages.size() == 0) {
            resultPassed = true;
            setParsedServicesTemplateDescriptor(templateBean);
        } else {
            MessageDisplayUtil.populateFacesMessages(FacesMessage.SEVERITY_ERROR, facesMessages, errorMessages);
        }

        return resultPassed;

    }

    /**
     * Parses a manifest into parsedManifestData. On errors it shows them and returns false,
     * leaving any earlier parsed manifest in place.
     */
    private boolean parseManifestFile(String manifestFileName) {
        boolean resultPassed = true;
        List<String> errorMessages = new ArrayList<String>();
        ManifestData manifestData = ParserHelper.parseVspManifestAndHandleErrors(
                manifestFileName,
                createManifestParser(),
                true,
                errorMessages
        );

        if (errorMessages.size() == 0) {
            setParsedManifestData(manifestData);
        } else {
            resultPassed = false;
            MessageDisplayUtil.populateFacesMessages(FacesMessage.SEVERITY_ERROR, facesMessages, errorMessages);
        }
        return resultPassed;

    }


    /**
     * A null or empty file name, as left by a failed services manifest download, clears the stored
     * services manifest instead of parsing.
     */
    private boolean parseSvcsTemplateManifestFile(String manifestFileName) {
        if (manifestFileName == null || manifestFileName.length() == 0) {
            setParsedServicesTemplateManifestData(null);
            return false;
        }


        boolean resultPassed = true;
        List<String> errorMessages = new ArrayList<String>();
        ManifestData manifestData = ParserHelper.parseVspManifestAndHandleErrors(
                manifestFileName,
                createManifestParser(),
                true,
                errorMessages
        );

        if (errorMessages.size() == 0) {
            setParsedServicesTemplateManifestData(manifestData);
        } else {
            resultPassed = false;
            MessageDisplayUtil.populateFacesMessages(FacesMessage.SEVERITY_ERROR, facesMessages, errorMessages);
        }
        return resultPassed;

    }


    /**
     * Fills puDomainBeanMap with a Current and a New row for each of DomU and Dom0 that the
     * descriptor names with a product section. A Services VM row, New only, is added when that VM
     * is not yet a domain. The outjected list is then refreshed from the map.
     */
    private void createPlatformUpgradeDomainBeanForNewDomain() {
        //clear the map because we are going to have the current domain and the new domain from the upgrade descriptor
        puDomainBeanMap.clear();

        AppRuntime arInstance = AppRuntime.getInstance();
        String udomName = arInstance.getDomUName();
        String dom0Name = arInstance.getDom0Name();

        // Keys of these maps are VM names, so lookups use the runtime DomU and Dom0 names, which
        // parseUpgradeDescriptor may have restored from "SVCS" prefixed names.
        Map<String, VMBean> vmMap = TemplateParserUtils.getVirtualSystems(parsedUpgradeDescriptor);
        Map<String, VMBean> servicesVmMap = null;

        if (parsedServicesTemplateDescriptor != null) {
            servicesVmMap = TemplateParserUtils.getVirtualSystems(parsedServicesTemplateDescriptor);
        }
        // A VM without a product section adds no rows, not even a Current row, since the current
        // row is only made alongside a new one.
        VMBean domuVm = vmMap.get(udomName);
        ProductSectionBean pb = null;
        if (domuVm != null) {
            pb = domuVm.getProductSectionBean();
            if (pb != null) {
                //current domain first then new version data second
                createPlatformUpgradeDomainBeanForCurrentDomain(udomName);


                PlatformUpgradeDomainBean domUBean = new PlatformUpgradeDomainBean();
                domUBean.setDomainInfoType(PlatformUpgradeDomainBean.DomainType.New.toString());
                domUBean.setDomainName(udomName);
                domUBean.setProductId(pb.getProduct());
                domUBean.setProductVendor(pb.getVendor());
                domUBean.setProductVersion(pb.getVersion());
                puDomainBeanMap.put(domUBean.getTypeAndName(), domUBean);
            }
        }

        VMBean dom0Vm = vmMap.get(arInstance.getDom0Name());
        if (dom0Vm != null) {
            pb = dom0Vm.getProductSectionBean();
            if (pb != null) {
                //current domain first then new version data second
                createPlatformUpgradeDomainBeanForCurrentDomain(dom0Name);


                PlatformUpgradeDomainBean dom0Bean = new PlatformUpgradeDomainBean();
                dom0Bean.setDomainInfoType(PlatformUpgradeDomainBean.DomainType.New.toString());
                dom0Bean.setDomainName(dom0Name);

                dom0Bean.setProductId(pb.getProduct());
                dom0Bean.setProductVendor(pb.getVendor());
                dom0Bean.setProductVersion(pb.getVersion());
                puDomainBeanMap.put(dom0Bean.getTypeAndName(), dom0Bean);
            }
        }

        // Services VM rows come only from the services descriptor, since there is no current
        // version to show.
        if (servicesVmMap != null) {
            //only add the services VM if it is not installed yet
            VMBean svcsVm = servicesVmMap.get("services_vm");
            if (DataManager.getDataManager().getDomainDataset().getDomain("services_vm") == null && svcsVm != null) {
                pb = svcsVm.getProductSectionBean();
                if (pb != null) {
                    //services VM is from the descriptor only
                    PlatformUpgradeDomainBean svcsVmBean = new PlatformUpgradeDomainBean();
                    svcsVmBean.setDomainInfoType(PlatformUpgradeDomainBean.DomainType.New.toString());
                    svcsVmBean.setDomainName("services_vm");
                    svcsVmBean.setProductId(pb.getProduct());
                    svcsVmBean.setProductVendor(pb.getVendor());
                    svcsVmBean.setProductVersion(pb.getVersion());
                    puDomainBeanMap.put(svcsVmBean.getTypeAndName(), svcsVmBean);
                }
            }
        }
        // Copies the map's values into the outjected list; getPuDomainBeanList returns a fresh
        // list, so later map edits need this call again.
        setPuDomainBeanList(getPuDomainBeanList());

    }

    /**
     * Adds a Current row for the named domain when it matches the DomU or the Dom0 name, using the
     * running product information.
     */
    private void createPlatformUpgradeDomainBeanForCurrentDomain(String platformDomainName) {

        AppRuntime arInstance = AppRuntime.getInstance();
        String udomName = arInstance.getDomUName();
        String dom0Name = arInstance.getDom0Name();

        ProductInfo productInfo = arInstance.getProductInfo();

        if (udomName.equals(platformDomainName)) {

            PlatformUpgradeDomainBean domuBean = new PlatformUpgradeDomainBean();
            domuBean.setDomainInfoType(PlatformUpgradeDomainBean.DomainType.Current.toString());
            domuBean.setDomainName(arInstance.getDomUName());
            domuBean.setProductId(productInfo.getProductId());
            domuBean.setProductVendor(productInfo.getProductVendor());
            domuBean.setProductVersion(productInfo.getVersion());

            puDomainBeanMap.put(domuBean.getTypeAndName(), domuBean);
        }
        if (dom0Name.equals(platformDomainName)) {
            PlatformUpgradeDomainBean dom0Bean = new PlatformUpgradeDomainBean();
            dom0Bean.setDomainInfoType(PlatformUpgradeDomainBean.DomainType.Current.toString());
            dom0Bean.setDomainName(arInstance.getDom0Name());
            productInfo = arInstance.getProductInfo();
            dom0Bean.setProductId(productInfo.getProductId());
            dom0Bean.setProductVendor(productInfo.getProductVendor());
            // The Dom0 version comes from the version data for the Dom0 VM, not from the product
            // version used for the DomU row.
            dom0Bean.setProductVersion(arInstance.getVersionData().getVmVersion(arInstance.getDom0Name()));
            puDomainBeanMap.put(dom0Bean.getTypeAndName(), dom0Bean);
        }

    }

    private VspConfigurationBean getNewConfigurationBean() {
        return new VspConfigurationBean();
    }


    /**
     * Final step. It checks or clears the Services VM properties, picks the services template to
     * install, and starts the workflow type that matches the VMs in the descriptor. It returns the
     * status page on success and the search or display page on refusal. A start failure resets the
     * status and ends the conversation.
     */
    @Begin(join = true)
    public String upgrade() {

        //Validate the table of properties if they exist for the Services VM, if we are going to install services VM too

        if (getParsedServicesTemplateDescriptor() != null) {

            // When the Services VM is enabled, its editable properties must pass
            // PropertyBeanValidator. Otherwise the user stays on the display page with only the
            // validator's messages shown.
            if (getParsedServicesTemplateDescriptor().isEnabled()) {

                List<PropertyBean> propertyBeans = getParsedServicesTemplateDescriptor().getProductSectionBean().getPropertyBeans();

                if (propertyBeans != null) {


                    PropertyBeanValidator propertyValidator = new PropertyBeanValidator();


                    if (!propertyValidator.validate(propertyBeans)) {

                        // Failed validation

                        logger.warn("Some upgrade properties are invalid. " +
                                "Staying on /sysmaint/platformupgrade/vsp-upgrade-descriptor-display.action");

                        // Earlier messages are cleared so only the property errors remain visible.
                        facesMessages.clear();
                        for (FacesMessage errorMessage : propertyValidator.getErrorMessages()) {
                            facesMessages.add(errorMessage);
                            logger.info("error presented to user: " + errorMessage.getDetail());
                        }

                        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-display.action";
                    }
                }
            } else {
                //to eliminate the auto-populated values
                List<PropertyBean> propertyBeans = getParsedServicesTemplateDescriptor().getProductSectionBean().getPropertyBeans();
                // For a disabled Services VM, every writable property is set to "", while
                // read-only ones keep their values.
                if (propertyBeans != null) {
                    for (PropertyBean pb : propertyBeans) {
                        if (!pb.isReadOnly()) {
                            pb.setValue("");
                        }
                    }
                }
            }
        }


        //set the one that is going to be installed
        if (!isMultipleConfigurations()) {
            // With a single configuration, the parsed services descriptor is installed as is; it
            // may be null when there is no Services VM.
            setServicesTemplateDescriptorForInstallation(getParsedServicesTemplateDescriptor());
        } else {
            // With several configurations, the selected one supplies the install-ready template.
            // If more than one is marked selected, the last in list order wins.
            for (ConfigurationBean cBean : getParsedServicesTemplateDescriptor().getDeploymentOptionSectionBean().getConfigurationBeans()) {
                if (cBean.isSelected()) {
                    setServicesTemplateDescriptorForInstallation(cBean.getInstallReadyTemplateBean());
                    setConfigurationSelection(cBean);
                    //update installReadyTemplate descriptor to reflect updates in PropertyBeans ProductSectionBean bean of parsed Services Template descriptor
                    if (getParsedServicesTemplateDescriptor().getProductSectionBean() != null &&
                            getParsedServicesTemplateDescriptor().getProductSectionBean().getPropertyBeans() != null) {
                        for (PropertyBean pBean : getParsedServicesTemplateDescriptor().getProductSectionBean().getPropertyBeans()) {
                            // Copies each edited property value, by key, into the install-ready
                            // template, so edits on the display page reach the template that gets
                            // installed.
                            cBean.getInstallReadyTemplateBean().getPropertyBean(pBean.key).setValue(pBean.value);
                        }
                    }
                }
            }
        }

        //Verify a Platform Upgrade for another domain is not currently in progress.
        if (workflowStatus.isAnyWorkflowInProgress()) {
            logger.error("A Platform Upgrade not allowed since another Workflow is currently in progress.");

            Object[] msgArguments = new Object[]{};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.upgrade.not.allowed.due.to.inprogress.workflow",
                    "A Platform Upgrade is not allowed since another Workflow is currently in progress.",
                    msgArguments,
                    null);

            return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
        }

        // The synchronized block inside serializes starts across users sharing the same workflow
        // object, on top of the in-progress check above.
        try {


            //Don't allow more than one user to run the Platform Upgrade Workflow(s) simultaneously.
            synchronized (platformUpgradeWorkflow) {

                //Based on which of the domains the Upgrade Descriptor sees as running on this server, starts the correct workflow.


                //Need to create the correct factory and filename
                //Need to set the factory to the workflow
                //Need to create the dataContainer from the factory and also set the necessary values
                //Invoking the factory.createDataContainer does not need additional parameters.
                //Need to pass the DataContainer to the WorkflowFacade.createWorkflow

                Map<String, VMBean> mapOfVMs = TemplateParserUtils.getVirtualSystems(getParsedUpgradeDescriptor());

                AppRuntime appRuntime = AppRuntime.getInstance();

                WorkflowFactory factory = null;
                PlatformUpgradeWorkflowDataContainer dataContainer = null;
                WorkflowFacade workflowFacade = null;
                String workflowStateFilename = null;


                // The folder of the selected descriptor is handed to the workflow as its upgrade
                // URL.
                String downloadPath = FileUtil.getFilePath(selectedUpgradeDescriptor);

                // The workflow type depends only on which of the runtime DomU and Dom0 names
                // appear as VMs in the descriptor: DomU only gives CDOM, Dom0 only gives DOM0,
                // both give DOM0andCDOM.
                if (mapOfVMs.containsKey(appRuntime.getDomUName()) &&
                        !mapOfVMs.containsKey(appRuntime.getDom0Name())) {

                    factory = new PlatformUpgradeWorkflowFactoryImpl(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM, platformUpgradeWorkflow);


                    //Create data container
                    dataContainer = (PlatformUpgradeWorkflowDataContainer) factory.createDataContainer();

                    dataContainer.setManifestData(parsedManifestData);
                    dataContainer.setParsedDescriptor(getParsedUpgradeDescriptor());

                    dataContainer.setDownloadedUpgradeDescriptorFilenameWithFullPath(downloadedUpgradeDescriptorFilenameWithFullPath);

                    // A local template needs no download. The template name then comes from the
                    // uploaded descriptor, and the uploaded image is recorded as if it had been
                    // downloaded.
                    dataContainer.setDownloadNecessary(!getParsedUpgradeDescriptor().getIsLocalTemplate());

                    if (dataContainer.isDownloadNecessary()) {
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(downloadedUpgradeDescriptorFilenameWithFullPath));
                    } else {
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(uploadedUpgradeDescriptorFile));

                        //Set the uploaded image name within the downloadedInfo class just as if it had been downloaded.
                        DownloadedInfo downloadedInfo = new DownloadedInfo(getImageName());
                        dataContainer.setCdomDownloadedInfo(downloadedInfo);

                    }

                    dataContainer.setPlatformUpgradeURL(downloadPath);
                    dataContainer.setUdomDomainName(AppRuntime.getInstance().getDomUName());
                    dataContainer.setCurrentVersionData(AppRuntime.getInstance().getVersionData());


                    // Each type writes its progress to its own state file, so the saved state
                    // shows which kind of upgrade comes next.
                    workflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;
                } else if (mapOfVMs.containsKey(appRuntime.getDom0Name()) &&
                        !mapOfVMs.containsKey(appRuntime.getDomUName())) {

                    // Dom0 upgrades check HA again at start time and return to the search page if
                    // it is running.
                    HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();

                    if (haCommandExecutor.isRunning()) {
                        Object[] msgArguments = new Object[]{};
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR,
                                facesMessages,
                                "platform.upgrade.dom0.not.allowed.with.ha.running",
                                "Please Stop Failover before Starting the Dom0 upgrade.",
                                msgArguments,
                                null);

                        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
                    }

                    //The install method will be the same but the filename/state will be different so the saved
                    //state will be identifying that the next step is dom0 not CDOM.
                    factory = new PlatformUpgradeWorkflowFactoryImpl(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0, platformUpgradeWorkflow);


                    //Create data container
                    dataContainer = (PlatformUpgradeWorkflowDataContainer) factory.createDataContainer();

                    dataContainer.setManifestData(parsedManifestData);
                    dataContainer.setParsedDescriptor(getParsedUpgradeDescriptor());

                    dataContainer.setDownloadedUpgradeDescriptorFilenameWithFullPath(downloadedUpgradeDescriptorFilenameWithFullPath);

                    dataContainer.setDownloadNecessary(!getParsedUpgradeDescriptor().getIsLocalTemplate());

                    if (dataContainer.isDownloadNecessary()) {
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(downloadedUpgradeDescriptorFilenameWithFullPath));
                    } else {
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(uploadedUpgradeDescriptorFile));

                        //Set the uploaded image name within the downloadedInfo class just as if it had been downloaded.
                        DownloadedInfo downloadedInfo = new DownloadedInfo(getImageName());
                        dataContainer.setDom0DownloadedInfo(downloadedInfo);
                    }


                    dataContainer.setPlatformUpgradeURL(downloadPath);
                    dataContainer.setUdomDomainName(AppRuntime.getInstance().getDomUName());
                    dataContainer.setCurrentVersionData(AppRuntime.getInstance().getVersionData());


                    workflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;


                } else if (mapOfVMs.containsKey(appRuntime.getDom0Name()) &&
                        mapOfVMs.containsKey(appRuntime.getDomUName())) {

                    // The combined upgrade also blocks on a running HA service.
                    HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();

                    if (haCommandExecutor.isRunning()) {
                        Object[] msgArguments = new Object[]{};
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR,
                                facesMessages,
                                "platform.upgrade.dom0cdom.not.allowed.with.ha.running",
                                "Please Stop Failover before Starting the Dom0, Console Domain Combined upgrade.",
                                msgArguments,
                                null);

                        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
                    }

                    //The install method will be the same but the filename/state will be different so the saved
                    //state will be identifying that the next step is dom0 and CDom.
                    factory = new PlatformUpgradeWorkflowFactoryImpl(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0andCDOM, platformUpgradeWorkflow);

                    //Create data container
                    dataContainer = (PlatformUpgradeWorkflowDataContainer) factory.createDataContainer();

                    dataContainer.setManifestData(parsedManifestData);
                    dataContainer.setParsedDescriptor(getParsedUpgradeDescriptor());

                    dataContainer.setDownloadedUpgradeDescriptorFilenameWithFullPath(downloadedUpgradeDescriptorFilenameWithFullPath);

                    dataContainer.setDownloadNecessary(!getParsedUpgradeDescriptor().getIsLocalTemplate());

                    if (dataContainer.isDownloadNecessary()) {
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(downloadedUpgradeDescriptorFilenameWithFullPath));
                    } else {
                        // The combined branch records no DownloadedInfo for a local template.
                        dataContainer.setTemplateName(TemplateInstallUtilities.getTemplateNameFromTemplateFileName(uploadedUpgradeDescriptorFile));

                    }

                    dataContainer.setPlatformUpgradeURL(downloadPath);
                    dataContainer.setUdomDomainName(AppRuntime.getInstance().getDomUName());
                    dataContainer.setCurrentVersionData(AppRuntime.getInstance().getVersionData());

                    // Only the combined branch carries the Services VM data and the configuration
                    // choice into the container.
                    dataContainer.setConfigurationSelection(getConfigurationSelection());

                    dataContainer.setParsedServicesTemplateDescriptor(getServicesTemplateDescriptorForInstallation());
                    dataContainer.setDownloadedServicesTemplateDescriptorFilenameWithFullPath(getDownloadedServicesTemplateDescriptorFilenameWithFullPath());
                    dataContainer.setParsedServicesTemplateManifest(getParsedServicesTemplateManifestData());
                    // The Services VM is installed only when a services template was chosen and no
                    // services_vm domain exists yet.
                    dataContainer.setNeedToInstallSvcsVM(dataContainer.getParsedServicesTemplateDescriptor() != null &&
                            DataManager.getDataManager().getDomainDataset().getDomain("services_vm") == null);


                    workflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;

                }


                logger.info("\n\nStarting Platform Upgrade.....\n\n");

                //Workflow starting needs to occur in a 2 step process. 1. Workflow Facade create Workflow, 2. Invoke start()
                workflowFacade = new WorkflowFacadeImpl(workflowStateFilename, factory);
                // Starting happens in two steps: the facade creates the workflow from the
                // container and state file, then the workflow is initialized with that bean and
                // started.
                WorkflowBean workflowBean = workflowFacade.createWorkflow(dataContainer);
                platformUpgradeWorkflow.init(workflowBean);
                platformUpgradeWorkflow.start();

            }
            return "/common/workflow-display-status.action";

        } catch (Exception te) {
            logger.error("Error occurred while trying to perform a platform Upgrade. " + te.toString(), te);
            // Report the error and stop the workflow.
            Object[] msgArguments = new Object[]{};
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "platform.upgrade.unable.to.start.workflow",
                    "Unable to start the Platform Upgrade Workflow.",
                    msgArguments,
                    null);
            // The status is reset so the failed attempt does not count as a workflow in progress
            // and block later tries.
            workflowStatus.setWorkflowStatus(AllWorkflowsStatus.WorkflowType.PlatformUpgrade, AllWorkflowsStatus.WorkflowStatus.NotStarted);
            endConversation();
            return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
        }
    }

    //Validates the local upgrade template or manifest file that has been selected for local copy.
    private boolean validateUploadedFile(String uploadedFileName, String uploadedFileExtension, String fileType, byte[] localFileBytes, boolean ignoreChecksum) {
        // Checks run in order: blank name, wrong extension, empty bytes, then the manifest
        // checksum unless ignoreChecksum is set. The first failure sets the result, adds a message
        // and stops. A checksum failure returns before the closing log line.
        boolean result = true;
        if (StringUtils.isBlank(uploadedFileName)) {
            logger.error("Local " + fileType + " File Not Selected.");
            Object[] msgArguments = new Object[]{fileType};
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "local.file.not.specified",
                    "Local {0} file Not specified.",
                    msgArguments,
                    null);

            result = false;
        } else if (uploadedFileExtension != null && !uploadedFileName.endsWith(uploadedFileExtension)) {
            logger.error("File Extension for " + fileType + " must be " + uploadedFileExtension);
            Object[] msgArguments = new Object[]{fileType, uploadedFileExtension};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR,
                    facesMessages,
                    "local.file.extension.msg",
                    "File extension for {0} must be: {1}",
                    msgArguments,
                    null);

            result = false;
        } else {
            // A null or empty byte array means nothing arrived for this file, and it is reported
            // as an upload error.
            if (localFileBytes != null && localFileBytes.length >= 1) {

                //PlatformUpgrade Manifest do not have checksums values.  So the checksums don't need to be validated for them.
                if (!ignoreChecksum) {
                    FileValidationUtils fv = createFileValidator();

                    // Descriptor bytes are checked against parsedManifestData, which must already
                    // hold the freshly parsed manifest.
                    if (!fv.validateUploadedFileData(localFileBytes, uploadedFileName, parsedManifestData, facesMessages, fileType))
                        return false;
                }
            } else {
                logger.error("File for " + fileType + " could not be uploaded.");
                Object[] msgArguments = new Object[]{uploadedFileName, fileType};

                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR,
                        facesMessages,
                        "error.uploading.file",
                        "Error uploading file {0} for {1}",
                        msgArguments,
                        null);

                result = false;
            }
        }

        logger.info("validate Uploaded File: " + uploadedFileName + " with extension: [" + uploadedFileExtension + "] for  " + fileType + " was  " + (result ? "Successful" : "Unsuccessful"));
        return result;
    }


    @End
    private void endConversation() {
        // do nothing
    }


    /**
     * Returns true when the directory already exists or mkdir creates it. mkdir makes only the
     * last level, so a missing parent folder gives false. An existing plain file at that path also
     * returns true.
     */
    public boolean createBaseDir(String baseDirPath) {
        File baseDir = new File(baseDirPath);
        if (!baseDir.exists()) {
            if (!baseDir.mkdir())
                return false;
        }
        return true;
    }

    /**
     * Protected factory, like those below, so a subclass can supply its own wrapper, executor,
     * parser or validator.
     */
    protected DownloadWrapper createDownloadWrapper(String sourceFilenameWithFullPath) {
        return new DownloadWrapper(sourceFilenameWithFullPath);
    }

    protected DownloadWrapper createDownloadWrapper(String sourceFilenameWithFullPath, String targetPath) {
        return new DownloadWrapper(sourceFilenameWithFullPath, targetPath);
    }

    protected DomUCommandExecutor createDomUCommandExecutor() {
        return DomUCommandExecutorFactory.createDomUCommandExecutor();
    }


    protected Dom0CommandExecutor createDom0CommandExecutor() {
        return Dom0CommandExecutorFactory.createDom0CommandExecutor();
    }


    protected TemplateParser createTemplateParser() {
        return new TemplateParser();
    }

    protected ManifestParser createManifestParser() {
        return new VspManifestParser();
    }

    protected FileValidationUtils createFileValidator() {
        return new FileValidationUtils();
    }

    /**
     * Decides the page to be returned to the user. If a workflow is currently in progress
     * the workflow status page is returned, otherwise the upgrade descriptor search page.
     *
     * @return the page to navigate to
     */
    public String load() {
        // The in-progress check is the same shared status test the action methods use, so a
        // running workflow always redirects to its status page.
        logger.info("PlatformUpgradeAction.load() called.");

        if (workflowStatus.isAnyWorkflowInProgress()) {
            logger.error("A Platform Upgrade is currently in progress so re-directing to platform upgrade status page.");

            return "/common/workflow-display-status.action";
        }

        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
    }

    /**
     * True only when a services descriptor was parsed and its product section lists at least one
     * property.
     */
    public boolean displayPropsPanel() {
        return parsedServicesTemplateDescriptor != null && parsedServicesTemplateDescriptor.getProductSectionBean().getPropertyBeans().size() > 0;
    }

    public List<SelectItem> getPlatformUpgradeMedia() {
        return platformUpgradeMedia;
    }

    public void setPlatformUpgradeMedia(List<SelectItem> platformUpgradeMedia) {
        this.platformUpgradeMedia = platformUpgradeMedia;
    }

    /**
     * Poetic and http compare toString() without regard to case, so "HTTP" selects http. The
     * checks below compare name() exactly, so "USB" would not select usb.
     */
    public boolean isSelectedMediaPoetic() {
        if (VspSupportedMediaTypes.poetic.toString().equalsIgnoreCase(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelectedMediaHttp() {
        if (VspSupportedMediaTypes.http.toString().equalsIgnoreCase(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelectedMediaVspServer() {
        if (VspSupportedMediaTypes.vspserver.name().equals(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelectedMediaUSB() {
        if (VspSupportedMediaTypes.usb.name().equals(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelectedMediaCDDVD() {
        if (VspSupportedMediaTypes.cddvd.name().equals(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSelectedMediaLocal() {
        if (VspSupportedMediaTypes.localfilesystem.name().equals(selectedMedia)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Proxy settings are shown only for http and poetic, the two media that reach the network.
     */
    public boolean displayProxy() {
        return isSelectedMediaHttp() || isSelectedMediaPoetic();
    }

    public String getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(String selectedMedia) {
        this.selectedMedia = selectedMedia;
    }


    public String getPlatformUpgradeURL() {
        return platformUpgradeURL;
    }

    public void setPlatformUpgradeURL(String platformUpgradeURL) {
        this.platformUpgradeURL = platformUpgradeURL;
    }

    public byte[] getUpgradeDescriptorFile() {
        return upgradeDescriptorFile;
    }

    public void setUpgradeDescriptorFile(byte[] upgradeDescriptorFile) {
        this.upgradeDescriptorFile = upgradeDescriptorFile;
    }

    public String getUpgradeDescriptorName() {
        return upgradeDescriptorName;
    }

    public void setUpgradeDescriptorName(String upgradeDescriptorName) {
        this.upgradeDescriptorName = upgradeDescriptorName;
    }

    public String getManifestName() {
        return manifestName;
    }

    public void setManifestName(String manifestName) {
        this.manifestName = manifestName;
    }

    public byte[] getManifestFile() {
        return manifestFile;
    }

    public void setManifestFile(byte[] manifestFile) {
        this.manifestFile = manifestFile;
    }

    public FacesMessages getFacesMessages() {
        return facesMessages;
    }

    public void setFacesMessages(FacesMessages facesMessages) {
        this.facesMessages = facesMessages;
    }

    public String getUploadedUpgradeDescriptorFile() {
        return uploadedUpgradeDescriptorFile;

    }

    public void setUploadedUpgradeDescriptorFile(
            String uploadedUpgradeDescriptorFile) {
        this.uploadedUpgradeDescriptorFile = uploadedUpgradeDescriptorFile;
    }

    public String getUploadedManifestFile() {
        return uploadedManifestFile;
    }

    public void setUploadedManifestFile(String uploadedManifestFile) {
        this.uploadedManifestFile = uploadedManifestFile;
    }

    public TemplateBean getParsedUpgradeDescriptor() {
        return parsedUpgradeDescriptor;
    }

    public void setParsedUpgradeDescriptor(TemplateBean parsedUpgradeDescriptor) {
        this.parsedUpgradeDescriptor = parsedUpgradeDescriptor;
    }

    public PlatformUpgradeWorkflow getPlatformUpgradeWorkflowNew() {
        return platformUpgradeWorkflow;
    }

    public void setPlatformUpgradeWorkflowNew(PlatformUpgradeWorkflow platformUpgradeWorkflow) {
        this.platformUpgradeWorkflow = platformUpgradeWorkflow;
    }

    public AllWorkflowsStatus getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(AllWorkflowsStatus workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public String getSelectedUpgradeDescriptor() {
        return selectedUpgradeDescriptor;
    }

    public void setSelectedUpgradeDescriptor(String selectedUpgradeDescriptor) {
        this.selectedUpgradeDescriptor = selectedUpgradeDescriptor;
    }

    public ManifestData getParsedManifestData() {
        return parsedManifestData;
    }

    public void setParsedManifestData(ManifestData manifestData) {
        this.parsedManifestData = manifestData;
    }

    public String getDownloadedUpgradeDescriptorFilenameWithFullPath() {
        return downloadedUpgradeDescriptorFilenameWithFullPath;
    }

    public void setDownloadedUpgradeDescriptorFilenameWithFullPath(String downloadedUpgradeDescriptorFilenameWithFullPath) {
        this.downloadedUpgradeDescriptorFilenameWithFullPath = downloadedUpgradeDescriptorFilenameWithFullPath;
    }

    public String getDownloadedManifestFilenameWithFullPath() {
        return downloadedManifestFilenameWithFullPath;
    }

    public void setDownloadedManifestFilenameWithFullPath(String downloadedManifestFilenameWithFullPath) {
        this.downloadedManifestFilenameWithFullPath = downloadedManifestFilenameWithFullPath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public long getImageFileSize() {
        return imageFileSize;
    }

    public void setImageFileSize(long imageFileSize) {
        this.imageFileSize = imageFileSize;
    }

    public UploadItem getUploadedImageFileItem() {
        return uploadedImageFileItem;
    }

    public void setUploadedImageFileItem(UploadItem uploadedImageFileItem) {
        this.uploadedImageFileItem = uploadedImageFileItem;
    }

    /**
     * Calls getWorkflowProgressSummary on the workflow, then returns the log page.
     */
    public String viewLogs() {
        this.platformUpgradeWorkflow.getWorkflowProgressSummary();

        return "/sysmaint/platformupgrade/view-logs.xhtml";
    }

    /**
     * Returns a new list on each call, so changes made to it do not reach puDomainBeanMap.
     */
    public List<PlatformUpgradeDomainBean> getPuDomainBeanList() {
        return new ArrayList<PlatformUpgradeDomainBean>(puDomainBeanMap.values());
    }

    public void setPuDomainBeanList(List<PlatformUpgradeDomainBean> puDomainBeanList) {
        this.puDomainBeanList = puDomainBeanList;
    }


    //associated with installing a Services VM
    public String getServicesTemplateDescriptorFilenameWithFullPath() {
        return servicesTemplateDescriptorFilenameWithFullPath;
    }

    public void setServicesTemplateDescriptorFilenameWithFullPath(String name) {
        servicesTemplateDescriptorFilenameWithFullPath = name;
    }

    public String getServicesTemplateManifestFilenameWithFullPath() {
        return servicesTemplateManifestFilenameWithFullPath;
    }

    public void setServicesTemplateManifestFilenameWithFullPath(String name) {
        servicesTemplateManifestFilenameWithFullPath = name;
    }

    public TemplateBean getParsedServicesTemplateDescriptor() {
        return parsedServicesTemplateDescriptor;
    }

    public void setParsedServicesTemplateDescriptor(TemplateBean parsedServicesTemplateDescriptor) {
        this.parsedServicesTemplateDescriptor = parsedServicesTemplateDescriptor;
    }

    public ManifestData getParsedServicesTemplateManifestData() {
        return parsedServicesTemplateManifestData;
    }

    public void setParsedServicesTemplateManifestData(ManifestData parsedServicesTemplateManifestData) {
        this.parsedServicesTemplateManifestData = parsedServicesTemplateManifestData;
    }

    public String getDownloadedServicesTemplateDescriptorFilenameWithFullPath() {
        return downloadedServicesTemplateDescriptorFilenameWithFullPath;
    }

    public void setDownloadedServicesTemplateDescriptorFilenameWithFullPath(String downloadedServicesTemplateDescriptorFilenameWithFullPath) {
        this.downloadedServicesTemplateDescriptorFilenameWithFullPath = downloadedServicesTemplateDescriptorFilenameWithFullPath;
    }

    public String getDownloadedServicesTemplateManifestFilenameWithFullPath() {
        return downloadedServicesTemplateManifestFilenameWithFullPath;
    }

    public void setDownloadedServicesTemplateManifestFilenameWithFullPath(String downloadedServicesTemplateManifestFilenameWithFullPath) {
        this.downloadedServicesTemplateManifestFilenameWithFullPath = downloadedServicesTemplateManifestFilenameWithFullPath;
    }

    public boolean isMultipleConfigurations() {
        return multipleConfigurations;
    }

    public void setMultipleConfigurations(boolean multipleConfigurations) {
        this.multipleConfigurations = multipleConfigurations;
    }

    public ConfigurationBean getSelectedConfiguration() {
        return selectedConfiguration;
    }

    public void setSelectedConfiguration(ConfigurationBean selectedConfiguration) {
        this.selectedConfiguration = selectedConfiguration;
    }

    public TemplateBean getServicesTemplateDescriptorForInstallation() {
        return servicesTemplateDescriptorForInstallation;
    }

    public void setServicesTemplateDescriptorForInstallation(TemplateBean templateDescriptorForInstallation) {
        this.servicesTemplateDescriptorForInstallation = templateDescriptorForInstallation;
    }

    /**
     * Releases a CD/DVD or USB device that a successful search left mounted, then returns to the
     * search page. Other media need no cleanup.
     */
    public String cancel() {
        logger.info("PlatformUpgradeAction.cancel() called.");

        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

        if (isSelectedMediaCDDVD()) {
            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000);
        } else if (isSelectedMediaUSB()) {
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000);

        }

        return "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";
    }

    /**
     * The title names the device or service label for CD/DVD, USB and poetic, or the searched
     * location for other media. The English text is a fallback when the resource bundle lacks the
     * key.
     */
    public String getSelectUpgradeDescriptorTitle() {
        String location = null;

        if (isSelectedMediaCDDVD() || isSelectedMediaUSB() || isSelectedMediaPoetic()) {
            location = MediaSelectorBuilder.getLable(selectedMedia, selectedMedia);
        } else {
            location = platformUpgradeURL;
        }

        return MessageDisplayUtil.constructMessageFromResourceBundle("upgrade_template_choose_from",
                "Select Upgrade Template From " + location, new Object[]{location});
    }

    public TreeNode<Downloadable> getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode<Downloadable> rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * Always true, so the descriptor tree renders fully expanded.
     */
    public Boolean isTreeOpened() {
        return true;
    }

    /**
     * Sets platformUpgradeURL to the fixed location for http, vspserver, CD/DVD or USB. Poetic and
     * local filesystem leave it unchanged.
     */
    @Begin(join = true)
    public void reloadLocationForMedia() {
        if (isSelectedMediaHttp())
            platformUpgradeURL = PlatformUpgradeConstants.PLATFORM_UPGRADE_LOCATION_URL;
        else if (isSelectedMediaVspServer())
            platformUpgradeURL = TemplateConfig.TEMPLATE_SERVER_LOCATION;
        else if (isSelectedMediaCDDVD())
            platformUpgradeURL = TemplateConfig.TEMPLATE_CDROM_LOCATION;
        else if (isSelectedMediaUSB())
            platformUpgradeURL = TemplateConfig.TEMPLATE_USB_LOCATION;
    }

    /*
    Message naming the PLDS group ID used last time, or null if there is none
     */
    public String getPldsGroupId() {
        String message = null;

        // Also requires poetic media, so a group ID left from an earlier poetic search is not
        // shown for other media.
        if (isSelectedMediaPoetic() &&
                pldsGroupId != null &&
                !pldsGroupId.trim().equals("")) {
            message = MessageDisplayUtil.constructMessageFromResourceBundle("plds_group_id",
                    "The PLDS Group ID that was used last time is " + pldsGroupId, new Object[]{pldsGroupId});
        }

        return message;
    }


    /**
     * Returns mockConversation when it is set, otherwise the current Seam conversation.
     */
    private Conversation getConversationInstance() {
        if (mockConversation != null)
            return mockConversation;

        return Conversation.instance();
    }


    //for Multiple Configurations Section in Descriptor

    public List<ConfigurationBean> getConfigurationBeansForGUI() {
        // Needs a parsed services descriptor with a deployment option section; it is meant for
        // pages shown when multipleConfigurations is set.
        return getParsedServicesTemplateDescriptor().getDeploymentOptionSectionBean().getConfigurationBeans();
    }


    public ConfigurationBean getConfigurationSelection() {
        return configurationSelection;
    }

    public void setConfigurationSelection(ConfigurationBean configurationSelection) {
        this.configurationSelection = configurationSelection;
    }


}
