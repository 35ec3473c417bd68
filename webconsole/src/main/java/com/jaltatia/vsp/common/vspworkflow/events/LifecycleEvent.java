/*
 * Carries one workflow status value to lifecycle listeners; toString renders only that status.
 */
package com.jaltatia.vsp.common.vspworkflow.events;

import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;

public class LifecycleEvent {
	/**
	 * Package-private, and null until setWorkflowStatus is called.
	 */
	AllWorkflowsStatus.WorkflowStatus workflowStatus; 
		
	public AllWorkflowsStatus.WorkflowStatus getWorkflowStatus() {
		return workflowStatus;
	}
	
	public void setWorkflowStatus(AllWorkflowsStatus.WorkflowStatus workflowStatus) {
		this.workflowStatus = workflowStatus;
	}
	@Override
	public String toString() {
		
		return workflowStatus.toString();
	}
}
