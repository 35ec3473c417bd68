package com.jaltatia.vsp.common.vspworkflow.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.PercentComplete;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.TaskUnwrapper;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * This class is a decorator for a task that has event reporting capabilities.
 * Decorated task should be a singly use entiy (recursive workflows are not supported).
 * This class records the time at which the task was started.
 * It fires events as listed below.
 *   1) Started (TaskEvent created in this class through getStartedEvent())
 *   2) Progress (TaskEvent created in this class when the decorated task, if Observable,
 *      notifies a PercentComplete)
 *   3) Ended (TaskEvent created in this class through getEndedEvent())
 *   4) Failed or Cancelled, if the decorated task throws or the task is cancelled
 * Any listeners to this class will be notified regarding the above events that this object fires.
 * If the decorated task implements Observable, this class registers itself as its Observer.
 *
 */
	public class EventingTask implements Callable, ListenerRegistry, TaskUnwrapper,
	Observer, Cancelable
	{
	private Callable callable;
	private MyMulticaster multicaster;
	private String descriptionOfTask;
	private String defaultDescriptionOfTask;
	private long estimateTimeDurationInSec;
	private String startTime;
	private String taskId;
	private volatile boolean isCancelled;
	private static Logger logger = LoggerHelper.getLogger(EventingTask.class);

	/**
	 * Every public constructor chains here, so a null callable or taskId throws RuntimeException
	 * before any other field is set.
	 */
	private EventingTask(String taskId, Callable callable)
	{
		if(callable == null)
			throw new RuntimeException("callable is null");
		if(taskId == null)
			throw new RuntimeException("taskId is null");
		this.callable = callable;
		this.taskId = taskId;
		this.multicaster = new MyMulticaster();
	}


	public EventingTask(Callable callable, String taskId,
			String descriptionOfTask, String defaultDescriptionOfTask)
	{
		this(taskId, callable);
		// Null descriptions become "Not available", so events and log lines never carry null
		// descriptions.
		if(descriptionOfTask!= null)
			this.descriptionOfTask = descriptionOfTask;
		else
			this.descriptionOfTask = "Not available";

		if(defaultDescriptionOfTask != null)
			this.defaultDescriptionOfTask = defaultDescriptionOfTask;
		else
			this.defaultDescriptionOfTask = "Not available";
	}



	public EventingTask(Callable callable, String taskId,
			String descriptionOfTask, String defaultDescriptionOfTask,
			long estimateTimeDurationInSec)
	{
		this(callable, taskId, descriptionOfTask, defaultDescriptionOfTask);
		// With the four-argument constructor the estimate stays 0, so Started and progress events
		// then report 0 seconds left.
		this.estimateTimeDurationInSec = estimateTimeDurationInSec;
	}

	/**
	 * Fire a started event at start time, and a finished event at the end.
	 */
	public Object call() throws Exception
	{
		// if the callable is Observable then make this Task an Observer
		if(callable instanceof Observable){
			((Observable)callable).addObserver(this);
		}
		//check if the task has been cancelled and if so do not fire the started event and return.
		if(isCancelled){
			// Cancelled before start: no event is fired and the decorated task never runs.
			logger.info("EventingTask: task with description [" +  defaultDescriptionOfTask  + "] was cancelled so not sending the Started event for it.");
			return null;
		}
		//if the task has not been cancelled then proceed.
		//notify listeners that the task has been started
		multicaster.fireTaskEvent(getStartedEvent());
		Object returnValue = null;
		//run the task
		try{
			//check if the task has been cancelled and if not then start the task.
			if(isCancelled){
				// A second check catches a cancel that arrived while listeners were handling the
				// Started event.
				logger.info("EventingTask: task with description [" +  defaultDescriptionOfTask  + "] was cancelled so not starting the task");
				return null;
			}
			returnValue = callable.call();
		}catch(Exception e){
			//fire a failed event.
			multicaster.fireTaskEvent(getFailedEvent(e));
			// The Failed event is fired first. The exception is then rethrown, so the executor
			// still sees the failure.
			throw e;
		}
		//the successful task has been completed
		//now check if the task has been cancelled
		if(isCancelled){
			// The decorated task did finish, but its result is discarded. Listeners get Cancelled
			// instead of Ended and the caller gets null.
			logger.info("EventingTask: task with description [" +  defaultDescriptionOfTask  + "] was cancelled so Not sending Ended event for it - instead sending a Cancelled event.");
			//send a 'Cancelled' event to any interrested listeners.
			multicaster.fireTaskEvent(getCancelledEvent());
			return null;
		}
		else{
			//If it has not been cancelled then fire an 'Ended' event.
			multicaster.fireTaskEvent(getEndedEvent());
		}
		return returnValue;
	}

	private TaskEvent getFailedEvent(Exception e)
	{
		TaskEvent event = new TaskEvent();
		event.setTaskDescription(descriptionOfTask);
		event.setTaskDefaultDescription(defaultDescriptionOfTask);
		event.setTaskId(taskId);
		event.setStartTime(startTime);
		// A failure reports 0 percent and 0 seconds left whatever progress was reached. The error
		// message may be null if the exception has none.
		event.setPercentDone(0);
		event.setTaskDurationEstimateInSec(estimateTimeDurationInSec);
		event.setTaskStatus(Task.TaskStatus.FAILED);
		event.setTimeLeftInSec(0L);
		event.setErrorEvent(true);
		event.setErrorMsg(e.getMessage());
		logger.info("Created failed event for taskId: [" +  taskId  + "] with description: [" +  defaultDescriptionOfTask  + "]");
		return event;
	}

	private TaskEvent getEndedEvent()
	{
		TaskEvent event = new TaskEvent();
		event.setTaskId(taskId);
		event.setTaskDescription(descriptionOfTask);
		event.setTaskDefaultDescription(defaultDescriptionOfTask);
		event.setStartTime(startTime);
		event.setPercentDone(100);
		event.setTaskDurationEstimateInSec(estimateTimeDurationInSec);
		event.setTaskStatus(Task.TaskStatus.COMPLETE);
		event.setTimeLeftInSec(0L);
		logger.info("Created task ended event for taskId: [" +  taskId  + "] with description: [" +  defaultDescriptionOfTask  + "]");
		return event;
	}

	private TaskEvent getStartedEvent()
	{
		TaskEvent event = new TaskEvent();
		event.setTaskDescription(descriptionOfTask);
		event.setTaskDefaultDescription(defaultDescriptionOfTask);
		event.setTaskId(taskId);
		// startTime is captured only here, so getStartTime() returns null until call() fires
		// Started. All later events reuse this value.
		startTime = Util.getCurrentTime();
		event.setStartTime(startTime);
		event.setPercentDone(0);
		event.setTaskDurationEstimateInSec(estimateTimeDurationInSec);
		event.setTaskStatus(Task.TaskStatus.IN_PROGRESS);
		event.setTimeLeftInSec(estimateTimeDurationInSec);
		logger.info("Created task started event for taskId: [" +  taskId  + "] with description: [" +  defaultDescriptionOfTask  + "]");
		return event;
	}

	private TaskEvent getCancelledEvent()
	{
		TaskEvent event = new TaskEvent();
		event.setTaskDescription(descriptionOfTask);
		event.setTaskDefaultDescription(defaultDescriptionOfTask);
		event.setTaskId(taskId);
		event.setStartTime(startTime);
		event.setPercentDone(0);
		event.setTaskDurationEstimateInSec(estimateTimeDurationInSec);
		event.setTaskStatus(Task.TaskStatus.CANCELLED);
		event.setTimeLeftInSec(estimateTimeDurationInSec);
		logger.info("Created task cancelled event for taskId: [" +  taskId  + "] with description: [" +  defaultDescriptionOfTask  + "]");
		return event;
	}

	/**
	 * Adds the specified listener to this Task.
	 */
	public boolean addListener(TaskListener listener)
	{
		return multicaster.addListener(listener);
	}

	/**
	 * cLears all listeners.
	 */
	public boolean clearAllListeners()
	{
		return multicaster.clearAllListeners();
	}

	/**
	 * Returns the decorated task.
	 */
	public Callable getUnderlyingBusinessLogicTask()
	{
		// Same object as getUnderlyingTask(); an EventingTask is one wrapping level above the
		// business logic.
		return this.callable;
	}

	/**
	 * {@inheritDoc}
	 */
	public Callable getUnderlyingTask()
	{
		return this.callable;
	}

	/**
	 * Fires a TaskEvent to it's listeners whenever it receives a PercentDone event from the
	 * decorated task.
	 */
	public void update(Observable o, Object arg)
	{
		// Only PercentComplete notifications are relayed; anything else from the observed task is
		// ignored.
		if(arg!= null && arg instanceof PercentComplete){
			 multicaster.fireTaskEvent(createTaskInProgressUpdateEvent((PercentComplete)arg));
		}
	}

	/**
	 * This is called each time this class receives an event from the decorated task indicating that
	 * it has made progress.
	 * @param percentDone
	 * @return
	 */
	private TaskEvent createTaskInProgressUpdateEvent(PercentComplete percentDone)
	{
		logger.info("Creating task InProgress event for taskId: [" +  taskId  + "] with description: [" +  descriptionOfTask  + "]");
		TaskEvent event = new TaskEvent();
		event.setTaskDescription(descriptionOfTask);
		event.setTaskDefaultDescription(defaultDescriptionOfTask);
		event.setTaskId(taskId);
		event.setStartTime(startTime);
		event.setPercentDone(percentDone.getPercentComplete());
		event.setTaskDurationEstimateInSec(estimateTimeDurationInSec);
		event.setTaskStatus(Task.TaskStatus.IN_PROGRESS);
		// Time left is not derived from the percentage. With an estimate of 120 s, a 50% update
		// still reports 120.
		event.setTimeLeftInSec(estimateTimeDurationInSec);
		return event;
	}

	/**
	 * If the underlying task is cancelable then cancel it.
	 */
	public void cancel() {
		// The flag is set first, so call() honours the cancel at its next check even when the
		// decorated task is not Cancelable.
		this.isCancelled = true;
		logger.info("EventingTask.cancel called.");
		//call the underlying business logic task.
		Callable underlyingTask = getUnderlyingBusinessLogicTask();
		if(underlyingTask instanceof Cancelable){
			logger.info("EventingTask.underlying task with description [" +  defaultDescriptionOfTask  + "] is Cancelable, so cancelling it.");
			((Cancelable)underlyingTask).cancel();
		}
		else{
			logger.info("EventingTask.underlying task with description [" +  defaultDescriptionOfTask  + "] is Not Cancelable, so Not cancelling it.");
	}
	}

	public String getDescriptionOfTask() {
		return descriptionOfTask;
	}

	public long getEstimateTimeDurationInSec() {
		return estimateTimeDurationInSec;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getTaskId() {
		return taskId;
	}
}
