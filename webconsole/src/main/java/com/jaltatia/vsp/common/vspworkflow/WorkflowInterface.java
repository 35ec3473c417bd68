package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.WorkflowProgressInfo;

import java.util.EventListener;
import java.util.List;

/**
 * interface for taskDialog and task log panel contents display.
 * 
 */
public interface WorkflowInterface {
	
    /**
     * to register a listener for AddListener events, for listeners
     * that need to know when the tasks list is updated 
     * @param listener to add
     */
    void addListener(EventListener listener);
    
    /**
     * Used to send external data into the class implementing this interface.
     * @param data is the value to sent from the client of this interface
     * to the class implementing this interface
     */
    void externalInput(String data);

	/**
	  * This method is used to get workflow progress information
	  * for UI etc.
	  * @return WorkflowProgressInfo object or null if the AjaxFeeder
	  * has not been initialized
	  */
	public WorkflowProgressInfo getWorkflowProgressInfo();

    /**
      * Gets a TaskProgressInfo object for each task within
      * this workflow.
      * @return TaskProgressInfo object or null if the AjaxFeeder
      * has not been initialized
      */
	public List<TaskProgressInfo> getWorkflowProgressSummary();

    /* (non-Javadoc)
      * @see com.jaltatia.vsp.common.vspworkflow.WorkflowCondition
      */
    public boolean isCondition() throws Exception;

    /**
     * Finds and returns the status string to display to user for this workflow
     * @return the string to show to user
     */
    public String getWorkflowStatusMessage();

    /**
     * This method returns an informational message about the workflow.
     * @see VspWorkflow#getWorkflowInformationalMessage()
     * @return
     */
    public String getWorkflowInformationalMessage();

    /**
     * This method is used to tell whether this workflow is currently in progress or not
     * @return true if it is active in progress executing, false otherwise
     */
    boolean isWorkflowInProgress();

    /**
     * This method is used to tell whether this workflow is in the Rollback state or not
     * @return true if it is rolling back, false otherwise
     */
    boolean isWorkflowInRollback();

    /**
     * This method is used to tell whether this workflow is in the Not Started state or not
     * @return true if it has not been started, false otherwise
     */
    boolean isWorkflowNotStarted();
    
    /**
     * This method is used to tell whether this workflow, or any other workflow is in progress.
     * @return true if any workflow is in progress, false otherwise
     */
    boolean isAnyWorkflowInProgress();
}
