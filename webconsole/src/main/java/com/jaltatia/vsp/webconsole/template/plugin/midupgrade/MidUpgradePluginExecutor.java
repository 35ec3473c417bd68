package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

/**
 * A callable that runs the command provided by the parser callable.
 */

public class MidUpgradePluginExecutor implements Callable {

    private static Logger log = Logger.getLogger(MidUpgradePluginExecutor.class);
    private String commandToExecute;
    private String backup_template_env_file;
    private String aggregatePropertiesFile;
    private String oldLvMountPoint;
    private String newLvMountPoint;
    private String vmName;
    private DomUCommandExecutor commandExecutor;

    /**
     * constructor taking several parameters used for command formatting.
     *
     * @param commandToExecute the command that will be executed in formatting for what script to run
     * @param backup_template_env_file the path of the env file that sets the backup template or the backup dir for the ova
     * @param aggregatePropertiesFile the aggregate properties file for the ovf that is being upgraded
     * @param oldLvMountPoint the mount point in the domU of the backup lv
     * @param newLvMountPoint the mount point in the domU of the installed lv
     * @param vmName the name of the vm that is being upgraded
     * @param commandExecutor the DomUCommandExecutor used to execute the command
     */
    public MidUpgradePluginExecutor(String commandToExecute, String backup_template_env_file, String aggregatePropertiesFile,
                                String oldLvMountPoint, String newLvMountPoint, String vmName, DomUCommandExecutor commandExecutor){
        this.commandToExecute=commandToExecute;
        this.backup_template_env_file=backup_template_env_file;
        this.aggregatePropertiesFile=aggregatePropertiesFile;
        this.oldLvMountPoint=oldLvMountPoint;
        this.newLvMountPoint=newLvMountPoint;
        this.vmName=vmName;
        this.commandExecutor=commandExecutor;
    }

    /**
     * calls the command executor to execute the command.
     * @return true if the command executes correctly
     *
     */
    @Override
    public Object call() throws Exception{
        // The script receives its arguments by position: env file, properties file, backup mount
        // point, new mount point, VM name. Reordering them changes their meaning. commandToExecute
        // is inserted as is, so it must already be quoted.
        String fullCommand=commandToExecute+" "+shellQuote(backup_template_env_file)+" "+shellQuote(aggregatePropertiesFile)
                +" "+shellQuote(oldLvMountPoint)+" "+shellQuote(newLvMountPoint)+" "+shellQuote(vmName);
        log.info("running " + fullCommand);

        CommandExecutorOutput out=commandExecutor.runCommand(fullCommand);

        // Any nonzero exit becomes a TaskException, which fails this workflow step.
        if(out.getExitValue()!=0){
            throw new TaskException("Command failed");
        }else{
            return true;
        }

    }

    /**
     * Same quoting as MakeDir: single quotes, with each embedded quote written as '\''.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
