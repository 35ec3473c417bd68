/*
 * Runs a fixed dom0 setup script over SSH through the injected Dom0CommandExecutor. An exit value
 * of zero makes the task return true, and any other value raises a TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

/**
 * Runs the dom0 setup script during upgrade as a task.
 *
 */
public class SetupDom0Task implements Callable<Boolean> {
    
    private transient Logger logger = LoggerHelper.getLogger(SetupDom0Task.class);

    private Dom0CommandExecutor dom0CommandExecutor;

    public SetupDom0Task(Dom0CommandExecutor dom0CommandExecutor) {
        this.dom0CommandExecutor = dom0CommandExecutor;
    }

    @Override
    public Boolean call() throws TaskException {
        String script = "/upg/opt/jaltatia/bin/setup_dom0_during_upgrade.sh";
        String log = "/root/setup_dom0_upgrade.log";

        // The redirection is part of the remote command string, so the script's own output is
        // written to the log path on the host that runs it.
        String cmd = "sh " + script + " &> " + log;

        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(cmd);

        // Only an exit value of exactly zero counts as success. Stdout and stderr are joined
        // without a separator and logged in both branches before the result is returned or thrown.
        if (output.getExitValue() == 0) {
            logger.info("Setup dom0 has completed successfully");
            logger.info(output.getOutput() + output.getError());
            return Boolean.TRUE;
        } else {
            logger.error("Failed to setup dom0");
            logger.error(output.getOutput() + output.getError());
            String msg = "Failed to setup dom0";
            throw new TaskException(msg);
        }
    }
}
