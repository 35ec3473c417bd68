package com.jaltatia.vsp.common.vspworkflow.taskcreator.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EntitiesForWaitPersistenceTimerTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.impl.AjaxFeeder;
import com.jaltatia.vsp.utils.FileOperator;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * This class is a decorator for the TaskCreator passed in via the constructor.
 * This decorator adds the AjaxFeeder and the persistence manager found among the task listeners
 * passed in the constructor to the tasks it hands out.
 * The task list change listeners passed are added as listeners to the decorated TaskCreator.
 */
public class TaskCreatorDecorator implements TaskCreator
{
	private TaskCreator taskCreator;
	private TaskListener[] taskListeners;
	private TaskListChangeListener[] taskListChangeListeners;
	private ExternalEventRouter externalEventRouter;
	private AjaxFeeder ajaxFeeder;
	private WorkflowPersistenceManager persistenceManager;
	private int persistableTaskCount = 0;
	private Timer timer;
	DomUCommandExecutor domUCmdExecutor;
	private String workflowStateFilename;
	private FileOperator fileOperator;

	private static Logger logger = LoggerHelper
			.getLogger(TaskCreatorDecorator.class);

	/**
	 * Constructor.
	 * Adds the listeners to this class.
	 * @param taskCreator
	 * @param taskListChangeListeners
	 * @param taskListeners
	 */
	public TaskCreatorDecorator(TaskCreator taskCreator, TaskListChangeListener[] taskListChangeListeners, TaskListener[] taskListeners, ExternalEventRouter externalEventRouter, 
			EntitiesForWaitPersistenceTimerTask entitiesForWaitPersistenceTimerTask) {
		this.taskCreator = taskCreator;
		this.taskListeners = taskListeners;
		this.taskListChangeListeners = taskListChangeListeners;
		this.externalEventRouter = externalEventRouter;
		this.domUCmdExecutor = entitiesForWaitPersistenceTimerTask.getDomUCommandExecutor();
		this.workflowStateFilename = entitiesForWaitPersistenceTimerTask.getWorkflowStateFileName();
		this.fileOperator = entitiesForWaitPersistenceTimerTask.getFileOperator();
		this.timer = new Timer(true); //daemon timer
		
		// Both listener arrays and the entities bundle must be non-null. Each change listener is
		// registered on the decorated creator here, once per array entry, so duplicates are
		// registered twice.
		for(int i=0; i < taskListChangeListeners.length; i++){
			taskCreator.addListener(taskListChangeListeners[i]);
		}
		// If several entries are an AjaxFeeder or a WorkflowPersistenceManager, the last one wins.
		// With no match the field stays null.
		for(int i=0; i < taskListeners.length; i++){
			TaskListener taskListener = taskListeners[i];
			if(taskListener instanceof AjaxFeeder){
				this.ajaxFeeder = (AjaxFeeder)taskListener;
			}
			if(taskListener instanceof WorkflowPersistenceManager){
				this.persistenceManager = (WorkflowPersistenceManager)taskListener;
			}
		}
	}

	/**
	 * Returns the next rollback Callable tasks to the execution engine
	 */
	public Callable[] getNextRollbackTask()
	{
		// Rollback tasks are passed through as they are; no feeder, persistence manager or router
		// registration is added to them.
		return taskCreator.getNextRollbackTask();
	}

	/**
	 * Adds the AjaxFeeder and, for persistable tasks, the persistence manager to each task.
	 * @returns Returns the next Callable task to the execution engine.
	 */
	public Callable[] getNextTask()
	{
		Callable[] tasks = taskCreator.getNextTask();
		// Null means the creator has no tasks left; it is handed back unchanged so the engine sees
		// the end of the list.
		if(tasks == null)
			return tasks;
		// The checks are independent, not else-if, so a task matching more than one type gets the
		// feeder once per match. Only the outer type is tested; a PersistableTask's inner
		// EventingTask receives the listeners through delegation.
		for(int i=0; i < tasks.length; i++){
			Callable task = tasks[i];
			if(task instanceof EventingTask){
				((ListenerRegistry)task).addListener(ajaxFeeder);
				logger.info("added the ajaxFeeder as a task listener");
			}
			if(task instanceof PersistableTask){
				persistableTaskCount++;
				((ListenerRegistry)task).addListener(ajaxFeeder);
				logger.info("added the ajaxFeeder as a task listener");
				((ListenerRegistry)task).addListener((TaskListener)persistenceManager);
				logger.info("added the persistenceManager as a task listener");
			}
			if(task instanceof ExternalEventListenerTask){
				((ListenerRegistry)task).addListener(ajaxFeeder);
				logger.info("added the ajaxFeeder as a task listener");
				// From here on, external input events reach this task through the router.
				externalEventRouter.addListener((ExternalEventListener)task);
				logger.info("added the task to externalEventRouter as an external event listener");
			}
		}
		return tasks;
	}

	/**
	 * Adds the specified listener to this class, so that it will be notified when new Tasks need to be added
	 * @param listener
	 */
	public boolean addListener(TaskListChangeListener listener)
	{
		// Listeners are not kept here; they go straight to the decorated creator.
		return taskCreator.addListener(listener);
	}

	/**
	 * Clears all listeners of the decorated TaskCreator.
	 */
	public boolean clearAllListeners()
	{
		return taskCreator.clearAllListeners();
	}
}
