/*
 * Supplies the workflow parts that do not depend on workflow type; WorkflowFacadeImpl creates one
 * implementation per workflow and calls each method once.
 */
package com.jaltatia.vsp.common.vspworkflow.factory;

import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;

import java.util.concurrent.ExecutorService;

public interface WorkflowFrameworkFactory {
	
	public TaskProgressFeeder createTaskProgressFeeder();
	public WorkflowPersistenceManager createWorkflowPersistenceManager();
	public ExecutorService createExecutorService();
	public ExternalEventRouter createExternalEventRouter();

}
