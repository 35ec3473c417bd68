package com.jaltatia.vsp.common.workflow;

/**
 * If a certain Task - while running - can cause new steps to be added, it can
 * request this interface so it can evenutally persist the contents of the
 * workflow.
 * 
 */
public interface StatePersister {

	/**
	 * Snapshots the task's current state so later persistence of the workflow includes it.
	 */
	public void persistState();
}
