/*
 * A mutable holder that carries the eight collaborators of one workflow: the data container,
 * executor, result updater, progress feeder, persistence manager, event router, task creator and
 * workflow type. WorkflowFacadeImpl.createWorkflow fills it through the constructor, and callers
 * then read the parts back through the getters. It holds no logic and checks nothing, so any field
 * may be null if it was given as null.
 */
package com.jaltatia.vsp.common.vspworkflow.facade;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowType;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;

import java.util.concurrent.ExecutorService;

public class WorkflowBean {

	private DataContainer dataContainer;
	private ExecutorService executorService;
	private TaskResultUpdater taskResultUpdater;
	private TaskProgressFeeder ajaxFeeder;
	private WorkflowPersistenceManager persistenceManager;
	private TaskCreator taskCreator;
	private ExternalEventRouter externalEventRouter;
	private WorkflowType workflowType;

	/**
	 * Parameter order differs from field order: the router comes before the task creator. Callers
	 * pass arguments by position, as WorkflowFacadeImpl does, so swapping two arguments of
	 * different types fails to compile, but same-typed mistakes would not.
	 */
	public WorkflowBean(DataContainer dataContainer, ExecutorService executorService, TaskResultUpdater taskResultUpdater, TaskProgressFeeder ajaxFeeder, WorkflowPersistenceManager persistenceManager, ExternalEventRouter externalEventRouter, TaskCreator taskCreator, WorkflowType workflowType){
		this.dataContainer = dataContainer;
		this.executorService = executorService;
		this.taskResultUpdater = taskResultUpdater;
		this.ajaxFeeder = ajaxFeeder;
		this.persistenceManager = persistenceManager;
		this.externalEventRouter = externalEventRouter;
		this.taskCreator = taskCreator;
		this.workflowType = workflowType;
	}

	public DataContainer getDataContainer() {
		return dataContainer;
	}

	public void setDataContainer(DataContainer dataContainer) {
		this.dataContainer = dataContainer;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public TaskResultUpdater getTaskResultUpdater() {
		return taskResultUpdater;
	}

	public void setTaskResultUpdater(TaskResultUpdater taskResultUpdater) {
		this.taskResultUpdater = taskResultUpdater;
	}

	/**
	 * Reads the field set by setAjaxFeeder; the getter and setter names differ but share one
	 * field.
	 */
	public TaskProgressFeeder getTaskProgressFeeder() {
		return ajaxFeeder;
	}

	public void setAjaxFeeder(TaskProgressFeeder ajaxFeeder) {
		this.ajaxFeeder = ajaxFeeder;
	}

	public WorkflowPersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void setPersistenceManager(WorkflowPersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}
	
    public TaskCreator getTaskCreator() {
		return taskCreator;
	}

	/**
	 * The creator stored by the facade is a TaskCreatorDecorator already wired to this bean's
	 * feeder, persistence manager and router; a replacement set here is not rewired to them.
	 */
	public void setTaskCreator(TaskCreator taskCreator) {
		this.taskCreator = taskCreator;
	}

	public ExternalEventRouter getExternalEventRouter() {
		return externalEventRouter;
	}

	public void setExternalEventRouter(ExternalEventRouter externalEventRouter) {
		this.externalEventRouter = externalEventRouter;
	}

	/**
	 * Comes from WorkflowFactory.getWorkflowType at creation time and is not derived from the
	 * other fields.
	 */
	public WorkflowType getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(WorkflowType workflowType) {
		this.workflowType = workflowType;
	}
}
