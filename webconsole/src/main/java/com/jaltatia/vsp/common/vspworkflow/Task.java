package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.action.MessageConstants;

public interface Task extends MessageConstants {

	public enum TaskStatus {
		NOT_STARTED, IN_PROGRESS, COMPLETE, CANCELLED, FAILED;
		public String toString() {
			return name();
		}
	};


	/**
	 * Returns true if the precondition defined by the task
	 * for executing it is met.
	 */
	boolean executeTaskCondition() throws TaskException;

	/**
	 * Contains the business logic of the task.
	 */
	void executeTask() throws TaskException;

    /**
     * Holds the task until its execute condition is met or a timeout occurs.
     */
    boolean waitToExecuteTaskCondition() throws TaskException;

	/**
	 * Timeout used while waiting for the execute condition.
	 */
	long waitToExecuteTaskConditionTimeout() throws TaskException;

	/**
	 * Returns true if the precondition defined by the task
	 * for rolling it back is met.
	 */
	boolean rollbackTaskCondition() throws TaskException;
	
	/**
	 * Contains the rollback logic of the task.
	 */
	void rollbackTask() throws TaskException;

	/**
	 * The task description shown to the person viewing the UI.
	 */
	String getTaskDescription();

    /**
	 * The default task description.
	 */
	String getTaskDefaultDescription();

	/**
	 * The parameters used to format the task description.
	 */
	Object[] getTaskDescriptionParameters();

	/**
	 * The unique id for this task
	 */
	String getTaskId();

	/**
	 * Either a percent complete of the task, or an indication
	 * related to the task that shows that the task is progressing.
	 */
	String getTaskProgress();


	/**
	 * @return the current status of the task
	 */
	TaskStatus getTaskStatus();

	/**
	 * @return true if the task is complete, false otherwise
	 */
	boolean isTaskComplete();

    /**
     * @return true if the task is in progress, else false
     */
    boolean isTaskInProgress();

	/**
	 * @return true if the task failed, false otherwise
	 */
	boolean isTaskFailed();

    /**
     * @return true if the task has not been started, else false
     */
    boolean isTaskNotStarted();

	/**
	 * @return true if the task is cancelled, false otherwise
	 */
	boolean isTaskCanceled();

    /**
     * @return true if the rollback of the task is complete, else false
     */
    boolean isRollbackTaskComplete();

    /**
     * Resets the status of this task.
     */
    void resetTaskStatus()throws TaskException;


    /**
	 * Cancel an executing task
	 */
	void cancelTask() throws TaskException;

	/**
	 * Return the percent complete of this task.
	 * @return
	 */
	int getTaskPercentComplete();

	/**
	 * Return the estimated time remaining.
	 * @return
	 */
	int getEstimatedTimeRemaining();

	void setWasSkipped(boolean wasSkipped);

	boolean wasSkipped();

    /**
     * Sets the percent complete of this task.
     */
    void setPercentComplete(int percentComplete);

	void cleanupOnCancel();
}
