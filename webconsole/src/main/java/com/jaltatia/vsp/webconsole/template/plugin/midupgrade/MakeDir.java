package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

/**
 * this is a callable that makes a directory via the domU command executor
 */

public class MakeDir implements Callable {

    private String dirPath;
    private DomUCommandExecutor commandExecutor;
    private static Logger log = LoggerHelper.getLogger(MakeDir.class);

    /**
     * constructor taking the absolute path of the dir and the DomUCommandExecutor used to run the command
     * @param dirPath absolute path of the dir to create
     * @param commandExecutor the DomUCommandExecutor used to run commands on the domain of choice
     */
    public MakeDir(String dirPath, DomUCommandExecutor commandExecutor){
        this.dirPath=dirPath;
        this.commandExecutor=commandExecutor;

    }
    /**
     * calls the command executor to run the command that makes the directory
     * @return true if the directory was created
     */
    @Override
    public Object call() {
        log.info("running " + "\"sudo mkdir -p " + dirPath + "\" on cdom ");
        // With -p the command also creates parents and succeeds if the directory already exists,
        // so repeating this step does not fail. Quoting keeps a path with spaces or shell
        // characters as one argument.
        CommandExecutorOutput out=commandExecutor.runCommand("sudo mkdir -p " + shellQuote(dirPath));
        if(out.getExitValue()!=0){
            log.error("could not create dir; command executor output: "+out.getError());
            throw new RuntimeException("could not create dir");
        }
        return true;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\''. Example: a'b
     * becomes 'a'\''b'. A null value becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
