/*
 * Supplies the parts of a workflow that vary by workflow type. WorkflowFacadeImpl calls the two
 * create methods and getWorkflowType, passing in its own persistence manager; the shown code never
 * calls createDataContainer.
 */
package com.jaltatia.vsp.common.vspworkflow.factory;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowType;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;

public interface WorkflowFactory {

	public TaskResultUpdater createTaskResultUpdater(DataContainer dataContainer);
	public TaskCreator createTaskCreator(DataContainer dataContainer, WorkflowPersistenceManager workflowPersistenceManager);
    public DataContainer createDataContainer();
    public WorkflowType getWorkflowType();

}
