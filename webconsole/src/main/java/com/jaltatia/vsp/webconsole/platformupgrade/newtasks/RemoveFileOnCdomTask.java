/*
 * Deletes one file on the cdom by running a sudo remove command through the DomU executor. The
 * file path replaces the #filename# placeholder in CommandConstants.SUDO_REMOVE_FILE_COMMAND. A
 * non-zero exit is always logged. It becomes a TaskException only when quietly is false; otherwise
 * call() still returns true.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.concurrent.Callable;

public class RemoveFileOnCdomTask implements Callable<Boolean> {

	private transient Logger logger = LoggerHelper.getLogger(RemoveFileOnCdomTask.class);

	private String fileUrl;
	private DomUCommandExecutor domuCmdExecutor;
	/**
	 * When true, a failed removal is logged but does not fail the step.
	 */
	private boolean quietly;

	public RemoveFileOnCdomTask(String fileUrl, DomUCommandExecutor domuCmdExecutor, boolean quietly) {
		super();
		this.fileUrl = fileUrl;
		this.domuCmdExecutor = domuCmdExecutor;
		this.quietly = quietly;
	}

	@Override
	public Boolean call() throws TaskException {
		logger.info("call()-> removing file [" + fileUrl + "]");
		// Remove the file fileUrl
		CommandExecutorOutput out = null;
		out = domuCmdExecutor.runCommand(CommandConstants.SUDO_REMOVE_FILE_COMMAND.replaceAll("#filename#", fileUrl));
		// Only the exit value decides success; the error text is logged but not inspected.
		if(out.getExitValue() != 0 ) {
			logger.error("call()-> failed to remove file: [" + fileUrl + "]. Exit value: [" + out.getExitValue() + "]. Error: [" + out.getError() + "]");
			if (false == quietly) {
				Object[] msgArguments = { fileUrl };
				String msg  = MessageDisplayUtil.constructMessageFromResourceBundle("failed_to_remove_file", "Failed to remove file: {0}",msgArguments);
				throw new TaskException(msg);
			}
		}
		logger.info("call()-> successfully removed file " + fileUrl);
		return true;
	}
}
