package com.jaltatia.vsp.common.workflow;

/**
 * Access to the workflow persisted by an earlier run.
 */
public interface WorkflowHistory {



	public boolean isLastAvailable();

	/**
	 * Load the workflow that was last persisted, eg so it can be
	 * displayed on screen.
	 * 
	 * @return null if no previous workflow to report
	 */
	public Workflow loadLastPersistedWorkflow();


	/**
	 * Remove the persisted state and any cached instance of the previous
	 * workflow.
	 */
	public void deleteLastPersistedWorkflow();

}
