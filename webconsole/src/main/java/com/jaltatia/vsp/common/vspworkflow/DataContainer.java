/*
 * Plain holder that workflows receive from their WorkflowBean, carrying a workflow state file name
 * and an external input data string; both fields are null until set.
 */
package com.jaltatia.vsp.common.vspworkflow;

public class DataContainer {



	private String workflowStateFilename;
	private String externalInputData;
	
	public String getWorkflowStateFilename() {
		return workflowStateFilename;
	}
	public void setWorkflowStateFilename(String workflowStateFilename) {
		this.workflowStateFilename = workflowStateFilename;
	}
	public String getExternalInputData() {
		return externalInputData;
	}
	public void setExternalInputData(String externalInputData) {
		this.externalInputData = externalInputData;
	}
}
