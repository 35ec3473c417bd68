package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;

public class OSHelper {
    /**
     * Public and non-final so resetLogger can replace it.
     */
    public static Logger logger = LoggerHelper.getLogger(OSHelper.class);

    /**
     * Gets the process id of the current process, as the parent pid of a spawned bash shell.
     * 
     * @return the process id, or null if it could not be determined
     */
    public static String getProcessIdOfCurrentProcess() {
        CommandExecutor executor = new CommandExecutor();
        CommandExecutorOutput output = null;
        // $PPID is expanded by the spawned bash, not by Java, and names the process that started
        // that shell.
        String[] cmds = { "/bin/bash", "-c", "echo $PPID" };
        try {
            output = executor.execute(cmds);
            // A non-zero exit is logged and yields null.
            if (output.getExitValue() != 0) {
                logger.warn("Failed to get process id: errrorCode: " + output.getExitValue());
                return null;
            }
            // Trimmed to drop the newline that echo adds.
            return output.getOutput().trim();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static String getCurrentDir() {

        try {
            // Falls back to "." if the canonical path cannot be resolved.
            return new File(".").getCanonicalPath();
        } catch (Exception e) {
            return ".";
        }
    }

    // Re-creates the logger so that it uses the current logging configuration.
    public static void resetLogger() {
        logger = LoggerHelper.getLogger(OSHelper.class);
    }
}
