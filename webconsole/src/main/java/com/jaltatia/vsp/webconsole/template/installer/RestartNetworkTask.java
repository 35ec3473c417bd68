/*
 * Restarts networking by running a shell script over SSH through a Dom0 command executor. Exit
 * value 0 returns true; any other exit value logs the captured output and error streams and throws
 * a TaskException that carries the error text.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class RestartNetworkTask implements Serializable, Callable<Boolean> {
    private static transient Logger logger = LoggerHelper.getLogger(RestartNetworkTask.class);
    private static final long serialVersionUID = 1L;

    public RestartNetworkTask() {
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("RestartNetworkTask");
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("sh /opt/jaltatia/bin/restart-network.sh");
    
        // Only exit value 0 counts as success. For example, an exit value of 1 is treated as
        // failure, the same as any other nonzero value.
        switch (output.getExitValue()) {
        case 0:
            logger.info("restarted network successfully");
    
            return true;
    
        default:
            logger.error("Command output: " + output.getOutput());
            logger.error("Command error: " + output.getError());
            logger.error("Error restarting network");
            throw new TaskException("Error restarting network " + output.getError());
        }
    }
}
