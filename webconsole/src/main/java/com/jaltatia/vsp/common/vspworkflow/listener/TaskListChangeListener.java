package com.jaltatia.vsp.common.vspworkflow.listener;

import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;

/**
 * Allows the receipt of notifications about changes to a task list
 */
public interface TaskListChangeListener {

	/**
	 * Notifies that the task list has changed
	 */
	void taskListChanged(TaskListEvent evt);

	/**
	 * Notifies that new items have been added to the task list
	 */
	void taskListAdded(TaskListEvent evt);

}
