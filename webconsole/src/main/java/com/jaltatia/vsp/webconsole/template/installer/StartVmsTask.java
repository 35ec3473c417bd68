/*
 * Starts each VM of a template in list order on dom0 over SSH, then block-attaches the template
 * environment to each started guest. Each start is preceded by a 10-second wait, and a successful
 * start by a further 2-second wait before the attach. A failed start ends the task with a
 * TaskException and leaves later VMs unstarted; attach failures are only logged.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public class StartVmsTask implements  Serializable, Callable<Boolean>
{
    private static transient Logger logger = LoggerHelper.getLogger(StartVmsTask.class);
    private static final long serialVersionUID = 1L;


    /**
     * VMs to start, in the order they are started.
     */
    private List<VMBean> vms;

    public StartVmsTask(List<VMBean> vms)
    {
        this.vms = vms;
    }


    /**
     *
     * Implements the Callable interface
     *
     * @return true... hmm, there really isn't anything interesting to return here...
     * @throws com.jaltatia.vsp.common.workflow.TaskException
     */
    @Override
    public Boolean call() throws TaskException
    {
       logger.info("StartVmsTask");
       if (logger.isInfoEnabled()) {
           logger.info("start StartVmsTask");
       }


        if (vms == null) { logger.error("got a null TemplateBean"); }

        // Both executors are created once per call and reused for every VM.
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory.createTemplateEnvInteractor();

        // Start all the VMs
        for (VMBean vm : vms)
        {
            logger.info("trying to start Domain '" + vm.getName() + "'");
            logger.info("\n\nWaiting 10 seconds before starting the VM: [" + vm.getName()+ "]\n\n");
            try
            {
                // An interruption during the wait is swallowed, so the VM start goes ahead early.
                Thread.sleep(10000);
            }
            catch (Exception e) { }
            // The VM name is single-quoted so the remote shell hands it to xm start as one
            // argument.
            CommandExecutorOutput output = dom0CommandExecutor.runSshCommand("xm start " + shellQuote(vm.getName()));

            // Only exit value 0 counts as started; any other value logs the command's output and
            // error and throws.
            switch (output.getExitValue())
            {
                case 0:
                    logger.info("Started Domain '" + vm.getName() + "' successfully");
                    try
                    {
                        logger.info("Trying to Block-Attach to: " + vm.getName());

                        Thread.sleep(2000);

                        // An attach failure does not fail the task; the loop moves on to the next
                        // VM.
                        templateEnvInteractor.blockAttachEnvToGuest(vm.getName());
                    }
                    catch (Exception e)
                    {
                        logger.error("Error block-attaching to " + vm.getName() + " - " + e.getMessage());
                    }
                    break;
                default:
                    logger.error("Command output: " + output.getOutput());
                    logger.error("Command error: " + output.getError());
                    logger.error("Error starting Domain '" + vm.getName() + "'");
                    throw new TaskException("Error starting Domain '" + vm.getName() + "': " + output.getError());
            }
        }

       if (logger.isInfoEnabled()) {
           logger.info("finish StartVmsTask");
       }
       return true;
    }

    /**
     * Quotes a value as a single shell word for the remote command line.
     */
    private static String shellQuote(String value)
    {
        // Wraps value in single quotes and turns each embedded quote into close-quote, escaped
        // quote, reopen, so it's becomes 'it'\''s'; a null value becomes the quoted word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
