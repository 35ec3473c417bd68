package com.jaltatia.vsp.common.vspworkflow.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskUnwrapper;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.workflow.Cancelable;

import java.util.concurrent.Callable;

/**
 * Marks an EventingTask whose state is to be persisted.
 * All calls are delegated to the wrapped EventingTask.
 */
	public class PersistableTask implements Callable, ListenerRegistry,
	TaskUnwrapper, Cancelable

	{
	/**
	 * Wraps exactly one EventingTask. call, listeners and cancel all delegate to it, so events
	 * come from its multicaster.
	 */
	private EventingTask task;
	
	private Logger logger = Logger.getLogger(PersistableTask.class);


	public PersistableTask(EventingTask task)
	{
		// Not checked for null; a null task fails at the first delegated call.
		this.task = task;
	}

	public Object call() throws Exception
	{
		return task.call();
	}
	/**
	 * Adds the passed in listener to this Task.
	 */
	public boolean addListener(TaskListener listener)
	{
		return task.addListener(listener);
	}

	/** Clears all the listeners of this Task. */
	public boolean clearAllListeners()
	{
		return task.clearAllListeners();
	}

	/** Returns the underlying callable Task that does the actual business logic. */
	public Callable getUnderlyingBusinessLogicTask(){
		return task.getUnderlyingBusinessLogicTask();
	}

	/** Returns the underlying task, whose getUnderlyingBusinessLogicTask()
	  * will return the actual underlying task. */
	public Callable getUnderlyingTask(){
		// Returns the EventingTask, not the business callable, so unwrapping to the business logic
		// takes two steps.
		return task;
	}

	/**
	 * call the cancel method on the underlying business logic task.
	 */
	public void cancel() {
		logger.info("PersistableTask.cancel called");
		task.cancel();
	}
}
