/*
 * Decides whether a reboot was expected by looking only at the last task recovered from the
 * workflow state file and comparing its description with fixed description keys chosen by upgrade
 * type. The constructor just stores the inputs; isExpectedReboot does all the work and logs each
 * step.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;

import java.util.List;

public class PlatformUpgradeRebootAnalyzerImpl implements
PlatformUpgradeRebootAnalyzer {

    Logger logger = LoggerHelper
    .getLogger(PlatformUpgradeRebootAnalyzerImpl.class);

    private PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType;

    List<TaskProgressInfo> taskList = null;

    public PlatformUpgradeRebootAnalyzerImpl(
            PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType, List<TaskProgressInfo> taskList) {
        logger.info("PlatformUpgradeRebootAnalyzerImpl");
        this.upgradeType = upgradeType;
        this.taskList = taskList;
    }

    @Override
    public boolean isExpectedReboot() {
        logger.info("isExpectedReboot called");
        // The result starts as true. An empty task list, a null upgrade type, or a type other than
        // the three checked below therefore all yield true. Only a null list, or a last task that
        // is null or does not match, yields false.
        boolean result = true;

        logger.info("Number of tasks recovered from workflow state file: ["
                + (taskList == null ? 0 : taskList.size()) + "]");
        
        if (taskList == null) {
            result = false;
        } else if (taskList.size() > 0) {
            // Earlier tasks are ignored and only the final entry decides. For example, with type
            // DOM0 and a last description of platform_upgrade_task_desc_dom0_reboot_rebooting_task
            // the result is true. DOM0 and DOM0andCDOM accept the same two keys, while CDOM
            // accepts only the prepare-to-start key.
            TaskProgressInfo lastTask = taskList.get(taskList.size() - 1);
            
            if (upgradeType == PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM) {
                result = doesTaskHaveDescription(lastTask, "platform_upgrade_task_desc_prepare_to_start_new_cdom");
            } else if (upgradeType == PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0) {
                result = doesTaskHaveDescription(lastTask, "platform_upgrade_task_desc_dom0_activate_image_task") || 
                         doesTaskHaveDescription(lastTask, "platform_upgrade_task_desc_dom0_reboot_rebooting_task");
            } else if (upgradeType == PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.DOM0andCDOM) {
                result = doesTaskHaveDescription(lastTask, "platform_upgrade_task_desc_dom0_activate_image_task") || 
                         doesTaskHaveDescription(lastTask, "platform_upgrade_task_desc_dom0_reboot_rebooting_task");
            }
            
            logger.info("last task (with index[" + (taskList.size() - 1) + 
                        "]) in Workflow state file has description: [" + 
                        lastTask.getDescription() + "]");
        }

        
        
        logger.info("isExpectedReboot: [" + result + "]");
        return result;
    }
    
    protected boolean doesTaskHaveDescription(TaskProgressInfo lastTask, String taskDesc) {
        boolean result = false;
        
        if (lastTask != null) {
            logger.info("doesTaskHaveDescription: Checking if the task with Id: [" + lastTask.getTaskId() + 
                        "] has description: [" + taskDesc);
            // The comparison is exact and case-sensitive. A null task description gives false,
            // while a null taskDesc would throw NullPointerException.
            result = taskDesc.equals(lastTask.getDescription());
        } else {
            logger.info("doesTaskHaveDescription: supplied task is null");
        }
        
        logger.info("doesTaskHaveDescription: result = [" + result + "]");
        return result;
    }
}
