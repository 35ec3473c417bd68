/*
 * Reinstalls the GRUB boot loader on the first disk over SSH on Domain-0, so the machine boots
 * from the chosen dom0 partition. The constructor fixes the partition. call() picks GRUB's root
 * directory from that partition, runs grub-install once and turns a non-zero exit into a
 * TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

public class ModifyMasterBootRecordTask implements Callable<Boolean> {
    private transient Logger logger = LoggerHelper.getLogger(ModifyMasterBootRecordTask.class);
    private Dom0CommandExecutor dom0CommandExecutor;
    private PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS dom0Partition ;  
    
    public ModifyMasterBootRecordTask(Dom0CommandExecutor dom0CommandExecutor, PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS dom0Partition) {
        this.dom0CommandExecutor = dom0CommandExecutor;
        this.dom0Partition = dom0Partition;
    }

   

   
    
    @Override
    public Boolean call() throws TaskException {
        CommandExecutorOutput output = null;
        // Only SLASH_UPG uses /upg as the root directory. Any other partition value, including one
        // added to the enum later, installs from /.
        if (dom0Partition == PlatformUpgradeConstants.DOM0_UPGRADE_PARTITIONS.SLASH_UPG) {
            logger.info("Modifying Master boot record to point to [ "+ dom0Partition.toString() +" ] dom0 partition."); 
            // --root-directory makes grub-install take its boot files from that tree; hd0 is the
            // target disk and --no-floppy skips floppy probing.
            output = dom0CommandExecutor.runSshCommand("/sbin/grub-install --root-directory=/upg hd0 --no-floppy");
        }  else {
            logger.info("Modifying Master boot record to point to [ "+ dom0Partition.toString() +" ] dom0 partition."); 
            output = dom0CommandExecutor.runSshCommand("/sbin/grub-install --root-directory=/ hd0 --no-floppy");
        }
            
        // Success is judged by the exit value alone. Output and error streams are concatenated
        // into the log in both branches, since either may carry the details.
        if (output.getExitValue() == 0) {
            logger.info("The master boot record has been modified successfully");
            logger.info(output.getOutput() + output.getError());
            return  Boolean.TRUE;
        } else {
                logger.error("Failed to modify the master boot record");
                logger.error(output.getOutput() + output.getError());
                String msg = "Failed to modify the master boot record";
                throw new TaskException(msg);
            }
        }

    
    

}
