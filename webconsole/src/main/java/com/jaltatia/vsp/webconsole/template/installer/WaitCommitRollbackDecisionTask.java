/*
 * Workflow step that blocks until a commit-or-rollback decision appears on the shared provider,
 * polling once a second, then either succeeds or throws TaskRollbackException. Cancelling writes a
 * rollback decision to end the wait. Undo asks the HA executor to remove the template VMs and
 * keeps any failure message for getUndoProblem.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.TaskRollbackException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task which initiates a commit or rollback decision through the Web GUI
 */
public class WaitCommitRollbackDecisionTask implements Serializable, Callable<Boolean>, Cancelable, Undoable
{
    private static transient Logger logger = LoggerHelper.getLogger(WaitCommitRollbackDecisionTask.class);

    private static final long serialVersionUID = 1L;

	private CommitOrRollbackProvider commitOrRollbackProvider;
	private String undoProblem;

    public WaitCommitRollbackDecisionTask(CommitOrRollbackProvider commitOrRollbackProvider)
	{
		super();
		this.commitOrRollbackProvider = commitOrRollbackProvider;
	}

    public Boolean call() throws TaskException
	{
		logger.info("WaitCommitRollbackDecisionTask");

		// Flags the provider so the GUI can offer the choice; the flag is cleared again once a
		// decision arrives.
		commitOrRollbackProvider.setWaitingForUserCommitRollbackDecision(true);

		// Only a non-null decision ends the loop. Interrupts and other exceptions from sleep are
		// swallowed, so the wait has no timeout.
		while (commitOrRollbackProvider.getCommitOrRollbackDecision() == null)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
		}

		commitOrRollbackProvider.setWaitingForUserCommitRollbackDecision(false);

		// Only the exact string COMMIT_INSTALL commits; any other value, including
		// ROLLBACK_INSTALL from cancel, takes the rollback path.
		if (commitOrRollbackProvider.getCommitOrRollbackDecision().equals("COMMIT_INSTALL")) {
			logger.info("User chose to COMMIT");
			return true;
		} else {
			logger.info("User chose to ROLLBACK");
			throw new TaskRollbackException("User chose to rollback");
		}
	}

	public void undo() {
		logger.info("Rollback starts for WaitCommitRollback task . .");
		HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
		try {
			// Failures are logged, reported through getUndoProblem and not rethrown, so undo
			// always runs to its end.
			haExecutor.removeTemplateVMs();
		} catch(Exception e){
			String msg = "Error occured during HA_REMOVE command execution: " + e.getMessage();
			logger.error(msg);
			undoProblem = msg;
		}
		logger.info("Rollback finishes for WaitCommitRollback task . .");
	}

	/**
	 * undoProblem keeps its value across undo calls until this clears it.
	 */
	public void clearUndoState() {
		undoProblem = null;
	}

	public String getUndoProblem() {
		return undoProblem;
	}

	/**
	 * Writing a decision ends the polling loop in call, which then throws TaskRollbackException.
	 */
	public void cancel() {
		commitOrRollbackProvider.setCommitOrRollbackDecision("ROLLBACK_INSTALL");
	}

}
