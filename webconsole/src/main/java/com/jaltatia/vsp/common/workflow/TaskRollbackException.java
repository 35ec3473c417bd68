package com.jaltatia.vsp.common.workflow;

/**
 * Throw this from the call method if for some reason the task
 * wants all tasks in the containing Workflow to rollback.
 * 
 */
public class TaskRollbackException extends TaskException {

	private static final long serialVersionUID = 1L;

	/**
	 * Caught in ManagedTask.run ahead of TaskException; only the exception is recorded.
	 */
	public TaskRollbackException(String message) {
		super(message);
	}
}
