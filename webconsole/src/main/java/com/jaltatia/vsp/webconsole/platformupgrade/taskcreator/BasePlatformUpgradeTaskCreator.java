/*
 * Builds the Callable tasks that the platform upgrade workflows run for cdom, dom0 and combined
 * dom0-and-cdom upgrades. Paths, names, downloaded files and the chosen logical volume all come
 * from a shared PlatformUpgradeWorkflowDataContainer. Most factory methods create a new dom0 or
 * domU command executor from its factory and wrap it in one task. Others chain these into
 * CompositeTask sequences, such as preparing to start a new cdom or dom0. Some methods write back
 * into the container, such as the image file name recorded by getVerifyChecksumTask.
 * getCommitOrRollback picks the final task set from the external input stored in the container.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowStatus;
import com.jaltatia.vsp.common.vspworkflow.tasks.WaitForExternalInputTask;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.AttachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.BackupVspTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CompositeTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.ConfigureNewCDomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CopyImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeadMansSwitchRollbackTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeadMansSwitchTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeadMansSwitchTaskInHAScenario;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeleteLogicalVolumesTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DeletePluginsTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DetachDiskDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.FindLogicalVolumeToUseInHAScenario;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.FindLogicalVolumeToUseTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.ModifyMasterBootRecordTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.MountDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.NoOpTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RebootCDomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RebootDom0Task;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RemoveFileOnCdomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RemoveFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RemoveVspPatchFilesTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.RenameFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.SetupCdomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.SwapXenConfigForCDomTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.UnMountDeviceTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.UnmountAndDetachCdromTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.UnmountAndDetachUsbTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyChecksumTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VspWorkflowStateFileArchiverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.cdom.DeadManSwitchCdomCronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.cdom.DeadManSwitchCdomCronJobInHa;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.ActivateImageTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.CommitGrubTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.DeadManSwitchDom0CronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.GatherAndOutputNetworkInfoTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.SetupDom0Task;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.CommitUndoRollbackFlagTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.DeadmanSwitchDom0CdomCronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.RollbackFlagTask;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.PLDSGroupIdFileUtil;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * BasePlatformUpgradeTaskCreator is the base class for the platform upgrade task creators. It holds the
 * task creation services common to them.
 */
public class BasePlatformUpgradeTaskCreator
{
    /**
     * One logger shared by every instance; each factory method logs the task it builds so the
     * workflow log shows the order of creation.
     */
    private static Logger logger = LoggerHelper.getLogger(BasePlatformUpgradeTaskCreator.class);
    
    /**
     * Shared with subclasses and read by nearly every factory method. It is also written to:
     * getVerifyChecksumTask stores the image file name here.
     */
    protected PlatformUpgradeWorkflowDataContainer dataContainer;
    
    protected WorkflowPersistenceManager persistenceManager;
    
    protected HaCommandExecutor haCommandExecutor;
    
    /**
     * The "udom" default lasts only until the constructor replaces it with the container's domain
     * name, even when that name is null. getCurrentSystemVersion uses it as the key into the
     * version data.
     */
    protected String udomName = "udom";
    
    /**
     * Snapshot taken at construction. The factory methods below call
     * dataContainer.getParsedDescriptor() again instead of reading this field.
     */
    protected TemplateBean parsedDescriptor;

    
    /**
     * All three collaborators are stored as given. The container must be non-null, because its
     * domain name and descriptor are read here at once.
     */
    public BasePlatformUpgradeTaskCreator(PlatformUpgradeWorkflowDataContainer dataContainer,
                                      WorkflowPersistenceManager persistenceManager,
                                      HaCommandExecutor haCommandExecutor) {
        this.dataContainer = dataContainer;
        this.persistenceManager = persistenceManager;
        this.haCommandExecutor = haCommandExecutor;
        udomName = dataContainer.getUdomDomainName();
        parsedDescriptor = dataContainer.getParsedDescriptor();
    }
    
    /**
     * Returns the current system version from the current version data, or an empty string if none is set.
     */
    protected String getCurrentSystemVersion(PlatformUpgradeWorkflowDataContainer dataContainer)
    {
        dataContainer.getParsedDescriptor();
        VersionPluginData currentVersionData = dataContainer.getCurrentVersionData();
        // Starts as the empty string so callers never get null. For example, null version data or
        // a blank version for udomName both return "".
        String currentVersion = "";
        if ( currentVersionData != null && !StringUtils.isBlank(currentVersionData.getVmVersion(udomName)) )
        {
            currentVersion = currentVersionData.getVmVersion(udomName);
        }
        return currentVersion;
    }

    /**
     * Builds the checksum check for the new image and records the image file name in the container
     * as a side effect. CDOM looks up images under the domU name; every other type, DOM0andCDOM
     * included, uses the dom0 name. A missing or empty image list throws a RuntimeException, so
     * the workflow is not built at all.
     */
    protected VerifyChecksumTask getVerifyChecksumTask(PlatformUpgradeType puType)
    {
        AppRuntime appRuntime = AppRuntime.getInstance(); 

        String imageFileName = "";
        // get the image file name of the cdom or the dom0, depending on the upgrade type
        if (PlatformUpgradeType.CDOM == puType) {
            String[] imageFilenameArray = TemplateParserUtils.getImageFileNames(dataContainer.getParsedDescriptor(),
                    appRuntime.getDomUName());
            if (imageFilenameArray == null || imageFilenameArray.length == 0) {
                throw new RuntimeException("Image filename not available");
            }
            // Only the first listed image is checked. For example, {"a.img", "b.img"} yields
            // "a.img".
            imageFileName = imageFilenameArray[0];
            logger.info("getVerifyChecksumTask: setting imagefilename for " + PlatformUpgradeType.CDOM.toString());
            dataContainer.setImageFileNameCdom(imageFileName);
        } else {
            String[] imageFilenameArray = TemplateParserUtils.getImageFileNames(dataContainer.getParsedDescriptor(),
                    appRuntime.getDom0Name());
            if (imageFilenameArray == null || imageFilenameArray.length == 0) {
                throw new RuntimeException("Image filename not available"); 
            }
            imageFileName = imageFilenameArray[0];
            logger.info("getVerifyChecksumTask: setting imagefilename for " + PlatformUpgradeType.DOM0.toString());
            dataContainer.setImageFileNameDom0(imageFileName);
        }
        logger.info("getVerifyChecksumTask for " + puType.toString() + "  imageFileName = [" + imageFileName + "]");
        
        // Passes the manifest data from AppRuntime and from the container, each paired with the
        // same image file name. The upgrade type's string form is passed last.
        return new VerifyChecksumTask(appRuntime.getManifestData(), imageFileName,
                dataContainer.getManifestData(), imageFileName, puType.toString());
        
    }

    protected FindLogicalVolumeToUseTask getFindLogicalVolumeToUseTask()
    {
        logger.info("Creating FindLogicalVolumeToUseTask for Cdom Upgrade");
        // Takes the domain name freshly from the container rather than from the cached udomName
        // field; both hold the same value unless the container changes after construction.
        return new FindLogicalVolumeToUseTask(dataContainer.getUdomDomainName());
    }

    /**
     * The HA variant receives only a dom0 executor and no domain name. It is returned as a raw
     * Callable.
     */
    protected Callable getFindLogicalVolumeToUseTaskInHA()
    {
        return new FindLogicalVolumeToUseInHAScenario( Dom0CommandExecutorFactory.createDom0CommandExecutor());
    }

    /**
     * The device path is built from the logical volume chosen earlier, so getLogicalVolumeInfo()
     * must be non-null by the time this runs. For example, a chosen volume "lv_b" gives
     * "/dev/VolGroup00/lv_b", attached to the udom domain as a phy block disk.
     */
    protected AttachDiskDeviceTask getAttachDiskDeviceTask()
    {
        logger.info("Creating AttachDiskDeviceTask");

        // getDetachDiskDeviceTask builds an identical DiskDeviceData. Keep the two in step, or the
        // detach will target a different device than the one attached.
        DiskDeviceData data = new DiskDeviceData(
            DiskDeviceData.DiskType.block,
            DiskDeviceData.DeviceType.disk,
            "/dev/VolGroup00/" + dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse(),
            PlatformUpgradeConstants.DEVICE,
            "phy");

        return new AttachDiskDeviceTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                dataContainer.getUdomDomainName(), data);
    }

    /**
     * Mounts inside the domU through a domU executor. getCdomUnmountDeviceTask later undoes this
     * with the same DEVICEPATH and CDOM_MOUNTPOINT constants.
     */
    protected MountDeviceTask getCdomMountDeviceTask()
    {
        logger.info("Creating MountDeviceTask");

        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

        return new MountDeviceTask(domUCommandExecutor,
                                                              PlatformUpgradeConstants.DEVICEPATH,
                                                              PlatformUpgradeConstants.CDOM_MOUNTPOINT);
    }
    
    /**
     * Returns null for any type other than CDOM and DOM0, including DOM0andCDOM, so callers must
     * not use it for combined upgrades. The common image is optional, but the per-type downloaded
     * info is read directly and must be present.
     */
    protected CopyImageTask getCopyImageTask(PlatformUpgradeType puType)
    {
        logger.info("Creating CopyImageTask for " + puType.toString());

        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CopyImageTask copyImgTask = null;
        
        // With no common download info, this stays "" and the task receives new File("").
        String commonImageFilePath = "";
        if (dataContainer.getCommonDownloadedInfo() != null) {
            commonImageFilePath = getNormalizedFilePath(dataContainer.getCommonDownloadedInfo().getDownloadedFile());
        }

        if (PlatformUpgradeType.CDOM == puType) {
            String cdomImageFilePath = getNormalizedFilePath(dataContainer.getCdomDownloadedInfo().getDownloadedFile());
            copyImgTask = new CopyImageTask(domUCommandExecutor,
                  new File(commonImageFilePath), new File(cdomImageFilePath),
                  new File(PlatformUpgradeConstants.CDOM_MOUNTPOINT), CopyImageTask.ImageType.cdom);
        } else if (PlatformUpgradeType.DOM0 == puType) {
            String dom0ImageFilePath = getNormalizedFilePath(dataContainer.getDom0DownloadedInfo().getDownloadedFile());
            copyImgTask = new CopyImageTask(domUCommandExecutor,
                  new File(commonImageFilePath), new File(dom0ImageFilePath),
                  new File(PlatformUpgradeConstants.DOM0_MOUNTPOINT), CopyImageTask.ImageType.dom0);
        }
        
        // Still null here when puType matched neither branch.
        return copyImgTask;
    }
    
    protected UnmountAndDetachUsbTask getUnmountAndDetachUsbTask()
    {
        logger.info("Creating UnmountAndDetachUsbTask");

        return new UnmountAndDetachUsbTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                DomUCommandExecutorFactory.createDomUCommandExecutor(),1000);
    }
    
    protected UnmountAndDetachCdromTask getUnmountAndDetachCdromTask()
    {
        logger.info("Creating UnmountAndDetachCdromTask");

        return new UnmountAndDetachCdromTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                DomUCommandExecutorFactory.createDomUCommandExecutor(),1000);
    }

    /**
     * The USB task is passed first and the CD-ROM task second.
     */
    protected CompositeTask getUnmountAndDetachCdromAndUsbCompositeTask()
    {
        return new CompositeTask(getUnmountAndDetachUsbTask(),
                getUnmountAndDetachCdromTask());
    }

    /**
     * Maps null to "" so that new File(...) is never handed a null String, which would throw
     * NullPointerException. Non-null paths pass through unchanged.
     */
    private String getNormalizedFilePath(String filePath){
        if (filePath == null) {
            return "";
        }
        return filePath;
    }

    protected BackupVspTask getBackupVspTask() {
        logger.info("Creating BackupVspTask");

        // For example, a directory "d" and a name "b.tgz" give "d" + File.separator + "b.tgz",
        // i.e. "d/b.tgz" on Linux.
        String backupArchiveName = PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR +
                File.separator + PlatformUpgradeConstants.BACKUP_ARCHIVE_NAME;

        return new BackupVspTask (DomUCommandExecutorFactory.createDomUCommandExecutor(),
                new File(backupArchiveName));
    }

    /**
     * Non-HA order: set up the cdom, unmount the device inside the domU, detach it from dom0, and
     * configure the new cdom (which carries its own Xen config swap task). Then arm the CDOM dead
     * man's switch and set the BOOT rollback flag. Keep the unmount before the detach.
     */
    protected CompositeTask getPrepareToStartNewCdomInNonHAScenario(boolean isOldDom0){
        return new CompositeTask(getSetupCdomTask(),
                getCdomUnmountDeviceTask(), getDetachDiskDeviceTask(), getConfigureNewCdomTask(isOldDom0),
                getDeadMansSwitchTask(PlatformUpgradeType.CDOM),
                getRollbackFlagTask(RollbackFlagTask.rollbackReasons.BOOT));
    }

    /**
     * Same first four steps as getPrepareToStartNewCdomInNonHAScenario. A NoOpTask takes the place
     * of the dead man's switch and the rollback flag.
     */
    protected CompositeTask getPrepareToStartNewCdomInNonHAScenarioForDom0CdomCombinedUpgrade(boolean isOldDom0){
        logger.info("Creating getPrepareToStartNewCdomInNonHAScenarioForDom0CdomCombinedUpgrade");
        return new CompositeTask(getSetupCdomTask(),
                getCdomUnmountDeviceTask(), getDetachDiskDeviceTask(), getConfigureNewCdomTask(isOldDom0),
                new NoOpTask());
    }

    /**
     * The HA sequence has no ConfigureNewCDomTask step. It arms the HA dead man's switch, which
     * carries the current and target logical volumes, before setting the BOOT rollback flag.
     */
    protected CompositeTask getPrepareToStartNewCdomInHAScenario(){
       logger.info("Creating getPrepareToStartNewCdomInHAScenario");
        return new CompositeTask(getSetupCdomTask(),
                getCdomUnmountDeviceTask(), getDetachDiskDeviceTask(), getCdomDeadMansSwitchTaskInHAScenario(),
                getRollbackFlagTask(RollbackFlagTask.rollbackReasons.BOOT));
    }

    protected SetupCdomTask getSetupCdomTask(){
        logger.info("Creating SetupCdomTask");

        // The template name comes from the container as it is at build time.
        return new SetupCdomTask(DomUCommandExecutorFactory.createDomUCommandExecutor(),
                dataContainer.getTemplateName());
    }

    /**
     * The reason passed in is set when the task runs: BOOT when preparing the new platform, MANUAL
     * on a user rollback in getCommitOrRollback.
     */
    protected RollbackFlagTask getRollbackFlagTask(RollbackFlagTask.rollbackReasons rollbackReason){
        logger.info("Creating RollbackFlagTask");
        return new RollbackFlagTask(DomUCommandExecutorFactory.createDomUCommandExecutor(), rollbackReason);
    }
    
    protected CommitUndoRollbackFlagTask getCommitUndoRollbackFlagTask() {
        logger.info("Creating CommitUndoRollbackFlagTask");
        return new CommitUndoRollbackFlagTask();
    }
    
    protected RemoveFileOnCdomTask getRemoveFileOnCdomTask(String fileUrl, boolean quietly){
        logger.info("Creating getRemoveFileOnCdomTask");
        // The quietly flag and file URL are passed through unchanged. The removal runs on the cdom
        // side through a domU executor.
        return new RemoveFileOnCdomTask(fileUrl, DomUCommandExecutorFactory.createDomUCommandExecutor(), quietly);
    }

    protected UnMountDeviceTask getCdomUnmountDeviceTask()
    {
        logger.info("Creating UnMountDeviceTask");

        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

        return new UnMountDeviceTask(domUCommandExecutor,
                    PlatformUpgradeConstants.DEVICEPATH,
                    PlatformUpgradeConstants.CDOM_MOUNTPOINT);
    }

    protected DetachDiskDeviceTask getDetachDiskDeviceTask()
    {
        logger.info("Creating DetachDiskDeviceTask");

        DiskDeviceData data = new DiskDeviceData(
                DiskDeviceData.DiskType.block,
                DiskDeviceData.DeviceType.disk,
                "/dev/VolGroup00/" + dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse(),
                PlatformUpgradeConstants.DEVICE,
                "phy");

        return new DetachDiskDeviceTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(), dataContainer.getUdomDomainName(), data);
    }


    /**
     * The nested swap task is built with the same isOldDom0 flag as this task, so the two always
     * agree. The cdom name from AppRuntime also forms the working path. For example, "cdom" gives
     * "/tmp/cdom".
     */
    protected ConfigureNewCDomTask getConfigureNewCdomTask(boolean isOldDom0) {
        logger.info("Creating ConfigureNewCDomTask");
        String cdomName = AppRuntime.getInstance().getDomUName();
        return new ConfigureNewCDomTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(), dataContainer.getParsedDescriptor(),
                                getSwapXenConfigFileTask(isOldDom0), isOldDom0, cdomName, "/tmp/" + cdomName,
                                dataContainer.isNeedToInstallSvcsVM());
    }

    /**
     * Activation runs first; the network info task follows it.
     */
    protected CompositeTask getActivateImageTask(){
        logger.info("getActivateImageTask.");
        ActivateImageTask activateImageTask = new ActivateImageTask(Dom0CommandExecutorFactory.createDom0CommandExecutor());
        return new CompositeTask(activateImageTask,getGatherAndOutputNetworkInfoTask());
    }

    protected GatherAndOutputNetworkInfoTask getGatherAndOutputNetworkInfoTask(){
        // The network configuration is loaded now, while the task is built. Changes made before
        // the task runs are not seen by it.
        NetworkConfigurationBean networkConfigBean = DataManager.getInstance().getNetworkConfigurationDataset().load();
        return new GatherAndOutputNetworkInfoTask(networkConfigBean,
        PlatformUpgradeConstants.FROM_DOM0_NETWORK_INFO_FILE_WITH_FULL_PATH,
        PlatformUpgradeConstants.TO_DOM0_NETWORK_INFO_FILE_WITH_FULL_PATH,
        PlatformUpgradeConstants.FROM_UDOM_NETWORK_INFO_FILE_WITH_FULL_PATH,
        PlatformUpgradeConstants.TO_UDOM_NETWORK_INFO_FILE_WITH_FULL_PATH,
        Dom0CommandExecutorFactory.createDom0CommandExecutor());
    }

    /**
     * Chooses the cron job by upgrade type. Only the combined job gets the domU name and the
     * container. A type outside the three leaves cronJob null and still builds the task.
     */
    protected DeadMansSwitchTask getDeadMansSwitchTask(PlatformUpgradeType puType){
        logger.info("creating DeadMansSwitchTask");
        
        CronJob cronJob = null;
        if (PlatformUpgradeType.CDOM == puType) {
            cronJob = new DeadManSwitchCdomCronJob();
        } else if (PlatformUpgradeType.DOM0 == puType) {
            cronJob = new DeadManSwitchDom0CronJob();
        } else if (PlatformUpgradeType.DOM0andCDOM == puType) {
            cronJob = new DeadmanSwitchDom0CdomCronJob(AppRuntime.getInstance().getDomUName(), dataContainer);
        }
        return new DeadMansSwitchTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), cronJob);
    }

    /**
     * Uses the same cron job selection as getDeadMansSwitchTask. getCommitOrRollback builds it on
     * both the commit path and the rollback path.
     */
    protected Callable getDeadMansSwitchRollbackTask(PlatformUpgradeType puType){
        logger.info("creating DeadMansSwitchRollbackTask");

        CronJob cronJob = null;
        if (PlatformUpgradeType.CDOM == puType) {
            cronJob = new DeadManSwitchCdomCronJob();
        } else if (PlatformUpgradeType.DOM0 == puType) {
            cronJob = new DeadManSwitchDom0CronJob();
        } else if (PlatformUpgradeType.DOM0andCDOM == puType) {
            cronJob = new DeadmanSwitchDom0CdomCronJob(AppRuntime.getInstance().getDomUName(), dataContainer);
        }

        return new DeadMansSwitchRollbackTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), cronJob);
    }

    /**
     * The HA cron job receives both the current and the target logical volume from the container,
     * so the logical volume info must already be filled in.
     */
    protected DeadMansSwitchTaskInHAScenario getCdomDeadMansSwitchTaskInHAScenario(){
        logger.info("creating DeadMansSwitchTaskInHAScenario");
        DeadManSwitchCdomCronJobInHa deadManSwitchCdomCronJobInHa =new DeadManSwitchCdomCronJobInHa(AppRuntime.getInstance().getDomUName(),
                                                                                dataContainer.getLogicalVolumeInfo().getCurrentLogicalVolume(),
                                                                                dataContainer.getLogicalVolumeInfo().getLogicalVolumeToUse());

        return new DeadMansSwitchTaskInHAScenario(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                deadManSwitchCdomCronJobInHa);
    }

    protected CompositeTask getPrepareToStartNewDom0Task(){
        logger.info("creating PrepareToStartNewDom0Task");

        // Order: SetupDom0Task, then the DOM0 dead man's switch, then the BOOT rollback flag.
        return new CompositeTask(
                new SetupDom0Task(Dom0CommandExecutorFactory.createDom0CommandExecutor()),
                getDeadMansSwitchTask(PlatformUpgradeType.DOM0),
                getRollbackFlagTask(RollbackFlagTask.rollbackReasons.BOOT));
    }

    /**
     * Differs from getPrepareToStartNewDom0Task only in leaving out the dead man's switch task.
     */
    protected CompositeTask getPrepareToStartNewDom0TaskForDom0CdomCombinedUpgrade(){
        logger.info("creating getPrepareToStartNewDom0TaskForDom0CdomCombinedUpgrade");

        logger.info("not creating DeadmanSwitchTask as with drbd always On, this will be handled during firstboot after reboot into the new platform");
        return new CompositeTask(
                new SetupDom0Task(Dom0CommandExecutorFactory.createDom0CommandExecutor()),
                getRollbackFlagTask(RollbackFlagTask.rollbackReasons.BOOT));
    }


    /**
     * CDOM reboots the cdom after WAIT_BEFORE_REBOOT_MILLIS. DOM0 and DOM0andCDOM both reboot dom0
     * after WAIT_BEFORE_DOM0_REBOOT. Any other type returns null.
     */
    protected Callable getRebootTask(PlatformUpgradeType puType){
        logger.info("creating RebootTask");
        Callable rebootTask = null;

        if (PlatformUpgradeType.CDOM == puType) {
            rebootTask = new RebootCDomTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), PlatformUpgradeConstants.WAIT_BEFORE_REBOOT_MILLIS);
        } else if (PlatformUpgradeType.DOM0 == puType) {
            rebootTask = new RebootDom0Task( Dom0CommandExecutorFactory.createDom0CommandExecutor(), PlatformUpgradeConstants.WAIT_BEFORE_DOM0_REBOOT);
        } else if (PlatformUpgradeType.DOM0andCDOM == puType) {
            rebootTask = new RebootDom0Task( Dom0CommandExecutorFactory.createDom0CommandExecutor(), PlatformUpgradeConstants.WAIT_BEFORE_DOM0_REBOOT);
        }

        return rebootTask;
    }

    protected Callable getRemoveFileTask(String errMsgOnFailureResourceBundleKey){
        logger.info("creating RemoveFileTask");

        // The workflow state file name is read at build time; a null name becomes "" so new File
        // never gets null.
        String fileUrl = dataContainer.getWorkflowStateFilename();

        if(fileUrl == null){
            fileUrl = "";
        }

        // The resource bundle key is handed to the task unchanged, for use in its failure message.
        return new RemoveFileTask(new File(fileUrl), errMsgOnFailureResourceBundleKey);
    }

    /**
     * Unlike getRemoveFileTask, there is no null guard here. The container's state file name must
     * be set, because new File(null) throws NullPointerException.
     */
    protected Callable getVspWorkflowStateFileArchiverTask(WorkflowStatus workflowState) {
        logger.info("creating VspWorkflowStateFileArchiverTask");

        return new VspWorkflowStateFileArchiverTask(new File(dataContainer.getWorkflowStateFilename()),
                new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_WORKFLOW_STATEFILE_ARCHIVE_DIR), workflowState);
    }

    protected Callable getRenameFileTask(){
        logger.info("creating RemoveFileTask");

        // Renames the temporary group ID file to the final group ID file name; both names are
        // constants of PLDSGroupIdFileUtil.
        return new RenameFileTask(
                new File(PLDSGroupIdFileUtil.PLDS_TMP_GROUP_ID_FILE),new File(PLDSGroupIdFileUtil.PLDS_GROUP_ID_FILE));
    }

    protected Callable getSwapXenConfigFileTask(boolean oldDom0)
    {
        logger.info("creating SwapXenConfigFileTask");
        // Uses the same task class as getSwapXenConfigFileRollbackTask. Only the oldDom0 flag
        // differs between the forward and rollback uses.
        return new SwapXenConfigForCDomTask(
                Dom0CommandExecutorFactory.createDom0CommandExecutor(), oldDom0,
                AppRuntime.getInstance().getDomUName());
    }

    protected Callable getSwapXenConfigFileRollbackTask()
    {
        logger.info("ConfigureNewCDomRollbackTask");
        // Always passes true. This is the same call getCommitOrRollback makes for CDOM through
        // getSwapXenConfigFileTask(true).
        return new SwapXenConfigForCDomTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                true, AppRuntime.getInstance().getDomUName());
    }

    protected Callable getWaitForExternalInputTask()
    {
        logger.info("creating WaitForExternalInputTask");
        return new WaitForExternalInputTask();
    }

    protected Callable getModifyMasterBootRecordTask(DOM0_UPGRADE_PARTITIONS dom0Partition)
    {
        logger.info("creating ModifyMasterBootRecordTask");
        // The partition argument is passed through. getCommitOrRollback uses SLASH_UPG when
        // rolling back dom0 and combined upgrades.
        return new ModifyMasterBootRecordTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                dom0Partition);
    }

    /**
     * Chooses between a commit sequence and a rollback sequence from the container's external
     * input. The value must match "COMMIT" or "ROLLBACK" exactly, case included. Any other string
     * throws a RuntimeException, and a null value fails at the first equals call. The per-type
     * rollback pieces are built before the choice, even when commit is chosen.
     */
    protected Callable getCommitOrRollback(PlatformUpgradeType puType)
    {
        String data = dataContainer.getExternalInputData();

        // tasks used only when rolling back; they default to no-ops for upgrade types not handled below

        Callable deadmansSwitchRollbackTask = new NoOpTask();
        // The reboot and swap tasks stay null for types outside the three branches, so the
        // rollback composite would then receive null members.
        Callable rebootTask = null;
        Callable swapXenCfgFileTask = null;
        // Only the dom0 and combined branches replace this no-op with an MBR rewrite.
        Callable modifyMbrTask = new NoOpTask();
        
        if (PlatformUpgradeType.CDOM == puType) {
            deadmansSwitchRollbackTask = getDeadMansSwitchRollbackTask(PlatformUpgradeType.CDOM);
            rebootTask = getRebootTask(PlatformUpgradeType.CDOM);
            swapXenCfgFileTask = getSwapXenConfigFileTask (true);
            
        } else if (PlatformUpgradeType.DOM0 == puType) {
            deadmansSwitchRollbackTask = getDeadMansSwitchRollbackTask(PlatformUpgradeType.DOM0);
            rebootTask = getRebootTask(PlatformUpgradeType.DOM0);
            swapXenCfgFileTask = new NoOpTask();
            // A dom0 rollback rewrites the master boot record toward the SLASH_UPG partition. No
            // Xen config swap is done, unlike CDOM.
            modifyMbrTask = new ModifyMasterBootRecordTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                    DOM0_UPGRADE_PARTITIONS.SLASH_UPG);
            
        } else if (PlatformUpgradeType.DOM0andCDOM == puType) {
            deadmansSwitchRollbackTask = getDeadMansSwitchRollbackTask(PlatformUpgradeType.DOM0andCDOM);
            rebootTask = getRebootTask(PlatformUpgradeType.DOM0andCDOM);
            swapXenCfgFileTask = new NoOpTask();
            modifyMbrTask = new ModifyMasterBootRecordTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(),
                    DOM0_UPGRADE_PARTITIONS.SLASH_UPG);
        }

        // Commit Button
        if (data.equals("COMMIT"))
        {
            /*
            * The commit task also removes the VSP patch files.
            */
            return new CompositeTask(
                getCommitGrubTask(),
                getDeadMansSwitchRollbackTask(puType), // to delete the deadmansswitch cron job
                // Backup Workflow state File
                getVspWorkflowStateFileArchiverTask(WorkflowStatus.Complete),
                getRenameFileTask(),
                getCommitUndoRollbackFlagTask(),
                getRemoveVspPatchFilesTask());
        }

        // Rollback Button
        if (data.equals("ROLLBACK"))
        {
            /*
            * delete the logical volumes and plugins of the services vm when upgrading from SAL to SVM.
            */
            return new CompositeTask(
                deadmansSwitchRollbackTask,               // dead mans switch
                swapXenCfgFileTask,
                modifyMbrTask,
                getDeleteSVMLogicalVolumesTaskForRollback(),
                getDeleteSVMPluginsTaskForRollback(),
                // Backup Workflow state File
                getVspWorkflowStateFileArchiverTask(WorkflowStatus.RolledBack),
                getRollbackFlagTask(RollbackFlagTask.rollbackReasons.MANUAL),
                rebootTask);
        }

        // Button specified is not handled here.
        throw new RuntimeException("Button specified [" + data + "] from the Commit Or Rollback page is not supported.");
    }
    
    /**
     * The commit path runs this first.
     */
    private Callable getCommitGrubTask() {
        logger.info("creating CommitGrubTask");
        return new CommitGrubTask(Dom0CommandExecutorFactory.createDom0CommandExecutor());
    }
    
    protected Callable getRemoveVspPatchFilesTask() {
        logger.info("creating RemoveVspPatchFilesTask");
        return new RemoveVspPatchFilesTask();
        
    }

    /**
     * Returns a real delete task only when services_vm.conf exists on dom0; otherwise a no-op. The
     * check runs an ssh command while the task is being built.
     */
    protected Callable<Object> getDeleteSVMPluginsTaskForRollback()
    {
        if ( isUpgradeFromSALToSVM()) {
            return new DeletePluginsTask(DomUCommandExecutorFactory.createDomUCommandExecutor());
        }
        return new NoOpTask();
    }
    
    /**
     * Unlike most factories here, this method acts at build time. It reads the services VM disk
     * list, destroys the services_vm domain, and runs the uninstall script on dom0 before
     * returning a task that deletes the listed logical volumes. It is called only inside the
     * ROLLBACK branch, so commit does not trigger these effects. Any exception prints a stack
     * trace and falls through to a no-op.
     */
    protected Callable<Object> getDeleteSVMLogicalVolumesTaskForRollback() 
    {
        if ( isUpgradeFromSALToSVM()) {
            try {
                File configFile = new File("/vspdata/alc//ServicesVM/selectedHardwareConfig.cfg");
                // With no config file, nothing is destroyed and a no-op is returned.
                if (configFile.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(configFile));
                    String line;
                    List<String> lvIds = new ArrayList<String>();
                    while ((line = br.readLine()) != null) {
                        // Only "disk:" lines count, and the ID is trimmed. For example, "disk:
                        // lv01 " yields "lv01", while "disk:" or "disk:   " is skipped.
                        if (line.startsWith("disk:")) {
                           String lvId = line.substring(5);
                           if (lvId != null && lvId.trim().length() != 0) {
                               lvIds.add(lvId.trim());
                           }
                        }
                    }
                    br.close();
                    
                    DomainDataset domainDataSet = DataManager.getInstance().getDomainDataset();
    
                    // The domain is looked up by the literal name "services_vm". It is destroyed
                    // only when both the dataset and the domain are found.
                    DomainBean domainBean = domainDataSet.getDomain("services_vm");
                    
                    if(domainDataSet != null && domainBean != null) {
                        domainDataSet.destroy(domainBean);
                    }
                    Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
    
                    CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("/usr/bin/python /opt/jaltatia/vsp/template/scripts/drbdon_uninstall.py  services_vm");
                    
                    // A non-zero exit makes the method return a no-op, so no logical volumes are
                    // deleted after a failed uninstall. The domain destroy above is not undone.
                    if(output.getExitValue() == 0) {
                        logger.info("Successfully stopped the drbr devices for services_vm");
                        logger.info(output.getOutput() + output.getError());
                    }else {
                        logger.error("Failed to stopped the drbr devices for services_vm");
                        logger.error(output.getOutput() + output.getError());
                        return new NoOpTask();
                    }
    
                    // Gets its own new dom0 executor rather than reusing the one that ran the
                    // uninstall script.
                    return new DeleteLogicalVolumesTask(Dom0CommandExecutorFactory.createDom0CommandExecutor(), lvIds);
                }
            } catch (Exception e) {
                // Swallowed here; control falls through to the final return of a no-op.
                e.printStackTrace();
            }
        }
        return new NoOpTask(); 
    }
    
    /**
     * Returns true when the services VM configuration file exists on dom0.
     */
    private boolean isUpgradeFromSALToSVM() {
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        // Treats exit 0 from ls as "file exists". Any other exit value, whether from a missing
        // file or a failed command, yields false.
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("/bin/ls /opt/jaltatia/vsp/services_vm.conf");
        if(output.getExitValue() == 0) {
            return true;
        }
        return false;
    }
}
