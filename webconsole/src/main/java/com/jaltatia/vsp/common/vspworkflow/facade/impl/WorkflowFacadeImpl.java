/*
 * Builds the full set of collaborators for one workflow and returns them in a WorkflowBean. It
 * first writes the configured state file name into the given data container. It then takes the
 * type-independent objects from a fresh WorkflowFrameworkFactoryImpl and the type-specific ones
 * from the injected WorkflowFactory. Finally it wraps the task creator in a TaskCreatorDecorator
 * that reports to the feeder and the persistence manager. Each call builds a new executor, router
 * and persistence manager, so workflows share none of them.
 */
package com.jaltatia.vsp.common.vspworkflow.facade.impl;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowBean;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowFacade;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFactory;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFrameworkFactory;
import com.jaltatia.vsp.common.vspworkflow.factory.impl.WorkflowFrameworkFactoryImpl;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowType;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.impl.TaskCreatorDecorator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EntitiesForWaitPersistenceTimerTask;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.impl.AjaxFeeder;
import com.jaltatia.vsp.utils.FileOperatorImpl;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.concurrent.ExecutorService;

public class WorkflowFacadeImpl implements WorkflowFacade{

	private String workflowStateFileName;
	private WorkflowFactory workflowFactory;
	/**
	 * Overwritten by every createWorkflow call, so it holds only the most recently passed
	 * container.
	 */
	private DataContainer dataContainer;

	public WorkflowFacadeImpl(String workflowStateFileName, WorkflowFactory workflowFactory) {
		this.workflowStateFileName = workflowStateFileName;
		this.workflowFactory = workflowFactory;
	}

	public WorkflowBean createWorkflow(DataContainer dataContainer) {
		//initialize data
		this.dataContainer = dataContainer;
		// Done before the workflow factory runs, so the updater and creator receive a container
		// that already carries the file name; a null container fails here with a
		// NullPointerException.
		this.dataContainer.setWorkflowStateFilename(workflowStateFileName);
		
		//initialize several common objects
		WorkflowFrameworkFactory frameworkFactory = new WorkflowFrameworkFactoryImpl(workflowStateFileName);
        ExecutorService executorService = frameworkFactory.createExecutorService();
        TaskProgressFeeder taskProgressFeeder = frameworkFactory.createTaskProgressFeeder();
        WorkflowPersistenceManager workflowPersistenceManager = frameworkFactory.createWorkflowPersistenceManager();
        ExternalEventRouter externalEventRouter = frameworkFactory.createExternalEventRouter();

        //initialize objects tha can be changed according to workflow type 
        TaskResultUpdater taskResultUpdater = workflowFactory.createTaskResultUpdater(dataContainer);
        // Needs the persistence manager, so that manager must be created first.
        TaskCreator taskCreator = workflowFactory.createTaskCreator(dataContainer, workflowPersistenceManager);

        //add decorator for common function
		TaskCreator taskCreatorDecorator = decorateTaskCreator(taskCreator, (AjaxFeeder)taskProgressFeeder, workflowPersistenceManager, externalEventRouter);
		
		//create wrapper Object
		WorkflowType workflowType = workflowFactory.getWorkflowType();
		// The bean gets the decorated creator but the undecorated result updater.
		return new WorkflowBean(dataContainer, executorService, taskResultUpdater, taskProgressFeeder, workflowPersistenceManager, externalEventRouter, taskCreatorDecorator, workflowType);
	}

	private TaskCreator decorateTaskCreator(TaskCreator taskCreator, AjaxFeeder ajaxFeeder, WorkflowPersistenceManager workflowPersistenceManager, ExternalEventRouter externalEventRouter) {
		TaskListChangeListener[] taskListChangeListeners = new TaskListChangeListener[]{ajaxFeeder};
		// The persistence manager must also implement TaskListener, or this cast throws
		// ClassCastException.
		TaskListener[] taskListeners = new TaskListener[]{ajaxFeeder, (TaskListener)workflowPersistenceManager};
		// Gets the same state file name as the persistence manager, so both work on one file.
		EntitiesForWaitPersistenceTimerTask entitiesForWaitPersistenceTimerTask = new EntitiesForWaitPersistenceTimerTask(DomUCommandExecutorFactory.createDomUCommandExecutor(), workflowStateFileName, new FileOperatorImpl());

		return new TaskCreatorDecorator(taskCreator, taskListChangeListeners, taskListeners, externalEventRouter, entitiesForWaitPersistenceTimerTask);
	}
	
}
