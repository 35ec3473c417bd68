/*
 * Creates the type-independent workflow objects for one state file. The progress feeder is cached
 * on the instance, so the persistence manager is built with the same feeder that
 * createTaskProgressFeeder returns.
 */
package com.jaltatia.vsp.common.vspworkflow.factory.impl;

import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFrameworkFactory;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.persistence.impl.WorkflowPersistenceManagerImpl;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.impl.AjaxFeeder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkflowFrameworkFactoryImpl implements WorkflowFrameworkFactory{

	private String workflowStateFileName;
	/**
	 * Created on first use and reused for the life of this factory instance; another factory
	 * instance creates its own feeder.
	 */
	private AjaxFeeder ajaxFeeder;

	public WorkflowFrameworkFactoryImpl(String workflowStateFileName) {
		this.workflowStateFileName = workflowStateFileName;
	}
	
	@Override
	public ExecutorService createExecutorService() {
		// A single worker thread, so submitted tasks run one at a time in submission order.
		return Executors.newSingleThreadExecutor();
	}

	@Override
	public ExternalEventRouter createExternalEventRouter() {
		return new ExternalEventRouter();
	}

	@Override
	public TaskProgressFeeder createTaskProgressFeeder() {
		//The AjaxFeeder is written as a singleton
		if (ajaxFeeder==null){
			ajaxFeeder = new AjaxFeeder();
		}
		return ajaxFeeder;
	}

	@Override
	public WorkflowPersistenceManager createWorkflowPersistenceManager() {
		// Goes through createTaskProgressFeeder, so it reuses the cached feeder or creates it if
		// needed; the cast relies on AjaxFeeder implementing TaskListChangeListener.
		return new WorkflowPersistenceManagerImpl(workflowStateFileName, (TaskListChangeListener)createTaskProgressFeeder());
	}	
}
