/*
 * Runs the CDom setup script through a DomU command executor with the template name as its
 * argument. The result is passed to handleAnyError, which logs the output and error either way. A
 * non-zero exit becomes a TaskException with a localized message.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

/**
 * The task runs the script "setup_udom_during_upgrade.sh" with the given template name, as part
 * of the PlatformUpgradeWorkflow.
 */
public class SetupCdomTask implements Callable<Boolean>
{

    private Logger logger = LoggerHelper.getLogger(SetupCdomTask.class);

    private DomUCommandExecutor domUCommandExecutor;

    private String templateName;

    public SetupCdomTask(DomUCommandExecutor domUCommandExecutor, String templateName)
    {
        this.domUCommandExecutor = domUCommandExecutor;
        this.templateName = templateName;
    }

    @Override
    public Boolean call() throws Exception
    {
        logger.info("call()-> going to run script to setup cdom.");

        // templateName is appended as-is, so a name containing spaces reaches the script as
        // several arguments.
        String cmd = "sudo /cdom-upgrade/opt/jaltatia/vsp/platformupgrade/scripts/setup_udom_during_upgrade.sh "
                + templateName;
        logger.info("SetupCdomTask executing cmd: " + cmd + " on Dom0");
        // Returns true only if handleAnyError returns, that is, on a zero exit value.
        handleAnyError(domUCommandExecutor.runCommand(cmd));
        return Boolean.TRUE;
    }

    /**
     * The thrown message comes from the resource bundle key, falling back to "Failed to setup
     * cdom"; the script's output and error appear only in the log, not in the exception.
     */
    private void handleAnyError(CommandExecutorOutput output) throws Exception
    {
        if (output.getExitValue() == 0)
        {
            logger.info("setup cdom succeeded");
            logger.info(output.getOutput() + output.getError());
            return;
        }
        else
        {
            String msg = MessageDisplayUtil
                    .constructMessageFromResourceBundle(
                            "platform_upgrade_failed_to_setup_cdom", "Failed to setup cdom");
            logger.error("setup cdom failed");
            logger.error(output.getOutput() + ". "
                    + output.getError());

            throw new TaskException(msg);
        }
    }
}
