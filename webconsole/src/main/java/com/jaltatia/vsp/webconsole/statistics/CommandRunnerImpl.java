/*
 * Runs an external command through an executor from the DomU factory and returns its standard
 * output. A nonzero exit is logged at warn level with the command, exit value, error and output,
 * and yields an empty string. The method is synchronized, so calls on one instance run one at a
 * time.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.StrUtil;

public class CommandRunnerImpl implements CommandRunner {

    private static Logger           logger                  = LoggerHelper.getLogger(CommandRunnerImpl.class);

    @Override
    public synchronized String runCommand(String[] cmd) {

        if (logger.isFineEnabled()) {
            logger.fine(StrUtil.prettyPrint(cmd));
        }

        DomUCommandExecutor exec = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CommandExecutorOutput out = exec.runCommand(cmd);
        if (out.getExitValue() != 0) {
            logger.warn("RRD command failed, exitValue=" + out.getExitValue() + "\n    cmd="
                    + StrUtil.prettyPrint(cmd) + "\n    error=" + out.getError() + "\n    output=" + out.getOutput());
            // Callers cannot tell a failed command from one that printed nothing, since both
            // return an empty string.
            return "";
        }
        return out.getOutput();
    }

}
