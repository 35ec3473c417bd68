/*
 * Removes one directory inside the DomU by running rmdir through the given executor when called.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

public class RMDir implements Callable {
    private String dirPath;
    private DomUCommandExecutor commandExecutor;
    private static Logger log = LoggerHelper.getLogger(MakeDir.class);

    public RMDir(String dirPath, DomUCommandExecutor commandExecutor) {
        this.dirPath = dirPath;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public Object call() {
        CommandExecutorOutput output = commandExecutor.runCommand("rmdir " + dirPath);
        // Any non-zero exit, including a negative one, logs the command's stderr and throws
        // RuntimeException. Because rmdir refuses non-empty directories, those also fail here. On
        // success the method returns Boolean true.
        if (output.getExitValue() != 0) {
            log.error("could not remove dir; command executor output: " + output.getError());
            throw new RuntimeException("could not remove dir");
        }
        return true;
    }

}
