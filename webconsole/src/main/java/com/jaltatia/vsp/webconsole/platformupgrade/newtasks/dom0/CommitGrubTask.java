/*
 * Copies grub.confbak over /boot/grub/grub.conf and reinstalls GRUB to hd0 on dom0 over SSH,
 * returning TRUE on exit status zero and throwing TaskException otherwise.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

public class CommitGrubTask implements Callable<Boolean> {
    private transient Logger logger = LoggerHelper.getLogger(CommitGrubTask.class);
    private Dom0CommandExecutor dom0CommandExecutor;
    
    public CommitGrubTask(Dom0CommandExecutor dom0CommandExecutor) {
      this.dom0CommandExecutor = dom0CommandExecutor; 
    }

    public Boolean call() throws TaskException {
        // The two commands are joined with ';', so the exit status checked below is that of
        // grub-install; a failed cp does not by itself make the task fail.
        final CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("/bin/cp /boot/grub/grub.confbak /boot/grub/grub.conf; /sbin/grub-install hd0;");
        if(output.getExitValue() == 0) {
            logger.info("The master boot record has been modified successfully");
            logger.info(output.getOutput() + output.getError());
            return Boolean.TRUE;
        } else {
            logger.error("Failed to modify the master boot record");
            logger.error(output.getOutput() + output.getError());
            // Unlike ActivateImageTask, this message is a fixed English string rather than one
            // built from the resource bundle.
            final String msg = "Failed to modify the master boot record";
            throw new TaskException(msg);
        }        
    }

}
