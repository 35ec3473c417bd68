package com.jaltatia.vsp.common.workflow;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A Workflow is a collection of 'Callables' that are given to the workflow
 * engine through it's 'addTask' methods. The engine will 'run' this sequence
 * of tasks for you.
 * <P>
 * Listeners can be registered which are advised on any change in the state
 * (eg a new task is now starting, or a task completed successfully).
 * <p>
 * If a task fails (throws an exception), the workflow engine can then run the
 * undo methods of the tasks to rollback the change to the system.
 * <p>
 * Tasks can have prerequisites and priorities.
 */
public interface Workflow extends Runnable, Serializable {


	/**
	 * Parameters fill placeholders such as {0} in the description text when it is displayed.
	 */
	public Callable<Boolean> addTask(String taskName, String taskDescription, Callable<Boolean> taskImplementation);
	public Callable<Boolean> addTask(String taskName, Object[] parameters, Callable<Boolean> taskImplementation);
	public Callable<Boolean> addTask(String taskDescription, Callable<Boolean> taskImplementation);

	/**
	 * Tasks order by ascending priority value; the default is zero.
	 */
	public void setPriority(Callable<Boolean> task, int priority);

	/** Run the whole workflow */
	@Override
	public void run();

	/** Cancel the workflow */
	public void cancel();

	/** @return time workflow run started */
	public long getStartedAt();

	/**
	 * All States...
	 */
	enum State {
		/**
		 * Unlike ManagedTask.State there is no PENDING, and HANDLING_FAILURE exists only at
		 * workflow level.
		 */
		NOT_STARTED, RUNNING, CANCELLING, 
		ROLLING_BACK, 
		HANDLING_FAILURE, ROLLED_BACK, FAILED, 
		CANCELLED, COMPLETE;
	};

	/**
	 * @return state workflow is in, for easy equality comparison
	 */
	public State getState();

	/**
	 * Add a 'listener' that can be messaged when the workflow changes
	 */
	public void addListener(EventListener listener);

	/**
	 * @return List of all the tasks this workflow is managing for the consumer
	 */
	public List<TaskProgress> getProgress();


	/**
	 * Allow a workflow to clean itself up after the JVM crashed
	 */
	public void cleanupOnCrash();
	
	/* PREREQUISITES */
	
	public void clearPrerequisites(Callable<Boolean> task);
	/**
	 * A managed task counts its prerequisites as met only when every one is COMPLETE;
	 * prerequisites are not persisted.
	 */
	public void addPrerequisite(Callable<Boolean> task, Callable<Boolean> prereq);
	public void removePrerequisite(Callable<Boolean> task, Callable<Boolean> coToRemove);
	/**
	 * Formatted as "[A, B]", or "[]" when there are none.
	 */
	public String getPrereqListString(Callable<Boolean> resourceType);

}
