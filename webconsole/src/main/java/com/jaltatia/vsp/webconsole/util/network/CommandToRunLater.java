/*
 * Holds a shell command and the host it targets, so the command can be run at a later point. run()
 * sends a DOM0 command over SSH through a Dom0 executor and sends any other host value through a
 * DomU executor's runCommand. processOutput then logs the result and returns the executor's output
 * object as it came back.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

public class CommandToRunLater {
    /**
     * HOST only decides which executor run() uses; CDOM has no branch of its own and takes the
     * same path as any value other than DOM0.
     */
    public enum HOST {DOM0, CDOM};
    private transient Logger logger = LoggerHelper.getLogger(CommandToRunLater.class);

    private String cmd;
    private HOST host;
    
    public CommandToRunLater(String cmd, HOST host)
    {
        this.cmd = cmd;
        this.host = host;
    }

    public CommandExecutorOutput run() {
        if (host == HOST.DOM0)
        {
            logger.info("executing " + cmd );
            Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            return processOutput(cmd,  executor.runSshCommand(cmd));
        }
        else
        {
            logger.info("executing " + cmd );
            DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
            return processOutput(cmd, executor.runCommand(cmd));
        }
         
    }
    
    /**
     * A zero exit value counts as success and logs the standard output at info level, or just
     * "completed" when the output is null. Any other exit value logs the error text at error
     * level, or the exit code when the error text is null. The output object is not altered.
     */
    private CommandExecutorOutput processOutput(String cmd, CommandExecutorOutput output) {
       if (output.getExitValue() == 0 )
       {
           String text = output.getOutput();
           if (text == null) {
               if (logger.isInfoEnabled()) logger.info(cmd + " completed");
           } else {
               if (logger.isInfoEnabled()) logger.info(cmd + " output:\n" + text);
           }
       }
       else {
           String errorText = output.getError();
           String message="";
           if (errorText != null) {
               message =  cmd + " failed:\n" + errorText ;
           } else {
               message = cmd + " failed with exit code " + output.getExitValue();
           }
           logger.error(message);
       }
       return output;
    }

    @Override
    public String toString() {
        return cmd + " on " + host;
    }
    
   


}
