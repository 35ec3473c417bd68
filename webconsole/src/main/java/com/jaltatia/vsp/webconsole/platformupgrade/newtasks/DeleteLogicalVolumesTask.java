/*
 * Deletes each logical volume in a list on dom0 if it exists. For each id, call runs runLvCheck
 * and switches on its exit code. Code 0 is logged as absent, code 1 leads to lvDelete, and any
 * other code is logged as an error. A failed delete is only logged, so call returns true unless an
 * id is null or blank. That case throws a RuntimeException before any later ids are handled.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.List;
import java.util.concurrent.Callable;

public class DeleteLogicalVolumesTask implements Callable<Object>{
	private List<String> lvIds;
	private Dom0CommandExecutor dom0CommandExecutor;
	private Logger logger = LoggerHelper.getLogger(DeleteLogicalVolumesTask.class);
	public DeleteLogicalVolumesTask(Dom0CommandExecutor dom0CommandExecutor,List<String> lvIds) {
		super();
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.lvIds = lvIds;
	}

	@Override
	public Boolean call() throws TaskException {
		for (String lvId : lvIds) {
			// Validation of Logical volume id
			if (lvId == null || lvId.trim().length() == 0) {
				throw new RuntimeException(
						"The logical volume Id does not exist. This is a bug");
			}

			CommandExecutorOutput output = new CommandExecutorOutput();
			output=runLvCheck(lvId);
			
			// Calls LvDelete only if the Logical Volume exists.
			switch (output.getExitValue()) {

			case 0:
				logger.info("The Logical Volume '" + lvId + "' doesn't exist.");
				break;
			case 1:
				logger.info("The Logical Volume '" + lvId + "' exists");
				handleLVOperationCommandOutput(
						dom0CommandExecutor.lvDelete(lvId), "delete", lvId);
				break;
			default:
				String msg = "Error occurred when checking Logical Volume '"
						+ lvId + "'";
				logger.error(msg);
				logger.error(output.getOutput() + output.getError());
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Protected and non-final, so the existence check's output can be supplied by overriding this
	 * method.
	 */
	protected CommandExecutorOutput runLvCheck(String lvId) {
		return dom0CommandExecutor.lvCheck(lvId);
	}
	
	/**
	 * Forms the past tense by appending "d", so "delete" logs "Logical Volume 'lv1' deleted". A
	 * non-zero exit is logged and never thrown.
	 */
	private void handleLVOperationCommandOutput(CommandExecutorOutput output,
			String operation, String lvId) throws TaskException {
		if (output.getExitValue() == 0) {
			logger.info("Logical Volume '" + lvId + "' " + operation + "d");
		} else {
			String msg = "Error " + operation + " the Logical Volume '" + lvId
					+ "'";
			logger.error(msg);
			logger.error(output.getOutput() + output.getError());
		}
	}
}
