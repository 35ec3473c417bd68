package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.common.workflow.impl.WorkflowImpl;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.servlet.VspCpServlet;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.WebHookBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ManifestData;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * Template Install Workflow class which sets up various tasks and runs the
 * Install workflow
 */

public class TemplateInstallWorkflow extends WorkflowImpl {
    
    /** The logger for this class */
    private static transient Logger logger = LoggerHelper.getLogger(TemplateInstallWorkflow.class);

    /** Unique serial version id */
    private static final long serialVersionUID = 1L;

    /** The ovf file name to install from */
    private String ovfFilename;

    /** URL/mount where the template is located on the hard drive */
    private String templateLocationURL;

    /** Bean of the new template */
    private TemplateBean newTemplateBean;

    /** Bean of the old template. Only used in upgrade case */
    private TemplateBean oldTemplateBean;

    /** Old OVF file name - path where it resides on the system */
    private String oldOvfFilename;

    /** Properties file from the previous Template deployment */
    private Properties oldProperties;

    /** If the upgrade is from an ISO or OVA stored in the local drive **/
    private String templateInstallMedia;

    /** Who is initiating the installation */
    private String user;

    /** Upgrade MAC Address Preserver */
    private UpgradeMacAddressPreserver upgradeMacAddressPreserver;

    /** directory where template data resides */
    private String templateRepositoryLocation;

    /** Manifest data */
    private ManifestData parsedManifest;

    /** Holders of the downloaded image locations, keyed by image file name */
    private Map<String, StringHolder> imageLocnHolders = new HashMap<String, StringHolder>();

    /** Object to store information regarding Preinstall plug-in */
    private PreinstallPluginProvider preinstallPluginProvider;

    /** Object to manage the commit / rollback choice */
    private CommitOrRollbackProviderImpl commitOrRollbackProvider;

    /** The VM shutdown request/decision fields, set only in case of a template upgrade. */
    private VMShutdownRequest vmShutdownRequest = new VMShutdownRequest();

    /** Old template vms to upgrade on template upgrade */
    private List<VMBean> oldVmsToUpgradeOnTemplateUpgrade;

    /** List of newly installed vms that are copies of the VMs in previous template with upgraded versions **/
    private List<VMBean> upgradedVmsOnTemplateUpgrade;

    /** List of newly installed vms on template upgrade */
    private List<VMBean> newVmsOnTemplateUpgrade;

    /** List of  VMs in old template which does not exist in the new template **/
    private List<VMBean> deletedVmsOnTemplateUpgrade;

    /**
     * Map of list of image download tasks per VM. Note that the same image
     * could be used across VMs in multiple disks.
     */
    private Map<String, List<Callable<Boolean>>> imageDownloadTasks = new HashMap<String, List<Callable<Boolean>>>();

    /** Map of vm install tasks per vm name */
    private Map<String, Callable<Boolean>> vmInstallTasks = new HashMap<String, Callable<Boolean>>();

    /**
     * Map of disk vs image location holder that holds the location where the
     * disk image is downloaded from the source. The reason we deviated from the
     * diskBean.getFileBean() reference is because the images are downloaded
     * asynchronously and the actual image location can be determined only when
     * the download of the given data object is complete.
     * 
     * This map is populated by populateImageLocationHolderForDisk while the
     * download tasks are created.
     */
    private Map<String, StringHolder> diskBeanToImageLocationHolderMap = new HashMap<String, StringHolder>();

    /**
     * Name of the sp-context-info file
     */
    private static String SP_CONTEXT_FILENAME = "sp-context-info.txt";
    
    /**
     * Parameter name for the SP context file name
     */
    public static final String SP_CONTEXT_FILENAME_PARAM = "SP_CTX_FILENAME";
    
    /** SP Context FullPath */
    private String spContextFilePath;
    
    /**
     * Task reference to the first task that does not require downloads.
     */
    private Callable<Boolean> firstNonImageDownloadTask = null;

    /**
     * Constructor for use during de-serialization
     */
    protected TemplateInstallWorkflow() {
	// Used only when the workflow is restored from its serialized form; the fields come from that
	// data and no tasks are added here.
	super(TemplateConfig.TEMPLATE_LOCK_FILE);
    }

    /**
     * Constructor for installer
     * 
     * @param ovfFilename
     *            path of the unpacked ovf file
     * @param templateLocationURL
     *            URL where the packed ovf/ova resides
     * @param newTemplateBean
     *            the new Template bean
     * @param oldTemplateBean
     *            the old Template bean for upgrades
     * @param oldOvfFilename
     *            ovf file name of the old version
     * @param oldProperties
     *            the properties file of the previous installation
     * @param templateInstallMedia
     *            if templates are instsalled from an ovf in a local media (ISO
     *            or OVA on a USB device)
     * @param user
     *            user who initiated the installation
     */
    protected TemplateInstallWorkflow(String ovfFilename, String templateLocationURL, TemplateBean newTemplateBean,
	    TemplateBean oldTemplateBean, String oldOvfFilename, Properties oldProperties, String templateInstallMedia,
	    String user, String templateRepositoryLocation, ManifestData parsedManifest,
	    boolean waitingForDecisionOnVMShutdownRequested) {
	super(TemplateConfig.TEMPLATE_LOCK_FILE);
	this.ovfFilename = ovfFilename;
	this.templateLocationURL = templateLocationURL;
	this.newTemplateBean = newTemplateBean;
	this.oldTemplateBean = oldTemplateBean;
	this.oldOvfFilename = oldOvfFilename;
	this.oldProperties = oldProperties;
	this.templateInstallMedia = templateInstallMedia;
	this.user = user;
	this.templateRepositoryLocation = templateRepositoryLocation;
	this.parsedManifest = parsedManifest;
	// Set before addTasks, which reads this flag to decide whether to add the shutdown
	// confirmation task.
	this.vmShutdownRequest.setWaitForDecisionRequested(waitingForDecisionOnVMShutdownRequested);
	// The providers and the MAC preserver are created before addTasks so the tasks built there
	// share these same instances with the getters below.
	this.preinstallPluginProvider = new PreinstallPluginProviderImpl();
	this.commitOrRollbackProvider = new CommitOrRollbackProviderImpl();
	this.upgradeMacAddressPreserver = new UpgradeMacAddressPreserver();
	// The directory string is joined directly to the file name, so it must end with a separator
	// for the file to land inside the template directory.
	spContextFilePath = newTemplateBean.getTemplateDirectory() + SP_CONTEXT_FILENAME;
	
	// in case this is an upgrade, find the vms to upgrade, add and delete.
	if (isUpgrade()) {
	    // These four lists are only computed on upgrade, and before addTasks, which reads them. On
	    // a fresh install they stay null and are never read.
	    oldVmsToUpgradeOnTemplateUpgrade = VMBeanComparator.findVmsToUpgradeOnTemplateUpgrade(
		    oldTemplateBean.getVmBeans(), newTemplateBean.getVmBeans());
	    upgradedVmsOnTemplateUpgrade = VMBeanComparator.findUpgradedVmsOnTemplateUpgrade(
		    oldTemplateBean.getVmBeans(), newTemplateBean.getVmBeans());
	    newVmsOnTemplateUpgrade = VMBeanComparator.findNewVmsInstalledOnTemplateUpgrade(
		    oldTemplateBean.getVmBeans(), newTemplateBean.getVmBeans());
	    deletedVmsOnTemplateUpgrade = VMBeanComparator.findDeletedVmsOnTemplateUpgrade(oldTemplateBean
		    .getVmBeans(), newTemplateBean.getVmBeans());

	}

	logger.info("TemplateInstallWorkflow created:\n    ovfFilename=" + this.ovfFilename
		+ "\n    templateLocationURL=" + this.templateLocationURL + "\n    newTemplateBean="
		+ this.newTemplateBean + "\n    oldTemplateBean=" + this.oldTemplateBean + "\n    oldOvfFilename="
		+ this.oldOvfFilename + "\n    oldProperties=" + this.oldProperties + "\n    templateInstallMedia="
		+ this.templateInstallMedia + "\n    user=" + this.user + "\n    templateRepositoryLocation="
		+ this.templateRepositoryLocation + "\n    parsedManifest=" + this.parsedManifest
		+ "\n    vmShutdownRequest.waitForDecisionRequested=" + 
		waitingForDecisionOnVMShutdownRequested);

	addTasks();
	// Must run after addTasks, because it reads imageDownloadTasks, vmInstallTasks and
	// firstNonImageDownloadTask, which addTasks fills in.
	setupTaskDependenciesToRunConcurrently();
    }

    /**
     * Function specifying all the tasks involved in Template Install Workflow
     */
    private void addTasks() {
	// Template install/upgrade is not allowed while HA is running.
	boolean isFailoverRunning = isHaRunning();
	// Throwing here aborts construction, so no workflow exists to start. isHaRunning returns false
	// on any error, so an unreadable HA state does not block the install.
	if (isFailoverRunning) {
	    String msg = "Cannot run template install/upgrade while HA is running";
	    logger.error(msg);
	    throw new RuntimeException(msg);
	}

	// Currently, no tasks before install started.
	List<VMBean> vms;
	List<VMBean> oldVmsChanged = new ArrayList<VMBean>();
	if (isUpgrade()) {
	    vms = new ArrayList<VMBean>();
	    vms.addAll(upgradedVmsOnTemplateUpgrade);
	    vms.addAll(newVmsOnTemplateUpgrade);
	    oldVmsChanged.addAll(oldVmsToUpgradeOnTemplateUpgrade); 
	    oldVmsChanged.addAll(deletedVmsOnTemplateUpgrade);
	} else {
	    vms = newTemplateBean.getVmBeans();
	}

	// Set of tasks that can be executed when install starts in parallel.
	// start of with just the VM download tasks.

	List<DownloadTaskInfo> downloadTasks = createImageDownloadTasks(vms);
	for (DownloadTaskInfo downloadTaskInfo : downloadTasks) {
	    addTask("template_task_desc_download", downloadTaskInfo.listOfVMs,
		    downloadTaskInfo.task);
	}

	// upgrade tasks.
	if (isUpgrade()) {
	    
	    // If VM shutdown request requires user's decision then add task that waits for
	    // the decision.  This must be executed before backup.
	    Callable<Boolean> task = null;
	    // The confirmation task becomes the step every image download waits for (see
	    // setupTaskDependenciesToRunConcurrently), so no download starts before the user decides.
	    if (this.getVmShutdownRequest().isWaitForDecisionRequested()) {
		task = addTask("template_task_desc_confirm_vm_shutdown", new WaitUserConfirmationForVMShutdownTask(
			this.getVmShutdownRequest()));
		// This is what should be waited for before running any download tasks.
		this.firstNonImageDownloadTask = task;
	    }

	    // Backup of VMs and image files themselves.
	    task = addTask("template_task_desc_backup_before_upgrade", new BackupBeforeUpgradeTask(
		    upgradeMacAddressPreserver, oldOvfFilename, oldProperties, oldTemplateBean, newTemplateBean,
		    templateInstallMedia, oldVmsChanged, oldVmsToUpgradeOnTemplateUpgrade));
	    
	    // If the VM shutdown decision is not requested then this is waited for before running downloads
	    if (!this.getVmShutdownRequest().isWaitForDecisionRequested()) {
		// This is what should be waited for before running any download tasks.
		this.firstNonImageDownloadTask = task;
	    }
	}

	// Non-image download tasks 
	Callable<Boolean> task = null;
	if (isFailoverRunning) {
	    // check if failover is ready if this is an update
	    task = addTask("template_task_desc_check_failover", new CheckFailoverReadyTask());
	    if (firstNonImageDownloadTask == null) 
		firstNonImageDownloadTask = task;
	}
	
	// Download plugins
	task = addTask("template_task_desc_download_vm_plugins", 
	    new DownloadPluginTask(ovfFilename,
	       templateRepositoryLocation, templateLocationURL, parsedManifest,
	       newTemplateBean));
	// Only claimed here if no earlier upgrade step took it. On a fresh install this plugin
	// download task is the first non-download task, so firstNonImageDownloadTask is never null
	// after this point.
	if (firstNonImageDownloadTask == null) {
	    // This is what should be waited for before running any download tasks.
	    this.firstNonImageDownloadTask = task;
	}
	
	// Preinstall plugin tasks
	if (doesTemplateHavePreinstallPlugin()) {
		task = addTask("template_task_desc_check_plugin", new CheckForPreInstallPluginTask(newTemplateBean, isUpgrade(), preinstallPluginProvider, user, spContextFilePath));
		task = addTask("template_task_desc_download_plugin", new DownloadPreinstallPluginTask(
			ovfFilename, templateLocationURL, templateRepositoryLocation, parsedManifest, preinstallPluginProvider,
			newTemplateBean));			
		task = addTask("template_task_desc_deploy_plugin", new DeployPreInstallPluginTask(ovfFilename, newTemplateBean, preinstallPluginProvider));			
		task = addTask("template_task_desc_wait_plugin_confirmation", new WaitPreInstallPluginConfirmationTask(preinstallPluginProvider));			
		task = addTask("template_task_desc_undeploy_plugin", new UndeployPreInstallPluginTask(preinstallPluginProvider));
	}

	// config stuff for the new template.
	if (shouldAddEpwPropertiesProcessingTask()) {
	    task = addTask("template_task_desc_epw_properties_processing", new EPWPropertiesProcessingTask(newTemplateBean));			
	}
	task = addTask("template_task_desc_configure_network", new NetworkConfigurationTask(newTemplateBean));
	task = addTask("template_task_desc_install_plugins", new InstallPluginsTask(newTemplateBean));

	// install stuff.
	for (VMBean v : vms) {
	    boolean hasDNicAssigned = false;
	    for (DedicatedNic dNic : v.getNicBeans()) {
		if (dNic.isAssigned())
		    hasDNicAssigned = true;
	    }
	    if (hasDNicAssigned) {
		task = addTask("template_task_desc_dedicated_nic", v.getName(), new DedicatedNicTask(v));
	    }

	    // The install task reads the disk to image-location holders filled by
	    // createImageDownloadTasks. It is later made to wait for that VM's download tasks, so the
	    // holders are set before it runs.
	    task = addTask("template_task_desc_install_vm", v.getName(), new InstallSingleImageTask(v, oldTemplateBean,
		    newTemplateBean, diskBeanToImageLocationHolderMap, isUpgrade(), upgradeMacAddressPreserver));
	    // Keyed by VM name; a second VM with the same name replaces the first entry and loses its
	    // download prerequisites.
	    vmInstallTasks.put(v.getName(), task);
	}

	task = addTask("template_task_desc_restart_network", new RestartNetworkTask());
	task = addTask("template_task_desc_start_vms", new StartVmsTask(vms));

	// Wait for VMs to stabilize after install, before running postinstall.
	task = addTask("template_task_desc_wait_for_vms", new WaitUntilSystemStabilisedTask(newTemplateBean));
	task = addTask("template_task_desc_run_postinstall", new RunPostInstallPluginTask(newTemplateBean, isUpgrade(), spContextFilePath));

	// started up the VMs,need to run refreshvms to get the
	// in sync with disk sync in drbd since the VM creation has changed the
	// DRBD entries
	if (isFailoverRunning) {
	    task = addTask("template_task_desc_refresh_vms", new RefreshVMSTask());
	    for (VMBean vm : newTemplateBean.getVmBeans()) {
		task = addTask("template_task_desc_drbd_disk_sync_vm", vm.getName(), new SyncVMDrbdResourcesTask(vm));
	    }
	}

	// restore vm's up-data after upgrade
	if (isUpgrade()) {
	    // restore vm's local data, and image files(vmdk, disk files) prior to committing
	    // these upgraded vms, if upgrade fails and rolls-back, the data and image files are restored in roll-back phase
	    task = addTask("template_task_desc_restore_vmdata", new RestoreVmDataTask(oldVmsToUpgradeOnTemplateUpgrade));
	    
	    // wait for user's commit or roll-back decision 
	    task = addTask("template_task_desc_wait_commit_rollback_decision_upgrade", 
		    	new WaitCommitRollbackDecisionTask(commitOrRollbackProvider));

	    // user commits the changes, so delete backup
	    task = addTask("template_task_desc_commit_rollback_install", new UserCommitTask(user, oldVmsChanged));
	}
	
	task = addTask("template_task_desc_finalize_installation", new FinalizeInstallationTask(ovfFilename,
		newTemplateBean, templateInstallMedia, oldTemplateBean, isUpgrade(), user));

    }

    /**
     * Delete the SP context file
     */
    private void deleteSPContextFile() {
	File file = new File(spContextFilePath);
	
	if (file.exists()) {
	    file.delete();
	}
	
    }
    
    /**
     * Writes the SP context file with the install/upgrade details.
     */
    private void createSPContextFile() {
	final String SP_CTX_IS_UPGRADE_KEY = "SP_CTX_IS_UPGRADE";
	final String SP_CTX_MODIFIED_VMS_KEY = "SP_CTX_MODIFIED_VMS";
	final String SP_CTX_NEW_VMS_KEY = "SP_CTX_NEW_VMS";
	final String SP_CTX_PREVIOUS_VERSION_KEY = "SP_CTX_PREVIOUS_VERSION";
	// Any earlier file is removed first so a failed write below cannot leave stale content behind.
	deleteSPContextFile();
	Properties props = new Properties();
	props.put(SP_CTX_IS_UPGRADE_KEY, isUpgrade() ? "yes" : "no");

	if (isUpgrade()) {
	    // Upgrades VMs
	    String vmsUpgradedList = "";
	    // Comma-joined without spaces, e.g. VMs "vm1" and "vm2" give "vm1,vm2". An empty list
	    // stores an empty string.
	    for (VMBean upgradedVm : upgradedVmsOnTemplateUpgrade) {
		if (vmsUpgradedList.length() > 0)
		    vmsUpgradedList += ",";
		vmsUpgradedList += upgradedVm.getName();
	    }
	    props.put(SP_CTX_MODIFIED_VMS_KEY, vmsUpgradedList);

	    // New VMs
	    String newVmsList = "";
	    for (VMBean newVm : newVmsOnTemplateUpgrade) {
		if (newVmsList.length() > 0)
		    newVmsList += ",";
		newVmsList += newVm.getName();
	    }
	    props.put(SP_CTX_NEW_VMS_KEY, newVmsList);

	    // Previous version
	    props.put(SP_CTX_PREVIOUS_VERSION_KEY, oldTemplateBean.getProductSectionBean().getVersion());
	}
	// The template directory may not exist yet on a fresh install, and the stream below needs it.
	FileUtil.createDirectory(this.newTemplateBean.getTemplateDirectory());

	FileOutputStream spContextFileStream = null;
	try {
	    spContextFileStream = new FileOutputStream(spContextFilePath);
	    props.store(spContextFileStream, null);
	} catch (IOException e) {
	    // A write failure is only logged; start still launches the workflow.
	    logger.error("Unable to create the SP Context File -" + e.getMessage());
	} finally {
	    if (spContextFileStream != null) {
		try {
		    // A close failure is ignored because the properties have already been written or the
		    // error was logged above.
		    spContextFileStream.close();
		} catch (IOException ioe) {

		}
	    }
	}
    }

    /**
     * Inner class which provides properties related to DownloadTask for given
     * list of VMs.
     */
    protected static class DownloadTaskInfo {
	Callable<Boolean> task;
	String listOfVMs;

	public DownloadTaskInfo(Callable<Boolean> task, String listOfVMs) {
	    this.task = task;
	    this.listOfVMs = listOfVMs;
	}
    }

    /**
     * Create download tasks for the given list of VMs. There can be only one
     * task per image because the FileBean is used for all purpose while
     * processing this file. This removes the confusion.
     * 
     * The function also populates the imageLocnHolders map.
     * 
     * @param vmBeans
     * @return one DownloadTaskInfo per image, with the names of the VMs that
     *         use it
     * 
     * @see imageLocnHolders
     */
    protected List<DownloadTaskInfo> createImageDownloadTasks(List<VMBean> vmBeans) {
	List<DownloadTaskInfo> ret = new ArrayList<DownloadTaskInfo>();

	Map<String, String> fileToVmNames = new TreeMap<String, String>();
	Map<String, Callable<Boolean>> fileToDownloaderTaskMap = new TreeMap<String, Callable<Boolean>>();

	// Create a Download Task for each image, two VMs may need the same image.
	for (VMBean v : vmBeans) {
	    List<FileBean> imageFilenameList = new ArrayList<FileBean>();
	    for (DiskBean disk : v.getDiskBeans()) {
		// Preserved disks keep their existing image and disks without a file bean have nothing to
		// fetch, so neither gets a download task.
		if (!TemplateParserUtils.isDiskPreserved(disk.getId(), oldTemplateBean, newTemplateBean)
			&& disk.getFileBean() != null)
		    imageFilenameList.add(disk.getFileBean());
	    }

	    String imageFilename = null;
	    // An existing list is reused, so a VM name seen twice accumulates tasks in one list.
	    List<Callable<Boolean>> taskListForVm = imageDownloadTasks.get(v.getName());

	    if (taskListForVm == null) {
		taskListForVm = new ArrayList<Callable<Boolean>>();
	    }

	    for (FileBean imageFileBean : imageFilenameList) {

		logger.info("createImageDownloadTasks: Processing fileBean: [" + imageFileBean.getId()
			+ "] for VM: [" + v.getName() + "]");
		imageFilename = imageFileBean.getHref();

		Callable<Boolean> task = null;
		// One holder per image href, shared by every VM and disk using that image, so all of them
		// see the location once the single download finishes.
		if (!this.imageLocnHolders.containsKey(imageFilename)) {
		    logger.info("createImageDownloadTasks: imageLocnHolders does not contain [" + imageFilename
			    + "] so adding it to imageLocnHolders");
		    this.imageLocnHolders.put(imageFilename, new StringHolder());
		}

		// Images are deduplicated within this call. If VMs "a" and "b" both use "x.vmdk", one task
		// is created and its VM list becomes "a, b".
		if (fileToDownloaderTaskMap.containsKey(imageFilename)) {
		    logger.info("There is already a task downloading " + imageFilename);
		    task = fileToDownloaderTaskMap.get(imageFilename);
		    String vmNames = fileToVmNames.get(imageFilename);
		    vmNames += ", " + v.getName();
		    fileToVmNames.put(imageFilename, vmNames);
		    logger.info("This download task is looking after VMs:" + vmNames);
		} else {
		    logger.info("Create DownloadTask for " + imageFilename);
		    task = new DownloadTask(templateLocationURL, imageFilename, this.templateRepositoryLocation,
			    this.parsedManifest, imageLocnHolders.get(imageFilename));
		    fileToDownloaderTaskMap.put(imageFilename, task);
		    fileToVmNames.put(imageFilename, v.getName());
		}
		// The same task object can sit in several VMs' lists, so setup later sets its priority and
		// prerequisites more than once.
		taskListForVm.add(task);
		imageDownloadTasks.put(v.getName(), taskListForVm);

		// populate a map of diskBean to image locn holder -- The reason
		// for this hack is because diskBeans cannot
		// be overwritten once the download is complete only after the
		// download is complete the actual downloaded image
		// location would be populated in the image location holder. And
		// once the download is complete, the dataobject
		// as described in the OVF cannot be used as it points to the
		// location where the images are on the remote
		// HTTP source.
		populateImageLocationHolderForDisk(v, imageFileBean, imageLocnHolders.get(imageFilename));
	    }

	}

	// The TreeMap makes the returned list ordered by image href, which fixes the order the
	// download tasks are added.
	for (String imageFilename : fileToDownloaderTaskMap.keySet()) {
	    Callable<Boolean> task = fileToDownloaderTaskMap.get(imageFilename);
	    String vmNames = fileToVmNames.get(imageFilename);
	    ret.add(new DownloadTaskInfo(task, vmNames));
	}

	return ret;
    }

    /**
     * Sets task priorities and dependencies so that they can run concurrently
     * without affecting correctness.
     */
    private void setupTaskDependenciesToRunConcurrently() {
	logger.info("Setting up task dependencies to run concurrently, imageDownloadTasks.size = ["
		+ imageDownloadTasks.size() + "]");

	for (Iterator<List<Callable<Boolean>>> downloadTasksForAllVmsIter = imageDownloadTasks.values().iterator(); downloadTasksForAllVmsIter
		.hasNext();) {
	    List<Callable<Boolean>> downloadTasksForOneVm = downloadTasksForAllVmsIter.next();
	    for (Callable<Boolean> task : downloadTasksForOneVm) {
		// Clear prerequisites...

		if (templateLocationURL.startsWith("http")) {
		    clearPrerequisites(task);
		}
		// Preference to downloads.
		setPriority(task, -1);
		// On an upgrade that waits for the user's shutdown decision, every download waits for the
		// confirmation task.
		if (isUpgrade() && this.getVmShutdownRequest().isWaitForDecisionRequested()) {
		    this.addPrerequisite(task, firstNonImageDownloadTask);
		}
		
	    }
	}

	// Image install tasks - now add dependency on appropriate image.
	for (String vmName : vmInstallTasks.keySet()) {
	    // add prerequisites from install task to image installation task.
	    if (imageDownloadTasks.get(vmName) != null) {
		for (Callable<Boolean> downloadTask : imageDownloadTasks.get(vmName)) {
		    addPrerequisite(vmInstallTasks.get(vmName), downloadTask);
		}
	    }
	}

	// clear pre-requisites for this, we are retaining sequential nature.
	clearPrerequisites(firstNonImageDownloadTask);
    }

    /**
     * Skip if HA information retrieval fails.
     * 
     * @return true if running, false if not running or not available (yet) or
     *         error
     */
    private boolean isHaRunning() {
	try {
	    HaDataProvider haDataProvider = HaDataProviderFactory.getDataProvider();
	    // Throwable is caught so any failure, including an unavailable provider, reads as "not
	    // running".
	    return haDataProvider.getHaInfoBean().isRunning();
	} catch (Throwable e) {
	    logger.error("isHaRunning caught", e);
	    return false;
	}
    }

    /**
     * Writes the SP context file and runs the workflow in a new thread.
     */
    public void start() {
	// Cleared again in workflowFinished.
	VspCpServlet.setTemplateLocation(templateLocationURL);
	// Written before the thread starts so the tasks given spContextFilePath find the file;
	// workflowFinished deletes it.
	createSPContextFile();
	Thread t = new Thread(this, "TemplateInstallWorkflow");
	t.start();
    }

    /**
     * Check to see if the new template has a web hook bean of the preinstall
     * plugin type
     * 
     * @return whether the new template has a preinstall plug-in defined
     */
    private boolean doesTemplateHavePreinstallPlugin() {
	if (newTemplateBean.getJaltatiaSectionBean() == null) {
	    return false;
	}
	List<WebHookBean> webHookBeans = newTemplateBean.getJaltatiaSectionBean().getWebHookBeans();
	if (webHookBeans == null) {
	    return false;
	}

	// if the plugin type is "pre-install" then assume it was the pre
	// install plugin
	if (webHookBeans.size() > 0) {
	    for (WebHookBean w : webHookBeans) {
		if (TemplateConfig.PREINSTALL_PLUGIN_TYPE.equals(w.getPluginType())) {
		    if (isUpgrade()) {
			if(!w.isRunOnUpgrade()){
			    logger.info("OVF specified not to launch preinstall on Upgrade");
			    return false;
			}
		    }
		    logger.info("template has pereinstall webapp");
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Is this an upgrade
     * 
     * @return whether it is an upgrade
     */
    public boolean isUpgrade() {
	return (oldTemplateBean != null);
    }

    /**
     * Check to see if the workflow is an upgrade, and is in a state where the
     * user wants to see upgrade progress
     * 
     * @return true if the installer is an upgrade, and is RUNNING,
     *         CANCELLING,HANDLING_FAILURE, or ROLLING_BACK; false if
     *         it is not an upgrade, or is some other state
     */
    public boolean isUpgradeInProgress() {
	// Also true while cancelling, handling a failure or rolling back, so the upgrade progress view
	// stays up during recovery.
	return isUpgrade()
		&& (getState() == Workflow.State.RUNNING 
		    || getState() == Workflow.State.CANCELLING 
		    || getState() == Workflow.State.HANDLING_FAILURE 
		    || getState() == Workflow.State.ROLLING_BACK);
    }

    /**
     * @return whether user can cancel the workflow.
     */
    public boolean isCancelAvailable() {
	// Cancel is withdrawn once the workflow waits for, or has received, the commit/rollback
	// choice.
	return getState() == Workflow.State.RUNNING 
		&& !commitOrRollbackProvider.isWaitingForUserCommitRollbackDecision()
		&& !commitOrRollbackProvider.isCommitOrRollbackClicked();
    }

    /**
     * @param locale
     * @return startedAt field as a formatted string.
     */
    public String getStartedAtFormatted(Locale locale) {
	// For example "Tue, 3 Mar 2015 14:05:09" in an English locale; day and month names follow the
	// given locale.
	return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", locale).format(getStartedAt());
    }

    /**
     * @return whether the workflow is actually doing something.
     */
    public boolean isWorkflowInProgress() {
	return getState() == Workflow.State.CANCELLING 
		|| getState() == Workflow.State.HANDLING_FAILURE
		|| getState() == Workflow.State.ROLLING_BACK 
		|| getState() == Workflow.State.RUNNING;
    }

    public PreinstallPluginProvider getPreinstallPluginProvider() {
	return this.preinstallPluginProvider;
    }

    public CommitOrRollbackProviderImpl getCommitOrRollbackProvider() {
	return commitOrRollbackProvider;
    }

    public VMShutdownRequest getVmShutdownRequest() {
        return vmShutdownRequest;
    }

    /**
     * Sets vmShutdownRequest.
     * @param vmShutdownRequest the vmShutdownRequest to set
     */
    public void setVmShutdownRequest(VMShutdownRequest vmShutdownRequest) {
        this.vmShutdownRequest = vmShutdownRequest;
    }

    public String getTemplateInstallMedia() {
	return templateInstallMedia;
    }

    /**
     * @return parsedManifest.
     */
    public ManifestData getParsedManifest() {
	return parsedManifest;
    }

    /**
     * Checks if epw.properties needs to be processed for generating EPW on processing.
     * @return whether the EPW properties processing task should be added.
     * 
     */
    private boolean shouldAddEpwPropertiesProcessingTask() {

	if (isUpgrade()) {
	    // Check if preinstall was run on upgrade, if so we have to generate EPW
	    boolean wasPreinstallWizardRunOnUpgrade = false;
	    // since for new template we can still have run on upgrade false we check here period
	    if (newTemplateBean.getJaltatiaSectionBean() != null) {
		for (int i = 0; i < newTemplateBean.getJaltatiaSectionBean().getWebHookBeans().size(); i++) {
		    WebHookBean whb = newTemplateBean.getJaltatiaSectionBean().getWebHookBeans().get(i);
		    if ("pre-install".equals(whb.getPluginType()) && isUpgrade()) {
			    if( whb.isRunOnUpgrade() ){
				logger.info("preinstall was launched on Upgrade, hence EPW would be generated or regenerated");
				wasPreinstallWizardRunOnUpgrade = true; // preinstall was run during upgrade so apropos EPW would need to be
							// generated
									
				break;
			    }
			}
		    }
		}
	    
	    // Without a pre-install run, an upgrade only gets the EPW task if the template asks for
	    // the EPW prompt on upgrade.
	    if (!wasPreinstallWizardRunOnUpgrade) {
		// The empty branch falls through to the general check below; every other case returns
		// false for the upgrade.
		if ((newTemplateBean.getJaltatiaSectionBean() != null)
			&& (newTemplateBean.getJaltatiaSectionBean().getPromptForEpw() != null)
			&& (newTemplateBean.getJaltatiaSectionBean().getPromptForEpw().getPromptForEpwOnUpgrade() == true)) {
		    
		} else {
		    logger.info("Upgrade case no EPW to be run..");
		    return false;
		}
	    }
	}
	
	// Applies to fresh installs and to upgrades that passed the checks above.
	if ((newTemplateBean.hasPreinstallPlugin() ||
			newTemplateBean.getEpwProps() != null)) {
	    return true;
	}
	return false;
    }

    /**
     * This function populates the diskBeanToImageLocationHolderMap for the
     * disks of the VM that refer to the given file bean.
     * 
     * @param v
     * @param imageFileBean
     * @param imageLocnHolder
     */
    private void populateImageLocationHolderForDisk(VMBean v, FileBean imageFileBean, StringHolder imageLocnHolder) {
	List<DiskBean> dbList = v.getDiskBeans();

	logger.info("\n\npopulateImageLocationHolderForDisk: v:[" + v.getName() + "] imageFileBean: ["
		+ imageFileBean.getId() + "] imageLocnHolder: ["
		+ (imageLocnHolder == null ? "Null" : "Not null") + "]");
	logger.info("populateImageLocationHolderForDisk: number of DiskBeans for VM: [" + v.getName() + "] = ["
		+ dbList.size() + "]");
	logger.info("populateImageLocationHolderForDisk: trying to see if any disk bean points to FileBean with id: ["
		+ imageFileBean.getId() + "]");

	boolean result = false;
	// Disks are matched by fileRef equal to the file bean id. The map is keyed by disk id only, so
	// the same disk id in two VMs keeps the last holder.
	for (DiskBean diskBean : dbList) {
	    logger.info("populateImageLocationHolderForDisk: Checking disk: [" + diskBean.getId() + "]");
	    // see if it's file ref points to the file id of the file bean
	    if (!StringUtils.isBlank(diskBean.getFileRef())) {
		if (diskBean.getFileRef().equals(imageFileBean.getId())) {
		    result = true;
		    diskBeanToImageLocationHolderMap.put(diskBean.getId(), imageLocnHolder);
		}
	    }
	}
	logger.info("populateImageLocationHolderForDisk: result = [" + result + "]\n\n");
    }
    
    /**
     * Called when workflow ends (in any state)
     */
    @Override
    protected void workflowFinished() {
	// Runs for every end state, so the template location and the SP context file are always
	// cleared, and the data directory is removed when the end state calls for it.
	VspCpServlet.setTemplateLocation(null);
	deleteSPContextFile();
	this.removeDataInVspdataTemplateDir();
    }
    
    /**
     * Deletes the template's data directory when the workflow was cancelled,
     * rolled back or failed.
     */
    public void removeDataInVspdataTemplateDir() {
	
	// Data is only removed when the workflow did not complete.
	if (getState() == Workflow.State.CANCELLED || getState() == Workflow.State.ROLLED_BACK || getState() == Workflow.State.FAILED) {
	    // On an upgrade with the same template id, the directory still holds the old template's
	    // data, so it is kept.
	    if (!isUpgrade() || (isUpgrade() && !(newTemplateBean.getVscId().equals(oldTemplateBean.getVscId())))) {
		logger.info("Removing data in " + TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN);

		String vscId = newTemplateBean.getVscId();
		// The id becomes part of a root shell command, so only a single plain name is accepted.
		// Anything else is logged and left in place.
		if (!isPlainDirectoryName(vscId)) {
		    logger.error("Not removing template data, invalid template id: " + vscId);
		    return;
		}
		String vspdataTemplateDirData = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + File.separator
			+ vscId;
		String cmd = "sudo rm -rf " + vspdataTemplateDirData;
		CommandExecutorOutput output = DomUCommandExecutorFactory.createDomUCommandExecutor().runCommand(cmd);
		// A non-zero exit is only logged; the workflow end state is not changed.
		if (output.getExitValue() != 0) {
		    logger.error("Error - executing command: " + cmd);
		}

	    }
	}
	
    }

    /**
     * Checks that the given name is a single directory name that the shell
     * takes literally.
     * 
     * @param name
     * @return whether the name can be used as a directory name in a command
     */
    private static boolean isPlainDirectoryName(String name) {
	// Rejects blank names, "." and "..", and anything with a path part, e.g. "../x" or "a/b".
	if (StringUtils.isBlank(name) || ".".equals(name) || "..".equals(name)
		|| !name.equals(new File(name).getName())) {
	    return false;
	}
	// Rejects whitespace and shell metacharacters, e.g. "a b" or "x;y" fail while "vsc01" passes.
	return StringUtils.containsNone(name, " \t\r\n;&|<>()$`\\\"'*?[]{}~!#/");
    }

}
