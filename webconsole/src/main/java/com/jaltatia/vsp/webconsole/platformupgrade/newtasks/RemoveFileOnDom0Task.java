/*
 * Deletes one file on Domain-0 by running the sudo remove command template over SSH, with the path
 * put in place of its #filename# marker. A non-zero exit is logged with the exit value and error
 * text. Unless the task was built to fail quietly, that exit becomes a TaskException with a
 * localized message naming the file. Otherwise call reports true.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

public class RemoveFileOnDom0Task implements Callable<Boolean> {

    private transient Logger logger = LoggerHelper.getLogger(RemoveFileOnDom0Task.class);
    private String fileUrl;
    private Dom0CommandExecutor dom0CmdExecutor;
    /**
     * When true, a failed removal is only logged, and call still logs success and returns true.
     */
    private boolean quietly;

    public RemoveFileOnDom0Task(String fileUrl, Dom0CommandExecutor dom0CmdExecutor, boolean quietly) {
        this.fileUrl = fileUrl;
        this.dom0CmdExecutor = dom0CmdExecutor;
        this.quietly = quietly;
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("call()-> removing file [" + fileUrl + "] on Dom0");
        CommandExecutorOutput out = null;
        // replaceAll treats fileUrl as a regex replacement string, so any '$' or '\' in the path
        // is interpreted rather than copied literally.
        out = dom0CmdExecutor.runSshCommand(CommandConstants.SUDO_REMOVE_FILE_COMMAND.replaceAll("#filename#", fileUrl));
        if (out.getExitValue() != 0) {
            logger.error("call()-> failed to remove file: [" + fileUrl + "] on Dom0. Exit value: [" + out.getExitValue()
                    + "]. Error: [" + out.getError() + "]");
            if (!quietly) {
                Object[] msgArguments = { fileUrl };
                String msg = MessageDisplayUtil.constructMessageFromResourceBundle("failed_to_remove_file_on_dom0",
                        "Failed to remove file: {0} on Domain-0", msgArguments);
                throw new TaskException(msg);
            }
        }

        // Reached after a failed removal too in quiet mode, so this success line can follow an
        // error line in the log.
        logger.info("call()-> successfully removed file " + fileUrl + " on Dom0.");
        return true;
    }
}
