package com.jaltatia.vsp.common.vspworkflow.listener;

import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;

import java.util.EventListener;

/**
 * Receives notifications about task events
 */
public interface TaskListener extends EventListener {

	/**
	 * Notifies about a task event
	 * @param evt - information about the task
	 */
	public void notify(TaskEvent evt);
	
}
