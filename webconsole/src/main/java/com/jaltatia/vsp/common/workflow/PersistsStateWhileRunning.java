package com.jaltatia.vsp.common.workflow;

/**
 * Allows tasks to be given a StatePersister object to call at their discretion
 * while running.
 * 
 * Only needed for the rare task that creates major new steps while running.
 *
 */
public interface PersistsStateWhileRunning {
	/**
	 * ManagedTask passes itself here from its constructor, before the task runs.
	 */
	public void setStatePersister(StatePersister persister);
}
