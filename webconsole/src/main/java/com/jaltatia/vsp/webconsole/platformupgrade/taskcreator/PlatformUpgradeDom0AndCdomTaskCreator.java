/*
 * Drives a combined Domain-0 and console domain platform upgrade as a state machine. Each
 * getNextTask call reads currentExecutionPoint, builds the tasks for that one stage, moves the
 * point to the next stage and returns the tasks. Most stages wrap their work in an EventingTask,
 * which carries an id, a message key, default text and an estimated duration, and then in a
 * PersistableTask. The constructor works out the current and new versions and builds the task list
 * manager; if that manager recovered persisted tasks, the workflow resumes at the
 * commit-or-rollback wait. getNextRollbackTask picks cleanup tasks from how far the state has
 * advanced. Reboot listeners sit in a multicaster that fires before a reboot or rollback.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskListChangeMulticaster;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.common.vspworkflow.events.RebootEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.RebootEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.BackupVspTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CompositeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CopyImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CopyPluginsTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CreateLogicalVolumeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CreateVMXenConfigFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeleteLogicalVolumesTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeletePluginsTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.NoOpTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.SaveConfigurationSelectionTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.SaveDescriptorPropertiesTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyAvailableDiskspaceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyChecksumTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyVersionTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.WaitForeverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadInfoForWrapper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.ReferencesBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * getNextTask changes currentExecutionPoint on every call without synchronization, so the result
 * of each call depends on the calls made before it. Task-list listeners are handed to
 * initialTaskListCreator and reboot listeners to multicaster.
 */
public class PlatformUpgradeDom0AndCdomTaskCreator extends BasePlatformUpgradeTaskCreator implements
    TaskCreator, RebootEventListenerRegistry {
	
    Logger logger = LoggerHelper.getLogger(PlatformUpgradeDom0AndCdomTaskCreator.class);
    
    /**
     * The constructor overwrites this default with its cdomName argument.
     * getCreateLogicalVolumeForCDomTask uses the value to look up the console domain's logical
     * volume capacity in the descriptor.
     */
    private String cdomVsId = AppRuntime.getInstance().getDomUName();   
    
    /**
     * Holds the task list that listeners see and reports whether a persisted list was recovered.
     * At the commit-or-rollback stage its changeList relabels the final entry. Both task-list
     * listener methods delegate to it.
     */
    private PlatformUpgradeDom0AndCdomTaskListManager initialTaskListCreator;
    
    /**
     * The same container is also passed to the superclass. Stages read download, services VM and
     * external input settings from it, and some stages write values back for later stages and for
     * rollback.
     */
    private PlatformUpgradeWorkflowDataContainer dataContainer;

    /**
     * Declaration order is significant because getNextRollbackTask compares ordinals. Adding,
     * removing or reordering a constant shifts which rollback tasks each stage receives. For
     * example, READY_TO_FIND_CDOM_LV is ordinal 3 and READY_TO_START_NEW_DOM0 is ordinal 10.
     */
    enum TaskStatus {
        READY_TO_VERIFY_VERSIONS,
        READY_TO_VERIFY_DISK_SPACE,
        READY_TO_DOWNLOAD_IMAGES,
        READY_TO_FIND_CDOM_LV, 
        READY_TO_PREPARE_FOR_CDOM_IMAGE_INSTALL, 
        READY_TO_COPY_CDOM_IMAGE_INTO_LV, 
        READY_TO_COPY_DOM0_IMAGE_INTO_PARTITION, 
        READY_TO_INSTALL_SERVICES_VM_PLUGINS, 
        READY_TO_COPY_SERVICES_VM_IMAGE_INTO_PARTITION,
        READY_TO_START_SERVICES_VM,
        READY_TO_START_NEW_DOM0,
        READY_TO_START_NEW_CDOM,
        READY_TO_BACKUP_VSP,
        READY_TO_ACTIVATE_DOM0, 
        READY_TO_REBOOT_DOM0,
        READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK,
        READY_TO_EXECUTE_COMMIT_OR_ROLLBACK,
        WORKFLOW_COMPLETE;
    }

    /**
     * A fresh workflow starts at version verification. The constructor moves this straight to
     * READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK when a persisted task list is recovered.
     */
    protected TaskStatus                       currentExecutionPoint = TaskStatus.READY_TO_VERIFY_VERSIONS;

    /**
     * Created in the constructor and passed to the task list manager, which notifies task-list
     * listeners through it.
     */
    protected TaskListChangeMulticaster taskListChangeMulticaster;
    
    /**
     * Notifies registered reboot listeners before a reboot or rollback. clearAllListeners swaps in
     * a new instance, which drops every registered reboot listener.
     */
    private MyMulticaster multicaster;
    
    /**
     * Left as an empty string when the version cannot be read. Passed to the task list manager
     * together with newSystemVersion.
     */
    private String currentSystemVersion = "";
    
    private String newSystemVersion = "";

    /**
     * Constructor
     * @param dataContainer
     * @param persistenceManager
     * @param haCommandExecutor
     * @param cdomName
     */
    @SuppressWarnings({ "unused", "unchecked" })
    public PlatformUpgradeDom0AndCdomTaskCreator(
        PlatformUpgradeWorkflowDataContainer dataContainer,
        WorkflowPersistenceManager persistenceManager,
        HaCommandExecutor haCommandExecutor, String cdomName) {

        // parsedDescriptor and udomName are read a few lines below but are not declared in this
        // class, so they are inherited fields. Calling super first, as Java requires, happens
        // before they are read.
        super(dataContainer,persistenceManager, haCommandExecutor);
        
        logger.info("PlatformUpgradeDom0AndCdomTaskCreator");
        
        taskListChangeMulticaster = new TaskListChangeMulticaster();
        
        this.dataContainer = dataContainer;
        
        //Figure out the current and the new versions...
        currentSystemVersion = getCurrentSystemVersion(dataContainer);
        // A null version becomes an empty string and any other value is trimmed; for example, "
        // 6.0 " becomes "6.0".
        currentSystemVersion = (currentSystemVersion == null) ? "" : currentSystemVersion.trim();
        
        // The new version is the version the parsed upgrade descriptor declares for the VM named
        // udomName, normalized in the same way on the next line.
        newSystemVersion = TemplateParserUtils.getVmVersion(parsedDescriptor, udomName);
        newSystemVersion = (newSystemVersion == null) ? "" : newSystemVersion.trim();

        // The manager is built from both version strings and the persistence manager. It may
        // recover a task list that was saved before the reboot.
        initialTaskListCreator = new PlatformUpgradeDom0AndCdomTaskListManager(this.dataContainer,taskListChangeMulticaster, persistenceManager, currentSystemVersion, newSystemVersion);

        // A recovered list with at least one task means the workflow is resuming after the
        // Domain-0 reboot. The state therefore jumps past every install stage to the
        // commit-or-rollback wait, which is the same state READY_TO_REBOOT_DOM0 sets.
        if (initialTaskListCreator.getNumberOfTasksInRecoveredList() > 0) {
            currentExecutionPoint = TaskStatus.READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK;
        }

        logger.info("PlatformUpgradeDom0AndCdomTaskCreator will start from task: [" + currentExecutionPoint.toString() + "]");

        // This inherited field was already passed to super; it is assigned again here with the
        // same argument.
        this.haCommandExecutor = haCommandExecutor;
        
        // Replaces the DomU name taken from AppRuntime in the field initializer. Logical volume
        // capacity lookups use this value.
        this.cdomVsId = cdomName;
        
        
        // A new multicaster starts with no reboot listeners; addListener(RebootListener) registers
        // them afterwards.
        multicaster = new MyMulticaster();
    }
    
    /**
     * Returns the tasks for the current stage, or null once currentExecutionPoint is
     * WORKFLOW_COMPLETE. Each branch sets the next state before it returns, so the state advances
     * when the tasks are created, not when they finish. Stages that do not apply return a single
     * NoOpTask so that the caller still gets something to run. Stages that need a services VM
     * check dataContainer.isNeedToInstallSvcsVM on each call.
     */
    @Override
    public Callable<Object>[] getNextTask() {

        // These variables are declared once because every case shares the scope of the switch;
        // each case reassigns them before use.
        EventingTask eventingTask;
        PersistableTask persistableTask;

        EventingTask eventingTask1;
        PersistableTask persistableTask1;

        
        switch (currentExecutionPoint) {
            
        case READY_TO_VERIFY_VERSIONS:    
            logger.info("Creating VerifyVersionTask with id: " 
                + PlatformUpgradeCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID + " and desc: " + "Verifying version and manifest information.");
            
            VersionPluginData currentVersionData = dataContainer.getCurrentVersionData();
            
            // Both VM entries in the descriptor, the console domain (udomName) and Domain-0, are
            // checked against the same current version data.
            VerifyVersionTask cdomVerifyVersionTask = new VerifyVersionTask(parsedDescriptor, udomName, currentVersionData);
            VerifyVersionTask dom0VerifyVersionTask = new VerifyVersionTask(parsedDescriptor, AppRuntime.getInstance().getDom0Name(), currentVersionData);
            
            // One checksum task is built for each image type: CDOM and DOM0.
            VerifyChecksumTask cdomVerifyChecksumTask = getVerifyChecksumTask(PlatformUpgradeType.CDOM);
            VerifyChecksumTask dom0VerifyChecksumTask = getVerifyChecksumTask(PlatformUpgradeType.DOM0);
            
            Object[] taskDescriptionArgs = { currentSystemVersion, newSystemVersion }; 

            // All four checks are bundled into one CompositeTask, so they run and report under a
            // single task-list entry.
            CompositeTask verifyVersionAndManifestInfo = new CompositeTask(cdomVerifyVersionTask,dom0VerifyVersionTask, cdomVerifyChecksumTask, dom0VerifyChecksumTask);
            
            eventingTask = new EventingTask(verifyVersionAndManifestInfo, 
                    PlatformUpgradeDom0AndCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ID,
                    "platform_upgrade_task_desc_dom0_verify_version_and_manifest_info_cdomdom0", 
                    "Verifying version and manifest information for Console domain and Domain-0.", PlatformUpgradeDom0AndCdomTaskListManager.VERIFY_VERSION_AND_MANIFEST_INFO_TASK_ESTIMATED_TIME_DURATION);
            // Wrapping the eventing task in a PersistableTask lets this stage be recorded as part
            // of the persisted workflow.
            persistableTask = new PersistableTask(eventingTask);

            currentExecutionPoint = TaskStatus.READY_TO_VERIFY_DISK_SPACE;
            return new PersistableTask[] { persistableTask };
        case READY_TO_VERIFY_DISK_SPACE:            
            logger.info("Creating VerifyDiskspaceTask with id: " 
                + PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ID + " and desc: " + "Making sure that enough disk space is available.");
                
            CommandExecutor cmdExecutor = new CommandExecutor();
            // Each size string is parsed with Long.parseLong in the sum below. A missing or
            // non-numeric size therefore throws NumberFormatException and this call returns no
            // task. For example, sizes of 100, 200 and 300 bytes require 600 bytes plus the
            // manifest and OVF allowance constant.
            String commonImageSize = TemplateParserUtils.getImageFileSizeFromReferences(parsedDescriptor,PlatformUpgradeConstants.commonImageFileId);
            String cdomImageSize = TemplateParserUtils.getImageFileSizeFromReferences(parsedDescriptor,PlatformUpgradeConstants.cdomImageFileId);
            String dom0ImageSize = TemplateParserUtils.getImageFileSizeFromReferences(parsedDescriptor,PlatformUpgradeConstants.dom0ImageFileId);
            long manifestAndOvfFileSizes = 1058576;
            
            //Image sizes plus a margin of 10000 bytes
            long expectedSpaceInBytes = Long.parseLong(commonImageSize)+ Long.parseLong(cdomImageSize) + Long.parseLong(dom0ImageSize) + PlatformUpgradeConstants.platformUpgradeManifestAndOvfApproxFileSize;
            
            // The free space is checked on the console domain side, at the server repository
            // location where the downloads are written.
            VerifyAvailableDiskspaceTask verifyDiskSpaceTask = new VerifyAvailableDiskspaceTask(cmdExecutor, VerifyAvailableDiskspaceTask.SystemType.Cdom, TemplateConfig.VSP_SERVER_REPOSITORY_LOCN, expectedSpaceInBytes);

            eventingTask = new EventingTask(verifyDiskSpaceTask,
                    PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ID,
                    "platform_upgrade_task_desc_verify_available_diskspace",
                    "Making sure that enough disk space is available.", PlatformUpgradeCdomTaskListManager.VERIFY_AVAILABLE_DISKSPACE_TASK_ESTIMATED_TIME_DURATION );

            persistableTask = new PersistableTask(eventingTask);

            currentExecutionPoint = TaskStatus.READY_TO_DOWNLOAD_IMAGES;
            return new Callable[] { persistableTask };

        // When no download is needed, this stage returns a NoOpTask and skips
        // READY_TO_FIND_CDOM_LV, going straight to preparing the console domain image install.
        // Only the download path passes through the logical volume search.
        case READY_TO_DOWNLOAD_IMAGES:
            PersistableTask commonDownloadPersistableTask = null;
        
            // Every download task for this stage is collected here and returned together in one
            // array.
            List<Callable<Object>> listOfDownloadTasks = new ArrayList<Callable<Object>>();
            
            if (dataContainer.isDownloadNecessary()) {
                /*
                 * Start of Common File
                 */
                
                boolean commonImageFilenameSupplied =
                StringUtils.isNotBlank(TemplateParserUtils.getHrefOrImageFileNameFromReferences(parsedDescriptor,
                                                                                         PlatformUpgradeConstants.commonImageFileId,
                                                                                         false));
                // The common image is optional. A blank href or file name in the descriptor's
                // references means no download task is created for it.
                if (commonImageFilenameSupplied)
                {
                    
                    logger.info("Creating Common Image DownloadFileTask with id: " 
                        + PlatformUpgradeDom0AndCdomTaskListManager.DOWNLOAD_COMMON_IMAGE_FILE_TASK_ID + " and desc: " + "Downloading the common image.");
                
    
                    EventingTask commonDownloadEventingTask = new EventingTask(
                            getDownloadCommonImageFileTask(),
                            PlatformUpgradeDom0AndCdomTaskListManager.DOWNLOAD_COMMON_IMAGE_FILE_TASK_ID,
                            "platform_upgrade_task_desc_common_image_download_file_task",
                            "Downloading the common image.",
                            PlatformUpgradeDom0AndCdomTaskListManager.DOWNLOAD_COMMON_IMAGE_FILE_TASK_ESTIMATED_TIME_DURATION);
    
                    commonDownloadPersistableTask = new PersistableTask(
                            commonDownloadEventingTask);
                    
                    listOfDownloadTasks.add(commonDownloadPersistableTask);
                }
                else
                {
                    logger.info("Common Image filename is blank (or not supplied) hence not creating a Download task for it");
                }
                
                
                logger.info("Creating Dom0 DownloadFileTask with id: " 
                    + PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID + " and desc: " + "Downloading the Domain-0's image.");

                // getDownloadFileTask throws a RuntimeException when the descriptor lists no image
                // file name for Domain-0, which aborts this call.
                EventingTask dom0DownloadEventingTask = new EventingTask(
                        getDownloadFileTask(PlatformUpgradeType.DOM0),
                        PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ID,
                        "platform_upgrade_task_desc_dom0_download_file_task",
                        "Downloading the Domain-0's image.",
                        PlatformUpgradeDom0TaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION);

                PersistableTask dom0DownloadPersistableTask = new PersistableTask(
                		dom0DownloadEventingTask);
                
                listOfDownloadTasks.add(dom0DownloadPersistableTask);
                
                logger.info("Creating Cdom DownloadFileTask with id: " 
                    + PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID + " and desc: " + "Downloading the console domain's image.");
                
                // Same as the Domain-0 download, but for the image listed under the DomU name.
                EventingTask cdomDownloadEventingTask = new EventingTask(
                        getDownloadFileTask(PlatformUpgradeType.CDOM),
                        PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ID,
                        "platform_upgrade_task_desc_download_file",
                        "Downloading the console domain's image.",
                        PlatformUpgradeCdomTaskListManager.DOWNLOAD_FILE_TASK_ESTIMATED_TIME_DURATION);

                PersistableTask cdomDownloadPersistableTask = new PersistableTask(
                		cdomDownloadEventingTask);
                
                listOfDownloadTasks.add(cdomDownloadPersistableTask);
                
                
                if (dataContainer.isNeedToInstallSvcsVM()) {
                    
                    dataContainer.getPlatformUpgradeURL();
    
                    ReferencesBean refBean = dataContainer
                            .getParsedServicesTemplateDescriptor()
                            .getReferencesBean();
  
                    // One download task is created for each FileBean in the services template
                    // references. Each entry uses the same task id, so several list entries can
                    // share it.
                    for (int i = 0; i < refBean.getFileBeans().size(); i++) {
                        FileBean file = refBean.getFileBeans().get(i);
    
                        // Services VM files are checked against the services template manifest,
                        // not the platform upgrade manifest used for the other images.
                        DownloadInfoForWrapper downloadInfoForWrapper = new DownloadInfoForWrapper(
                                dataContainer.getPlatformUpgradeURL(), file
                                .getHref(),
                                dataContainer.getParsedServicesTemplateManifest());
    
                        // The target name is "Services_VM" plus the template extension. The
                        // directory is the repository path joined with the template name taken
                        // from the downloaded upgrade descriptor's file name.
                        DownloadWrapper downloadWrapper = new DownloadWrapper(
                                "Services_VM" + TemplateConfig.TEMPLATE_EXT, 
                                TemplateConfig.VSP_SERVER_REPOSITORY_LOCN + "/" + 
                                TemplateInstallUtilities
                                .getTemplateNameFromTemplateFileName(dataContainer
                                        .getDownloadedUpgradeDescriptorFilenameWithFullPath()));
    
                        DownloadFileTask downloadFileTask = new DownloadFileTask(
                                downloadWrapper, downloadInfoForWrapper, "services_vm");
                        downloadFileTask.setFileBean(file);
    
                        EventingTask svcsDownloadEventingTask = new EventingTask(
                                downloadFileTask,
                                PlatformUpgradeDom0AndCdomTaskListManager.DOWNLOAD_SVCS_FILE_TASK_ID,
                                "platform_upgrade_task_desc_svcsovf_download_file_task",
                                "Downloading Services Template files", PlatformUpgradeDom0AndCdomTaskListManager.DOWNLOAD_SVCS_FILE_TASK_ESTIMATED_TIME_DURATION);
    
                        PersistableTask svcsDownloadPersistableTask = new PersistableTask(
                                svcsDownloadEventingTask);
                        
                        listOfDownloadTasks.add(svcsDownloadPersistableTask);
                    }
                }
                
                // The list is copied into an array in insertion order: common image (if any),
                // Domain-0, console domain, then one entry per services VM file. For example, two
                // services files with a common image give five tasks.
                Callable<Object>[] tasks = new Callable[listOfDownloadTasks.size()];
                
                for (int i = 0; i < listOfDownloadTasks.size(); i++)
                {
                    tasks[i] = listOfDownloadTasks.get(i);
                }
                
                // Only this download path leads to the logical volume search stage.
                currentExecutionPoint = TaskStatus.READY_TO_FIND_CDOM_LV;
                
                return tasks;
            }
            
            currentExecutionPoint = TaskStatus.READY_TO_PREPARE_FOR_CDOM_IMAGE_INSTALL;
            return new Callable[] { new NoOpTask() };
            
        case READY_TO_FIND_CDOM_LV:
            currentExecutionPoint = TaskStatus.READY_TO_PREPARE_FOR_CDOM_IMAGE_INSTALL;
            // The search task is returned bare, without an EventingTask or PersistableTask
            // wrapper.
            return new Callable[]{ getFindLogicalVolumeToUseTask() };
            
        case READY_TO_PREPARE_FOR_CDOM_IMAGE_INSTALL:
            // The three steps are listed in the order create, attach, mount.
            // getCreateLogicalVolumeForCDomTask reads the volume name from dataContainer's logical
            // volume info while this array is being built, so that info has to be available at
            // this call.
            CompositeTask prepareToInstallUpgrade = new CompositeTask(getCreateLogicalVolumeForCDomTask(), getAttachDiskDeviceTask(), getCdomMountDeviceTask());

            eventingTask = new EventingTask(prepareToInstallUpgrade,
                    PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ID,
                    "platform_upgrade_task_desc_prepare_to_install_cdom_upgrade_image",
                    "Preparing to install console domain's upgrade image.", PlatformUpgradeCdomTaskListManager.PREPARE_TO_INSTALL_CDOM_UPGRADE_IMAGE_TASK_ESTIMATE_TIME_DURATION);

            persistableTask = new PersistableTask(eventingTask);

            currentExecutionPoint = TaskStatus.READY_TO_COPY_CDOM_IMAGE_INTO_LV;
            return new Callable[] { persistableTask };

        case READY_TO_COPY_CDOM_IMAGE_INTO_LV:
                   
            // getCopyImageTask is called with the console domain image type; the next stage uses
            // the same helper for Domain-0.
            CopyImageTask copyCdomImageTask = getCopyImageTask(PlatformUpgradeType.CDOM);

            eventingTask = new EventingTask(copyCdomImageTask,
                    PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ID,
                    "platform_upgrade_task_desc_copy_cdom_image",
                    "Installing cdom upgrade image.", PlatformUpgradeCdomTaskListManager.COPY_CDOM_IMAGE_TASK_ESTIMATE_TIME_DURATION);

            persistableTask = new PersistableTask(eventingTask);

            currentExecutionPoint = TaskStatus.READY_TO_COPY_DOM0_IMAGE_INTO_PARTITION;
            return new Callable[] { persistableTask };            

        case READY_TO_COPY_DOM0_IMAGE_INTO_PARTITION: 
            
            CopyImageTask copyImageTask = getCopyImageTask(PlatformUpgradeType.DOM0);

            eventingTask = new EventingTask(copyImageTask,
                    PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ID,
                    "platform_upgrade_task_desc_dom0_copy_dom0_image_task",
                    "Installing dom0 upgrade image.", PlatformUpgradeDom0TaskListManager.COPY_DOM0_IMAGE_TASK_ESTIMATE_TIME_DURATION);

            persistableTask = new PersistableTask(eventingTask);

            currentExecutionPoint = TaskStatus.READY_TO_INSTALL_SERVICES_VM_PLUGINS;
            return new Callable[] {persistableTask };

        case READY_TO_INSTALL_SERVICES_VM_PLUGINS:
            
            // The next state is set before the check, so this stage advances whether or not a
            // services VM is being installed.
            currentExecutionPoint = TaskStatus.READY_TO_COPY_SERVICES_VM_IMAGE_INTO_PARTITION;
            
            if (dataContainer.isNeedToInstallSvcsVM()) { 
                CopyPluginsTask installSVMPluginsTask = getInstallServicesVMPluginsTask(); 
                eventingTask = new EventingTask(installSVMPluginsTask, 
                    PlatformUpgradeDom0AndCdomTaskListManager.INSTALL_SERVICES_VM_PLUGINS_TASK_ID,
                    "platform_upgrade_task_desc_install_services_vm_plugins_task",
                    "Installing Services VM plugins", 
                    PlatformUpgradeDom0AndCdomTaskListManager.INSTALL_SERVICES_VM_PLUGINS_ESTIMATED_TIME_DURATION); 
                persistableTask = new PersistableTask(eventingTask); 
                currentExecutionPoint = TaskStatus.READY_TO_COPY_SERVICES_VM_IMAGE_INTO_PARTITION;
                return new Callable[] { persistableTask };
            }
            // Reached when no services VM is being installed.
            return new Callable[] { new NoOpTask() };
                    
        case READY_TO_COPY_SERVICES_VM_IMAGE_INTO_PARTITION: 
            
            currentExecutionPoint = TaskStatus.READY_TO_START_SERVICES_VM;
            
            if (dataContainer.isNeedToInstallSvcsVM()) { 
                // getInstallServicesVMImageTask builds the create and copy tasks for each disk and
                // also stores the volume ids in dataContainer while it runs. The next stage and
                // the rollback delete task read those ids.
                CompositeTask InstallSVMImageTask = new CompositeTask(getInstallServicesVMImageTask());
                EventingTask eventingTask2 = new EventingTask(InstallSVMImageTask, 
                    PlatformUpgradeDom0AndCdomTaskListManager.INSTALL_SERVICES_VM_IMAGE_TASK_ID,
                    "platform_upgrade_task_desc_install_services_vm_image_task",
                    "Installing Services VM image", 
                    PlatformUpgradeDom0AndCdomTaskListManager.INSTALL_SERVICES_VM_IMAGE_ESTIMATED_TIME_DURATION); 
                PersistableTask persistableTask2 = new PersistableTask(eventingTask2); 
                return new PersistableTask[] { persistableTask2 };
            }
            return new Callable[] { new NoOpTask() };        
            
        
        // The three config tasks are bundled into one entry. None of them is created when no
        // services VM is being installed.
        case READY_TO_START_SERVICES_VM:    

            currentExecutionPoint = TaskStatus.READY_TO_START_NEW_DOM0;
            
            if (dataContainer.isNeedToInstallSvcsVM()) {

                // The services template properties are saved to services_vm.conf under the
                // Domain-0 mount point's /opt/jaltatia/vsp directory.
                Callable<Object> vmConfigFileCreationTask = new SaveDescriptorPropertiesTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                    dataContainer.getParsedServicesTemplateDescriptor(), 
                    PlatformUpgradeConstants.DOM0_MOUNTPOINT + "/opt/jaltatia/vsp" + "/" + "services_vm.conf");
            
                // The task stays a NoOpTask when there is no configuration selection, so the
                // composite below always has three members.
                Callable<Object> configSelectionFileCreationTask = new NoOpTask();
                if (dataContainer.getConfigurationSelection() != null) {
                    // Writes the selected configuration id to selectedHardwareConfig.cfg under a
                    // /vspdata/alc directory named by the template's VscId. It also passes the
                    // volume ids stored when the image install tasks were built in the previous
                    // stage.
                    configSelectionFileCreationTask =  new SaveConfigurationSelectionTask(DomUCommandExecutorFactory.createDomUCommandExecutor(),
                        dataContainer.getConfigurationSelection().getId(),
                        "/vspdata/alc/" + dataContainer.getParsedServicesTemplateDescriptor().getVscId() + "/selectedHardwareConfig.cfg",
                            dataContainer.getLogicalVolumeIdsForSVM());
                }
                
                // The Xen config for services_vm is written under the Domain-0 upgrade directory's
                // etc/xen path, using the Domain-0 IP address obtained while this array is built.
                Callable<Object> xenConfigFileCreationTask= new CreateVMXenConfigFileTask(
                    Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                    dataContainer.getParsedServicesTemplateDescriptor(), "services_vm", 
                    IPAddressProviderFactory.getIpAddressProviderInstance().getDom0IpAddress(), 
                    PlatformUpgradeConstants.DOM0_UPGRADE_DIR + "/etc/xen/" + "services_vm");              
                
                CompositeTask prepareServicesVMInstallTask = new CompositeTask(vmConfigFileCreationTask, xenConfigFileCreationTask, configSelectionFileCreationTask);

                EventingTask prepareServicesVMInstallETask = new EventingTask(prepareServicesVMInstallTask,
                    PlatformUpgradeDom0AndCdomTaskListManager.PREPARE_TO_START_SERVICES_VM_TASK_ID,
                    "platform_upgrade_task_desc_prep_to_start_svcs_vm",
                    "Prepare to start Services VM", PlatformUpgradeDom0AndCdomTaskListManager.PREPARE_TO_START_SERVICES_VM_TASK_ESTIMATED_TIME_DURATION);

                PersistableTask prepareServicesVMInstallPTask = new PersistableTask(prepareServicesVMInstallETask);
        
                return new Callable[] { prepareServicesVMInstallPTask};
            }
            
            return new Callable[] {new NoOpTask()};              


        case READY_TO_START_NEW_DOM0:
            // The helper name marks this as the preparation variant for the combined Domain-0 and
            // console domain upgrade; its task id and text come from the Domain-0 list manager.
            CompositeTask prepareToStartNewDom0Task = getPrepareToStartNewDom0TaskForDom0CdomCombinedUpgrade();
            eventingTask1 = new EventingTask(
                    prepareToStartNewDom0Task,
                    PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ID,
                    "platform_upgrade_task_desc_dom0_prepare_to_start_new_dom0_task",
                    "Prepare to start new Domain-0.",
                    PlatformUpgradeDom0TaskListManager.PREPARE_TO_START_NEW_DOM0_TASK_ESTIMATE_TIME_DURATION);

            persistableTask1 = new PersistableTask(eventingTask1);

            currentExecutionPoint = TaskStatus.READY_TO_START_NEW_CDOM;
            return new Callable[] { persistableTask1 };

        case READY_TO_START_NEW_CDOM:
            Callable<?> prepareToStartNewCdom = getPrepareToStartNewCdomInNonHAScenarioForDom0CdomCombinedUpgrade(false);
            eventingTask1 = new EventingTask(
                    prepareToStartNewCdom,
                    PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_TASK_ID,
                    "platform_upgrade_task_desc_prepare_to_start_new_cdom",
                    "Preparing to start the new console domain. There will be a need to relogin.",
                    PlatformUpgradeCdomTaskListManager.PREPARE_TO_START_NEW_CDOM_ESTIMATE_TIME_DURATION);

            persistableTask1 = new PersistableTask(eventingTask1);
            currentExecutionPoint = TaskStatus.READY_TO_BACKUP_VSP;
            return new PersistableTask[] { persistableTask1 };

        case READY_TO_BACKUP_VSP:
            // Described to the user as backing up System Platform and filed under the Domain-0
            // backup task id.
            BackupVspTask backupVspTask = getBackupVspTask();
            eventingTask1 = new EventingTask(
                    backupVspTask,
                    PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ID,
                    "platform_upgrade_task_desc_dom0_backup_dom0_task",
                    "Backing up System Platform.",
                    PlatformUpgradeDom0TaskListManager.BACKUP_DOM0_TASK_ESTIMATED_TIME_DURATION);

            persistableTask1 = new PersistableTask(eventingTask1);

            currentExecutionPoint = TaskStatus.READY_TO_ACTIVATE_DOM0;
            return new PersistableTask[] { persistableTask1 };

        case READY_TO_ACTIVATE_DOM0:
            Callable<?> activateImageTask = getActivateImageTask();
            eventingTask1 = new EventingTask(activateImageTask,
                    PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ID,
                    "platform_upgrade_task_desc_dom0_activate_image_task",
                    "Activate Domain-0 Image.",
                    PlatformUpgradeDom0TaskListManager.ACTIVATE_IMAGE_TASK_ESTIMATE_TIME_DURATION);

            persistableTask1 = new PersistableTask(eventingTask1);

            currentExecutionPoint = TaskStatus.READY_TO_REBOOT_DOM0;
            return new PersistableTask[] { persistableTask1 };

        case READY_TO_REBOOT_DOM0:
    
            logger.info("\n\n\nBefore rebooting Platform firing event 'PlatformUpgradeDom0Reboot'");
            // Listeners are notified when the reboot task is created, which is before that task
            // runs.
            multicaster.fireRebootEvent(createPlatformUpgradeRebootEvent("PlatformUpgradeDom0Reboot"));
            
            Callable<Object> rebootTask = getRebootTask(PlatformUpgradeType.DOM0andCDOM);

            eventingTask1 = new EventingTask(rebootTask,
                    PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ID,
                    "platform_upgrade_task_desc_dom0_reboot_rebooting_task",
                    "REBOOTING Domain-0...", PlatformUpgradeDom0TaskListManager.REBOOT_TASK_ESTIMATE_TIME_DURATION);

            persistableTask1 = new PersistableTask(eventingTask1);

            currentExecutionPoint = TaskStatus.READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK;
            // The reboot task is returned together with a WaitForeverTask in the same array. The
            // state moves to the commit-or-rollback wait, which is also where the constructor
            // resumes when a persisted list is recovered.
            return new Callable[] { persistableTask1, new WaitForeverTask()};

        case READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK:
            // This EventingTask uses the four-argument form, with no estimated duration.
            eventingTask1 = new EventingTask(getWaitForExternalInputTask(),
                    PlatformUpgradeDom0TaskListManager.WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                    "platform_upgrade_task_desc_dom0_wait_for_user_commit_or_rollback_task_after_reboot",
                    "Back after reboot. Waiting for user input to Commit or Rollback upgrade.");

            // The wait is wrapped in an ExternalEventListenerTask instead of a PersistableTask.
            ExternalEventListenerTask externalEventListener = new ExternalEventListenerTask(eventingTask1);
            
            // After the reboot, the container's udom domain name is set from AppRuntime's current
            // DomU name.
            this.dataContainer.setUdomDomainName(AppRuntime.getInstance().getDomUName());

            currentExecutionPoint = TaskStatus.READY_TO_EXECUTE_COMMIT_OR_ROLLBACK;
            return new ExternalEventListenerTask[] {externalEventListener};

        case READY_TO_EXECUTE_COMMIT_OR_ROLLBACK:
            // The external input set on the container while waiting selects the branch. It is
            // compared with equals, so only the exact strings "COMMIT" and "ROLLBACK" match.
            String data = this.dataContainer.getExternalInputData();
            
			// The state becomes WORKFLOW_COMPLETE before the branch, so the next call returns null
			// whichever branch is taken.
			currentExecutionPoint = TaskStatus.WORKFLOW_COMPLETE;

			if (data.equals("COMMIT")) {
				eventingTask1 = new EventingTask(
						getCommitOrRollback(PlatformUpgradeType.DOM0andCDOM),
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_dom0_commit_platform_upgrade_task",
						"Committing   Platform Upgrade.", PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
				// Relabels the task-list entry for the commit-or-rollback id so the displayed text
				// reads as a commit.
				initialTaskListCreator
						.changeList(
								PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
								"platform_upgrade_task_desc_commit_platform_upgrade",
								"Committing   Platform Upgrade.");
				return new EventingTask[] { eventingTask1 };
			} else if (data.equals("ROLLBACK")) {
				logger.info("\n\n\nBefore rebooting Platform firing event 'PlatformUpgradeDom0Reboot'");
				// As with the forward reboot, listeners are notified that a Domain-0 reboot is
				// coming before the rollback task is built.
				multicaster
						.fireRebootEvent(createPlatformUpgradeRebootEvent("PlatformUpgradeDom0Reboot"));
				logger.info("Waiting for 5 seconds to allow UI to pickup the status of the reboot event");
				try
				{
				    // The five-second pause delays returning the rollback task. Any exception from
				    // the sleep is ignored and building continues.
				    Thread.sleep(5000L);
				}
				catch (Exception ex)
				{
				    
				}
				EventingTask eventingTask2 = new EventingTask(
						getCommitOrRollback(PlatformUpgradeType.DOM0andCDOM),
						PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
						"platform_upgrade_task_desc_dom0_rollback_platform_upgrade_task",
						"Rollback   Platform Upgrade.", PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION);
				initialTaskListCreator
						.changeList(
								PlatformUpgradeDom0TaskListManager.COMMIT_OR_ROLLBACK_TASK_ID,
								"platform_upgrade_task_desc_dom0_rollback_platform_upgrade_task", 
								"Rollback   Platform Upgrade.");
				return new EventingTask[] { eventingTask2 };
			}

			// Any other input value completes the workflow with a NoOpTask.
			return new Callable[] { new NoOpTask() };

        // Only WORKFLOW_COMPLETE reaches this branch.
        default:

            // No more tasks once the workflow is complete.
            return null;
        }
    }

    /**
     * Chooses cleanup tasks by ordinal range of currentExecutionPoint, which getNextTask has
     * already moved one stage past the last tasks it returned. For example, after the console
     * domain copy task is handed out the state is READY_TO_COPY_DOM0_IMAGE_INTO_PARTITION (ordinal
     * 6). That falls in the second range (up to 10), so the cleanup is unmount, detach and the
     * services VM deletions. States from READY_TO_WAIT_FOR_COMMIT_OR_ROLLBACK onward return null.
     */
    @Override
    public Callable<Object>[] getNextRollbackTask() {
        if( currentExecutionPoint.ordinal() <=
            TaskStatus.READY_TO_FIND_CDOM_LV.ordinal() ) {
                // Ordinals 0 to 3 cover the stages before any logical volume work, so only the
                // CD-ROM and USB composite is returned.
                return new Callable[] {
                getUnmountAndDetachCdromAndUsbCompositeTask() };
        }
        else if( currentExecutionPoint.ordinal() <=
            TaskStatus.READY_TO_START_NEW_DOM0.ordinal() ) {
            Callable[] rollbackTasks;
            
            // Exactly READY_TO_START_NEW_DOM0 (ordinal 10) adds the commit-undo-rollback flag
            // task; ordinals 4 to 9 omit it.
            if( currentExecutionPoint.compareTo(TaskStatus.READY_TO_START_NEW_DOM0) == 0 ) {
                rollbackTasks = new Callable[] {
                getCdomUnmountDeviceTask(),
                getDetachDiskDeviceTask(),
                getDeleteSVMPluginsTask(),                
                getDeleteSVMLogicalVolumesTask(),
                getCommitUndoRollbackFlagTask(),
                getUnmountAndDetachCdromAndUsbCompositeTask() };
            } else {
                rollbackTasks = new Callable[] {
                getCdomUnmountDeviceTask(),
                getDetachDiskDeviceTask(),
                getDeleteSVMPluginsTask(),                
                getDeleteSVMLogicalVolumesTask(),
                getUnmountAndDetachCdromAndUsbCompositeTask() };
            }
            return rollbackTasks;
        }
        else if( currentExecutionPoint.ordinal() <=
            TaskStatus.READY_TO_BACKUP_VSP.ordinal() ) {
                // Ordinals 11 and 12 start with the dead man's switch rollback for the combined
                // upgrade type.
                return new Callable[] {
                getDeadMansSwitchRollbackTask( PlatformUpgradeType.DOM0andCDOM ),
                getCommitUndoRollbackFlagTask(),
                getDeleteSVMPluginsTask(),
                getDeleteSVMLogicalVolumesTask(),
                getUnmountAndDetachCdromAndUsbCompositeTask() };
        }
        else if( currentExecutionPoint.ordinal() <=
            TaskStatus.READY_TO_REBOOT_DOM0.ordinal() ) {
            // Ordinals 13 and 14 point the master boot record back at the SLASH partition and
            // remove the Domain-0 rollback and console domain firstboot links on the console
            // domain.
            return new Callable[] {
                getModifyMasterBootRecordTask(PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS.SLASH),
                getCommitUndoRollbackFlagTask(),
                getRemoveFileOnCdomTask(PlatformUpgradeConstants.DOM0_ROLLBACK_FIRSTBOOT_LINK,true),
                getRemoveFileOnCdomTask(PlatformUpgradeConstants.CDOM_FIRSTBOOT_LINK,true),
                getDeleteSVMPluginsTask(),
                getDeleteSVMLogicalVolumesTask(),
                getUnmountAndDetachCdromAndUsbCompositeTask() };
        }
        return null;
    }
    
    /**
     * @return The common image file download task
     */
    private DownloadFileTask getDownloadCommonImageFileTask()
    {
	logger.info("Creating DownloadFileTask");
	
        // The wrapper pairs the platform upgrade URL with the common image's href or file name and
        // the platform manifest data.
        DownloadInfoForWrapper downloadInfoForWrapper = getCommonImageDownloadInfoForWrapper();

        // The wrapper is built from the full path of the downloaded upgrade descriptor.
        DownloadWrapper downloadWrapper = new DownloadWrapper(
        dataContainer.getDownloadedUpgradeDescriptorFilenameWithFullPath() );
        
        // The task is labelled with the DOM0andCDOM type name, unlike the per-domain downloads,
        // which use DOM0 or CDOM.
        return new DownloadFileTask(
        downloadWrapper, downloadInfoForWrapper, PlatformUpgradeType.DOM0andCDOM.toString());
    }
    
    private DownloadInfoForWrapper getCommonImageDownloadInfoForWrapper() {
	    		    	
    	String fileName = null;
    	DownloadInfoForWrapper downloadInfoForWrapper = null;
    	logger.fine("this.dataContainer.getPlatformUpgradeURL() is "+ dataContainer.getPlatformUpgradeURL());
   	   	
    	// The false argument is passed to the same reference lookup that getNextTask uses to
    	// decide whether the common image download exists.
    	fileName = TemplateParserUtils.getHrefOrImageFileNameFromReferences(parsedDescriptor,
                PlatformUpgradeConstants.commonImageFileId,false);
    	logger.info("common file name=" + fileName);
    	downloadInfoForWrapper = new DownloadInfoForWrapper(
                dataContainer.getPlatformUpgradeURL(), fileName, dataContainer
                .getManifestData());
    	
    	logger.info("The image fileName is "+fileName);
    	    	    	
	return downloadInfoForWrapper;
}
    
    
    
    
    /**
     * @return DownloadFileTask
     */
    private DownloadFileTask getDownloadFileTask(PlatformUpgradeType puType) {

        logger.info("Creating DownloadFileTask");

        // Throws a RuntimeException for a domain with no image file name listed. For a type other
        // than DOM0 or CDOM, the info passed on is null.
        DownloadInfoForWrapper downloadInfoForWrapper = getDownloadInfoForWrapper(puType);

        DownloadWrapper downloadWrapper = new DownloadWrapper(
            dataContainer.getDownloadedUpgradeDescriptorFilenameWithFullPath() );

        return new DownloadFileTask(
            downloadWrapper, downloadInfoForWrapper, puType.toString());
	}

    /**
     * Only DOM0 and CDOM are handled; any other type leaves the result null. When the descriptor
     * lists several image names for a VM, only the first is downloaded. For example, ["a.img",
     * "b.img"] yields "a.img".
     */
    private DownloadInfoForWrapper getDownloadInfoForWrapper(PlatformUpgradeType puType) {
		
    	String []  filenameArray = null;
        DownloadInfoForWrapper downloadInfoForWrapper = null;
        String filename = null;

        logger.info("Getting DownloadInfoWrapper for "+ puType.toString());
    	logger.fine("this.dataContainer.getPlatformUpgradeURL() is "+ dataContainer.getPlatformUpgradeURL());
       	if(PlatformUpgradeType.DOM0 == puType)
    	{
    		
        	// Domain-0's image names are looked up under AppRuntime's Dom0 name.
        	filenameArray = TemplateParserUtils.getImageFileNames(parsedDescriptor, AppRuntime.getInstance().getDom0Name());
        	if(filenameArray == null || filenameArray.length == 0)
        	{
        		throw new RuntimeException("Image filename not available");
        	}
        	filename = filenameArray[0];
        	downloadInfoForWrapper = new DownloadInfoForWrapper(
                    dataContainer.getPlatformUpgradeURL(), filename, dataContainer
                    .getManifestData());
        	
    	}
    	else if(PlatformUpgradeType.CDOM == puType)
    	{
	        // The console domain's image names are looked up under AppRuntime's DomU name, not
	        // cdomVsId.
	        filenameArray = TemplateParserUtils.getImageFileNames(parsedDescriptor, AppRuntime.getInstance().getDomUName());
	    	if(filenameArray == null || filenameArray.length == 0)
	    	{
	    		throw new RuntimeException("Image filename not available");
	    	}
	    	filename = filenameArray[0];
	    	downloadInfoForWrapper = new DownloadInfoForWrapper(
	                dataContainer.getPlatformUpgradeURL(), filename, dataContainer
	                .getManifestData());

    	}
    	logger.info(puType.toString() + " image filename is "+filename);
    	    	    	
		return downloadInfoForWrapper;
	}
    
    /**
     * Creates the logical volume for the console domain.
     * 
     * @return createLogicalVolumeTask
     */
    private CreateLogicalVolumeTask getCreateLogicalVolumeForCDomTask()
    {
        logger.info("Creating CreateLogicalVolumeTask for CDom");

        // Capacity is read from the descriptor for cdomVsId and passed to the task as a decimal
        // string; the log text mentions services_vm even though this is the console domain volume.
        long lv_capacity =Util.getLogicalVolumeCapacity(parsedDescriptor,cdomVsId);
        logger.info("lv_capacity for services_vm is "+lv_capacity);

        // The volume name comes from dataContainer's logical volume info. The final true is the
        // flag that getCreateLogicalVolumeTask passes for disks its log describes as "with the
        // file system".
        return new CreateLogicalVolumeTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(), dataContainer.getLogicalVolumeInfo()
                        .getLogicalVolumeToUse(),
                Long.toString(lv_capacity),true);
    }
    
    
    
    
    
    
    
    
    
    
    
    private CopyPluginsTask getInstallServicesVMPluginsTask() {

        logger.info("Creating InstallServicesVMPlugins");
               
        // Uses the services template descriptor, the FileBean-to-downloaded-image map and the
        // downloaded services template descriptor path.
        return new CopyPluginsTask(
                dataContainer.getParsedServicesTemplateDescriptor(),
                dataContainer.getFileBeanToImageLocationMap(),
                dataContainer
                        .getDownloadedServicesTemplateDescriptorFilenameWithFullPath());
    }
    
    /**
     * @return DeletePluginsTask
     */
    protected Callable<Object> getDeleteSVMPluginsTask() {
        // Returns a NoOpTask when no services VM is being installed, so rollback arrays keep their
        // fixed shape.
        if (dataContainer.isNeedToInstallSvcsVM()) {
            return new DeletePluginsTask(
                    DomUCommandExecutorFactory.createDomUCommandExecutor());
        }
        return new NoOpTask();
    }
    
    /**
     * @return DeleteLogicalVolumesTask
     */
    protected Callable<Object> getDeleteSVMLogicalVolumesTask() {
	    if(dataContainer.isNeedToInstallSvcsVM())
	    {
	    	// Deletes the volume ids stored by getInstallServicesVMImageTask, so it has something
	    	// to delete only if that method ran earlier in the forward flow.
	    	return new DeleteLogicalVolumesTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),dataContainer.getLogicalVolumeIdsForSVM());
	    }
	    else
	    {
	    	return new NoOpTask();
	    }
	}
    
    
    /**
     * Builds the logical volume creation and image copy tasks for the Services VM's disks.
     * 
     * @return the tasks to install the Services VM's images
     */
    private Callable<?>[] getInstallServicesVMImageTask() {

        // Only the VM named exactly "services_vm" is used. Each of its disks adds a create-volume
        // task and, when an image matches, a copy task right after it.
        logger.info("Creating the tasks to install Services VM's images");

        List<Callable<?>> listOfInstallServicesVMImageTask = new ArrayList<Callable<?>>();
        
        List<VMBean> vmBeanList= dataContainer.getParsedServicesTemplateDescriptor().getVmBeans();
     
        // Volume ids are collected as the disks are visited and saved to dataContainer at the end
        // for the later config selection task and for rollback.
        List<String> lvIds = new ArrayList<String>();
        for(VMBean bean : vmBeanList)
        {
            if(bean.getName().equals("services_vm"))
            {
                logger.info("getInstallServicesVMImageTask: number of DiskBeans for VM: [" + bean.getName()  + "] = [" + bean.getDiskBeans().size() + "]");
                for(DiskBean diskBean :bean.getDiskBeans())
                {
            	   String lv_id= diskBean.getId();
            	   // Each backup volume id is the disk id with "_backup" appended.
            	   String backup_lv_id=lv_id+"_backup";
            	   lvIds.add(lv_id);
            	   // A backup id is recorded whenever getFileRef is non-null. For example, a disk
            	   // "data" with a file ref adds "data" and "data_backup", while a disk without
            	   // one adds only "data".
            	   if (diskBean.getFileRef() != null)
            	   {
            	       lvIds.add(backup_lv_id);
            	   }
            	   // Both helpers append to the shared list instead of returning a value, which
            	   // keeps each disk's create task ahead of its copy task.
            	   getCreateLogicalVolumeTask(diskBean,listOfInstallServicesVMImageTask);
            	   getInstallSingleDiskImageTask(diskBean,listOfInstallServicesVMImageTask);
                }
            }
        }

        dataContainer.setLogicalVolumeIdsForSVM(lvIds);
        logger.info("The size of listOfInstallServicesVMImageTask is "+listOfInstallServicesVMImageTask.size());
        
        // Copies the list into an array in order; with no matching VM or no disks the array is
        // empty.
        Callable<?>[] tasks = new Callable[listOfInstallServicesVMImageTask.size()];
        
        for (int i = 0; i < listOfInstallServicesVMImageTask.size(); i++)
        {
            tasks[i] = listOfInstallServicesVMImageTask.get(i);
        }
   
        return tasks;
    }
	
    /**
     * Appends one or two create-volume tasks for a disk: the main volume, and a backup volume of
     * the same capacity when the conditions below hold.
     */
    private void getCreateLogicalVolumeTask(DiskBean diskBean, List<Callable<?>> listOfInstallServicesVMImageTask) {
		
		String lv_id  = diskBean.getId();
		logger.info("lv_id for services_vm is "+lv_id);
		long lv_capacity = 0;
		 
		// If reading the capacity throws, the stack trace is printed and lv_capacity stays 0, so
		// the task is built with "0".
		try {
		   lv_capacity = diskBean.getCapacityMb();
		   logger.info("lv_capacity for services_vm is "+lv_capacity);
		    } catch (Exception e) {
		        e.printStackTrace();
		}
		CreateLogicalVolumeTask createLogicalVolumeTask = null;
		// A disk with a non-blank file ref gets the file-system flag set to true; a null or blank
		// file ref gets false.
		if(!StringUtils.isBlank(diskBean.getFileRef()))
	   	{
			logger.info("Creating CreateLogicalVolumeTask - The logical volume id is "+lv_id+ " with the file system");
			 createLogicalVolumeTask = new CreateLogicalVolumeTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
					 lv_id, Long.toString(lv_capacity), true);
		}
		 else
		 {
			logger.info("Creating CreateLogicalVolumeTask - The logical volume id is "+lv_id+ " without the file system");
			createLogicalVolumeTask = new CreateLogicalVolumeTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
					lv_id, Long.toString(lv_capacity), false);
		 }
		 listOfInstallServicesVMImageTask.add(createLogicalVolumeTask);
		 
		 //Reserve a backup volume of the same capacity
		 if(dataContainer.getConfigurationSelection() != null && dataContainer.getConfigurationSelection().getVerificationWarnings().indexOf("template.future.upgrade.warning") == -1 && diskBean.getFileRef() != null) {
		 	// Built only when a configuration selection exists, its warnings do not contain
		 	// "template.future.upgrade.warning" and the disk has a non-null file ref. The backup
		 	// always gets the false flag.
		 	CreateLogicalVolumeTask createUpgradeLogicalVolumeTask = new CreateLogicalVolumeTask(
                    		Dom0CommandExecutorFactory.createDom0CommandExecutor(), lv_id+"_backup", Long.toString(lv_capacity),false);
		 	listOfInstallServicesVMImageTask.add(createUpgradeLogicalVolumeTask);
		 }
	}
	
	/**
	 * Adds at most one copy task, and only for disks with a non-blank file ref. If no FileBean in
	 * the downloaded-image map has an id equal to the file ref, nothing is added and the log shows
	 * result false.
	 */
	private void getInstallSingleDiskImageTask(DiskBean diskBean, List<Callable<?>> listOfInstallServicesVMImageTask)
	{
		if(!StringUtils.isBlank(diskBean.getFileRef()))
	   	{
	   	    HashMap<FileBean ,String> fileToImageLocMap = dataContainer.getFileBeanToImageLocationMap();

                    Set<FileBean> fileBeans = fileToImageLocMap.keySet();
                    boolean result = false;
                    Iterator<FileBean> fileBeanIter = fileBeans.iterator();
                    logger.info("getInstallSingleDiskImageTask: trying to see if any FileBean is associated with disk bean id: [" + diskBean.getId() + "]");
                    // A linear scan of the map keys compares each FileBean id with the disk's file
                    // ref.
                    while (fileBeanIter.hasNext())
	   	    {
	   	       FileBean fileBean = fileBeanIter.next();
	   	      //match fileref with fileBean id
	   	      //find imagefile location
	   	       if(diskBean.getFileRef().equals(fileBean.getId()))
	   	       {
                          result = true;
                          String imgFileLoc = fileToImageLocMap.get(fileBean);
                          logger.info("Creating CopyImageTask for  - " + diskBean.getId() + " using the image downloaded at " + imgFileLoc);
                          // Copies the downloaded image file to the logical volume path formed by
                          // TemplateConfig.lvBasePath plus the disk id, using the DomU executor
                          // and the svm image type.
                          CopyImageTask copyImgTask = new CopyImageTask(DomUCommandExecutorFactory.createDomUCommandExecutor(), null, new File(imgFileLoc), new File(TemplateConfig.lvBasePath
                                  + diskBean.getId()), CopyImageTask.ImageType.svm);
                          listOfInstallServicesVMImageTask.add(copyImgTask);
                          // Stops at the first matching FileBean, so each disk gets at most one
                          // copy task.
                          break;
                      }
                  }
                  logger.info("getInstallSingleDiskImageTask: [" + diskBean.getId() + "] result = [" + result + "]\n");
                  
              }
    }
	

	
	@Override
	public boolean addListener(TaskListChangeListener listener) {
		// Task-list listeners are registered on the list manager, which notifies them through
		// taskListChangeMulticaster.
		return initialTaskListCreator.addListener(listener);
	}

	@Override
	public boolean addListener(RebootListener rebootListener) {
		// Reboot listeners registered here are the ones notified in the reboot and rollback
		// stages.
		return multicaster.addListener(rebootListener);
	}

	@Override
	public boolean clearAllListeners() {
		// The return value reflects only the task-list manager's result; dropping reboot listeners
		// by replacing the multicaster cannot report an outcome.
		boolean resultTaskListCreator = initialTaskListCreator
				.clearAllListeners();
		multicaster = new MyMulticaster();
		return resultTaskListCreator;

	}
        
        /**
         * Both reboot notifications send an event of type dom0 with the given message; getNextTask
         * passes "PlatformUpgradeDom0Reboot" for the forward reboot and for rollback.
         */
        private RebootEvent createPlatformUpgradeRebootEvent(String eventMsg)
        {
            RebootEvent event = new RebootEvent();
            event.setEventMsg(eventMsg);
            event.setEventType(RebootEvent.RebootType.dom0);
            return event;
        }
}
