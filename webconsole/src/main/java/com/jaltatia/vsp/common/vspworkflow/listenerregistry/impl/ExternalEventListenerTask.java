/*
 * Wraps an EventingTask whose business-logic task is an ExternalEventListener. The wrapper can be
 * run as a Callable, can take task listeners, and passes external input events on. Nearly every
 * method delegates to the wrapped EventingTask. Only notify reaches through to the business-logic
 * task, casting it to the type checked in the constructor.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskUnwrapper;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.workflow.Cancelable;

import java.util.concurrent.Callable;

public class ExternalEventListenerTask implements Callable, ListenerRegistry, TaskUnwrapper, ExternalEventListener, Cancelable {
	
	
	private EventingTask task;
	private Logger logger = Logger.getLogger(ExternalEventListenerTask.class);
	
	/**
	 * Throws a RuntimeException when the task is null or its business-logic task is not an
	 * ExternalEventListener, so a wrong task is rejected at construction rather than when an event
	 * arrives.
	 */
	public ExternalEventListenerTask(EventingTask task){
		if (task == null)
			throw new RuntimeException("task passed into constructor is null");
		this.task = task;
		if (!(this.task.getUnderlyingBusinessLogicTask() instanceof ExternalEventListener))
			throw new RuntimeException("task should implement the ExternalEventListener interface");
		this.task = task;
	}

	@Override
	public Object call() throws Exception {
		return task.call();
	}

	@Override
	public boolean addListener(TaskListener listener) {
		return task.addListener(listener);
	}

	@Override
	public boolean clearAllListeners() {
		return task.clearAllListeners();
	}

	@Override
	public Callable getUnderlyingBusinessLogicTask() {
		return task.getUnderlyingBusinessLogicTask();
	}

	/**
	 * Returns the EventingTask itself, whereas getUnderlyingBusinessLogicTask goes one level
	 * deeper to the callable inside it.
	 */
	@Override
	public EventingTask getUnderlyingTask() {
		return this.task;
	}

	@Override
	public void notify(ExternalInputEvent event) {
		((ExternalEventListener)task.getUnderlyingBusinessLogicTask()).notify(event);
	}
	
	public void cancel(){
		logger.info("ExternalEventListenerTask.cancel called");
		this.task.cancel();
	}

}
