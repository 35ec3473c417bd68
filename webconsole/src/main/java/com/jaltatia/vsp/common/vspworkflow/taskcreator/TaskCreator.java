package com.jaltatia.vsp.common.vspworkflow.taskcreator;

import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;

import java.util.concurrent.Callable;

/**
 * <code><pre>
 * CLASS:
 *  Interface for creating tasks for a specific test specification and location.
 *  Usage: Implement by creating one Task the first call to getNextTask(), and
 *  returning null from then on. Implement by parsing the test specification
 *  and returning the next task needed by the system to perform the test
 *  suite specified by the spec.
 *
 * RESPONSIBILITIES:
 *  Parse the spec file and return the next Task needed.
 *  Be strictly sequential - if the next task depends on the first, it should be
 *  in the list.
 *
 * </pre></code>
 */
public interface TaskCreator<T>
{

	/**
	 * Method is intended to be called sequentially.
	 * Returns the array of runnables that are required to run in parallel.
	 * Returns null if no tasks are left.
	 */
	public Callable<T>[] getNextTask();

	/**
	 * Method is intended to be called sequentially.
	 * Returns the array of rollback tasks..save for the validate task...which are required to run 
	 * in parallel if any tasks are left to be rolled back; returns null if no tasks are left to be rolled back.
	 */
	public Callable<T>[] getNextRollbackTask();
	
	/** Adds a listener that will be notified when a task is added or removed */
	public boolean addListener(TaskListChangeListener listener);

	/** Clears all listeners added*/
	public boolean clearAllListeners();
}
