/*
 * Runs /upg/opt/jaltatia/bin/activate_image.sh on dom0 over SSH as a Callable step and turns its
 * exit status into the result: zero gives TRUE, and anything else throws.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

public class ActivateImageTask implements Callable<Boolean> {
    private transient Logger logger = LoggerHelper.getLogger(ActivateImageTask.class);
    private Dom0CommandExecutor dom0CommandExecutor;
    
    public ActivateImageTask(Dom0CommandExecutor dom0CommandExecutor) {
      this.dom0CommandExecutor = dom0CommandExecutor; 
    }

    /**
     * Never returns FALSE; a non-zero exit is reported only as a TaskException, after the script's
     * stdout and stderr are logged together.
     */
    public Boolean call() throws TaskException {
        logger.info("call()-> entered");
        String cmd = "/upg/opt/jaltatia/bin/activate_image.sh";
        logger.info("call()-> to run dom0 command: " + cmd);
        final CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);
        // Success is judged by exit status alone; the output is logged but never parsed.
        if (output.getExitValue() == 0) {
            logger.info("activate dom0 image succeeded");
            logger.info(output.getOutput() + output.getError());
            return Boolean.TRUE;
        } else {
            logger.error("activate dom0 image failed");
            logger.error(output.getOutput() + output.getError());
            final String msg = MessageDisplayUtil
                    .constructMessageFromResourceBundle("platform_upgrade_failed_to_activate_dom0_image", "Upgrade failed to activate dom0 image");
            throw new TaskException(msg);
        }
    }

}
