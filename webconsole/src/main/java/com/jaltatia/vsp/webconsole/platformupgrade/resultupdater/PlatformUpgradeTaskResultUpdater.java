/*
 * Copies each finished task's result into the shared workflow data container. The target slot
 * depends on the runtime type of the task object and, for downloads, on the type string the result
 * carries. A wait-for-input result is stored as a string. A download result goes into one of three
 * single-value slots, or for the "services_vm" type is added to a map keyed by file bean. Both
 * logical-volume tasks write the same slot, so the later call replaces the earlier value, and
 * tasks of any other type leave the container unchanged.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.resultupdater;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.tasks.WaitForExternalInputTask;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.FindLogicalVolumeToUseInHAScenario;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.FindLogicalVolumeToUseTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.LogicalVolumeInfo;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadFileTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadedInfo;

/**
 *
 * This class stores the results of various tasks in the data container after completion of each task.
 *
 */
public class PlatformUpgradeTaskResultUpdater implements TaskResultUpdater{
    private Logger logger = LoggerHelper.getLogger(PlatformUpgradeTaskResultUpdater.class);
    /**
     * Container that every update writes into; it is supplied once at construction and never
     * replaced here.
     */
    private PlatformUpgradeWorkflowDataContainer dataContainer;

    public PlatformUpgradeTaskResultUpdater(PlatformUpgradeWorkflowDataContainer dataContainer){
        this.dataContainer = dataContainer;
    }

    /**
     * This method update the result of various task in the data containers.
     */
    @Override
    public void updateData(Object taskResult, Object task) {
        logger.info("PlatformUpgradeTaskResultUpdater.updateData");
        // The result is cast to String, so a non-String result throws ClassCastException, while a
        // null result is stored as null.
        if (task instanceof WaitForExternalInputTask)   {
            logger.info("Updating data [" + (String)taskResult + "] for WaitForExternalInputTask");
            dataContainer.setExternalInputData( (String)taskResult );
        }
        else if (task instanceof DownloadFileTask){
            // A null download result is skipped entirely, leaving all download slots as they were.
            if (taskResult != null) {
                logger.info("Updating data downloadedFile[" + ((DownloadedInfo) taskResult).getDownloadedFile()
                        + "], type =[" + ((DownloadedInfo) taskResult).getType() + "] for DownloadFileTask");
                // Each branch compares the enum constant's name with the result's type, calling
                // equals on the constant, so a null type matches no branch and nothing is stored.
                if ((PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM.toString()).equals(((DownloadedInfo)taskResult).getType())){
                    dataContainer.setCdomDownloadedInfo((DownloadedInfo) taskResult);
                }
                else if ((PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0.toString()).equals(((DownloadedInfo)taskResult).getType())){
                    dataContainer.setDom0DownloadedInfo((DownloadedInfo) taskResult);
                }
                else if ((PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0andCDOM.toString()).equals(((DownloadedInfo)taskResult).getType())){
                    dataContainer.setCommonDownloadedInfo((DownloadedInfo) taskResult);
                }
                else if ("services_vm".equals(((DownloadedInfo)taskResult).getType())){
                    DownloadedInfo downloadInfo = (DownloadedInfo) taskResult;
                    if (downloadInfo.getFileBean() != null) {
                        dataContainer.getFileBeanToImageLocationMap().put(downloadInfo.getFileBean(),
                                                                          downloadInfo.getDownloadedFile());
                        logger.info("PlatformUpgradeTaskResultUpdater.updateData: Downloaded file Id = [" +
                                downloadInfo.getFileBean().getId() + "]" +
                        		"Downloaded file location = [" + downloadInfo.getDownloadedFile() + "]");
                    }
                }
            }
        }
        else if (task instanceof FindLogicalVolumeToUseTask){
            // This and the HA-scenario branch write the same slot, so the container holds only the
            // most recent logical volume result.
            dataContainer.setLogicalVolumeInfo((LogicalVolumeInfo)taskResult);
        }
        else if (task instanceof FindLogicalVolumeToUseInHAScenario){
            dataContainer.setLogicalVolumeInfo((LogicalVolumeInfo)taskResult);
        }
    }

}
