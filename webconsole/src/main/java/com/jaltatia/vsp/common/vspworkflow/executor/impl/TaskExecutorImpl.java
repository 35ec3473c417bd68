/*
 * Runs a workflow as successive batches of callables pulled from a TaskCreator, submits each batch
 * to a supplied thread pool and hands each result, in batch order, to a TaskResultUpdater. start()
 * runs this loop on a private single-thread executor. cancel() flags the loop, and a
 * CancelExecutor thread then stops the running task, waits for run() to return and executes the
 * rollback batch. A task failure or a task-creation error instead ends the loop, and the rollback
 * runs on the loop's own thread. The isCancelling flag, decided under the instance lock, lets only
 * one of these two rollback paths start, and registered listeners receive each workflow status
 * change.
 */
package com.jaltatia.vsp.common.vspworkflow.executor.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.TaskUnwrapper;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.executor.WorkflowLifecycle;
import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.LifecycleEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.WaitForExternalInputTask;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutorImpl implements Runnable, WorkflowLifecycle, LifecycleEventListenerRegistry {

	private Logger logger = LoggerHelper.getLogger(TaskExecutorImpl.class);

    private WaitForExternalInputTask waitForExternalInputTask;
    /**
     * Pool that runs the workflow's tasks. run() shuts it down when it ends and calls shutdownNow
     * on cancel or failure, so it serves a single run.
     */
    private ExecutorService taskExecutorService;
    /**
     * Single-thread executor on which start() runs this object's run().
     */
    private ExecutorService internalExecutorService;
	private TaskCreator taskCreator;
	private TaskResultUpdater taskResultUpdater;
	/**
	 * Set by cancel(), or by run() before a failure rollback, and never reset. run() checks it between steps.
	 */
	private volatile boolean isCancelling;
	/**
	 * Future of run() itself; CancelExecutor waits on it before starting the cancel rollback.
	 */
	private VspFutureTask taskExecutorFutureTask;
	private MyMulticaster multicaster;
    /**
     * Written by the run() thread and read by the CancelExecutor thread, hence volatile. It is not
     * cleared after a batch, so it may point to a task that has already finished.
     */
    private volatile VspFutureTask currentlyExecutingTask; 
    private static final long ONE_DAY_IN_MILLIS = 86400000L;



	/**
	 * @param poolOfThreadsExecutorServiceFromPool Thread pool for asynchronous tasks
	 * @param taskCreator supplies the tasks and rollback tasks to execute
	 * @param updater receives the result of each executed task
	 */
	public TaskExecutorImpl(ExecutorService poolOfThreadsExecutorServiceFromPool, TaskCreator taskCreator, TaskResultUpdater updater){
		this.taskExecutorService = poolOfThreadsExecutorServiceFromPool;
		this.taskCreator = taskCreator;
		this.taskResultUpdater = updater;

		this.internalExecutorService = Executors.newSingleThreadExecutor();
		isCancelling = false;
		multicaster = new MyMulticaster();
	}

	@Override
	public void run() {
	    logger.info("Running TaskExecutorImpl ");
 
		logger.info("Lifecycle.beginCall()");
		boolean isRollback = false;
		Callable<Object>[] tasks=null;

		logger.info("beginning the execution of tasks");
		
		// Listeners see InProgress first. They later see Complete, or InRollback followed by
		// Failed or Cancelled; Cancelling is fired from cancel().
		multicaster.fireLifecycleEvent(createLifecycleEvent(WorkflowStatus.InProgress));
		while(!isCancelling) {

			logger.info("getting the next task");
			try {

				// Each call returns one batch whose tasks may run in parallel. Null means there
				// are no more batches, and the workflow then completes normally.
				tasks = taskCreator.getNextTask();
				
				if(tasks == null) {
					logger.info("null was returned from task creator.  Ending the execution of tasks"); 
				    break;
				}
			} catch(Throwable e) {
				logger.error("task creation error. This should be a bug.  Rolling back", e);
				isRollback = true;
				break;
			}
			
			//create a list of futures from each task
			List<VspFutureTask> futureTaskList = new ArrayList<VspFutureTask>();
			for(Callable<Object> t : tasks) {
				VspFutureTask futureTask = new VspFutureTask(t);
				futureTaskList.add(futureTask);
			}

			logger.info("Received ["+futureTaskList.size()+"] task(s) for execution from taskCreator");
			int submittedTaskCount = 0;
			// Submission stops as soon as a cancel is seen, and submittedTaskCount records how
			// many futures actually reached the pool. Example: with 4 tasks and a cancel noticed
			// before the third, the count is 2.
			for(VspFutureTask futureTask : futureTaskList) {
				if (isCancelling) {
					logger.info("cancelling and not executing any more tasks.");
					break;
				}
				//execute each task asynchronously.
				taskExecutorService.execute(futureTask);
				submittedTaskCount++;
			}
			
			//wait for each task to complete.
			for(int currentTaskIndex = 0; currentTaskIndex < futureTaskList.size(); ++currentTaskIndex) {
				Object data = null;
				logger.info("executing task #"+currentTaskIndex+" out of all tasks received from taskCreator.getNextTask()");
				try {
						
					currentlyExecutingTask =  futureTaskList.get(currentTaskIndex);
					String curentlyExecutingTaskDescription = getTaskDescription(currentlyExecutingTask);
					logger.info("***** currentlyExecutingTask has description ****** = ["+curentlyExecutingTaskDescription+"]");

					try{
						logger.info("Waiting for task with description["+curentlyExecutingTaskDescription+"] to be completed.");
						// A task left unsubmitted by a cancel never completes, so its wait ends here.
						if (currentTaskIndex >= submittedTaskCount) {
							throw new CancellationException("task not executed since cancelling");
						}
					    // VspFutureTask.cancel never calls the FutureTask cancel, so this get()
					    // blocks until the callable returns or throws. A throw surfaces as
					    // ExecutionException and leads to rollback.
					    data = futureTaskList.get(currentTaskIndex).get();
					}catch(CancellationException ce){
					    logger.error("Error CancellationException: ["+ce.toString()+"].  Ignoring this expception." ,ce);
					}
				    logger.info("After futureTaskList.get(i).get()");

					if (isCancelling) {
						logger.info("While executing tasks  'cancel()'  request has been noticed.  Shutting down unexecuted tasks");
						// shutdownNow interrupts the pool threads and returns the queued tasks,
						// which will never run. Their futures are not waited on, because get() on
						// them would never return.
						List<Runnable> unExecutedTasks = taskExecutorService.shutdownNow();
						logger.info("After Shutting down taskExecutorService (shutdownNow), unExecuted task count = ["+unExecutedTasks.size()+"]");

						// Only the submitted prefix is passed, so escaped tasks are counted
						// against tasks that actually reached the pool.
						handleEscapedTasks(futureTaskList.subList(0, submittedTaskCount), currentTaskIndex, unExecutedTasks);

						break;
					}

				} catch(Exception e) {
					logger.error("Error occurred while executing task", e);
					isRollback = true;
					try {
						List<Runnable> unExecutedTasks = taskExecutorService.shutdownNow();
						handleEscapedTasks(futureTaskList.subList(0, submittedTaskCount), currentTaskIndex, unExecutedTasks);
						break;
					} catch(Exception newError) {
						logger.error("Caught Exception when trying to handle Escaped tasks for an earlier error", newError);
						break;
					} 
				}
				// Checked again because cancel() may set the flag after the check above; a result
				// that arrives then is not reported.
				if (!isCancelling) {
					// Wrapped tasks are unwrapped so the result goes to the underlying business logic task.
					if ((tasks[currentTaskIndex] instanceof EventingTask) || (tasks[currentTaskIndex] instanceof PersistableTask) || (tasks[currentTaskIndex] instanceof ExternalEventListenerTask)) {
						Callable<Object> task = ((TaskUnwrapper) tasks[currentTaskIndex]).getUnderlyingBusinessLogicTask();
						taskResultUpdater.updateData(data, task);
					}
					else {
						taskResultUpdater.updateData(data, tasks[currentTaskIndex]);
					}

				}
			}
			// A failure ends the workflow without asking for another batch; a cancel ends it
			// through the while condition.
			if (isRollback) break;

		}
		
		boolean rollbackOnFailure;
		// Locks on this, as cancel() does, so the choice between a failure rollback and a cancel
		// rollback is made only once.
		synchronized (this) {
			// Marking the workflow as cancelling keeps a later cancel() from starting a second rollback.
			rollbackOnFailure = isRollback && !isCancelling;
			if (rollbackOnFailure) isCancelling = true;
		}
		if(rollbackOnFailure) {
			logger.info("Performing Rollback in response to failure when executing tasks.");
			performRollback(Executors.newSingleThreadExecutor(), WorkflowStatus.Failed);
		}
		else if(!isCancelling){
	        logger.info("Sending lifecycle event with status set to Complete");
			multicaster.fireLifecycleEvent(createLifecycleEvent(WorkflowStatus.Complete));			
		}
		// the cancel case is handled by CancelExecutor
		taskExecutorService.shutdown();
		logger.info("Finished running TaskExecutorImpl");
	}

	/**
	 * Treats the tasks after currentTaskIndex that shutdownNow did not return as already started
	 * ("escaped"), then cancels them and waits for each. This assumes the pool takes tasks in
	 * submission order.
	 */
	protected void handleEscapedTasks(List<VspFutureTask> futureTaskList, int currentTaskIndex, List<Runnable> unExecutedTasks) throws InterruptedException, ExecutionException {
		// currentTaskIndex+1 counts the tasks already waited on; for example, index 1 in a batch
		// of 5 means 2 have finished.
		int escapedTaskCount = getNumberOfEscapedTasks(futureTaskList.size(), currentTaskIndex+1, unExecutedTasks.size());

		logger.info("While cancelling After taskExecutorService.shutdownNow escaped task count = ["+escapedTaskCount+"]");

		if(escapedTaskCount>0){				
			cancelEscapedTasks(currentTaskIndex, escapedTaskCount, futureTaskList);
		}
	}

	/**
	 * Fires InRollback, runs the single rollback batch from the creator on the given executor,
	 * then fires the final status. It is called from run() on failure or from CancelExecutor on
	 * cancel, never both for one run.
	 */
	private void performRollback(ExecutorService taskExecutorService2, WorkflowStatus status) {
		logger.info("Sending lifecycle event with status set to " + WorkflowStatus.InRollback);
		multicaster.fireLifecycleEvent(createLifecycleEvent(WorkflowStatus.InRollback));
		Callable<Object>[] rollbackTasks = null;
		// Only one rollback batch is requested, unlike the forward loop, which keeps asking until
		// it gets null.
		rollbackTasks = taskCreator.getNextRollbackTask();
		if(rollbackTasks != null){				
			List<Callable<Object>> rollbackTaskList = Arrays.asList(rollbackTasks); 
			int rollbackTaskExecutionCounter = 0;
			try {
				logger.info("Executing ["+ rollbackTaskList.size() + "] rollback tasks.");
				// invokeAll blocks until every rollback task ends. A rollback task's own exception
				// is kept in its returned future, so the catch sees only failures of the call
				// itself, such as an interrupt.
				taskExecutorService2.invokeAll(rollbackTaskList);

				logger.info("Finished executing rollback tasks");
			} catch(Exception e) {
                logger.error("Error occurred during rollback.",e);
      }			
		}else{
			logger.info("no rollback tasks returned by taskCreator, so not performing any rollback");
		}			
		// The final status event is sent even when no rollback tasks exist or the rollback call
		// failed.
		taskExecutorService2.shutdown();
		logger.info("Sending lifecycle event with status set to " + status.toString());
		multicaster.fireLifecycleEvent(createLifecycleEvent(status));
	}
	private void performCancel(ExecutorService taskExecutorService2) {
		logger.info("performing Rollback for cancel().");
		performRollback(taskExecutorService2, WorkflowStatus.Cancelled);			
	} 

	@Override
	public void start() {
		logger.info("TaskExecutorImpl.start()");
		// The Runnable form leaves this future's callable null, so its cancel does nothing. It
		// serves only as something CancelExecutor can wait on.
		taskExecutorFutureTask = new VspFutureTask(this, null);
		internalExecutorService.execute(taskExecutorFutureTask);
		internalExecutorService.shutdown();
	}

	
	@Override
	public synchronized void cancel() {
		logger.info("TaskExecutorImpl.cancel() - Cancel Request received by the TaskExecutor");
		if (!isCancelling) { // avoid double cancel calls
			isCancelling = true;
			logger.info("Sending lifecycle event with status set to " + WorkflowStatus.Cancelling.toString());
			multicaster.fireLifecycleEvent(createLifecycleEvent(WorkflowStatus.Cancelling));
			CancelExecutor ce = new CancelExecutor(taskExecutorService, taskExecutorFutureTask) ;
			// run the CancelExecutor on its own executor so that we don't block
			ExecutorService cancelExecutorService = Executors.newSingleThreadExecutor();
			cancelExecutorService.execute(ce);
			cancelExecutorService.shutdown();
		} else {
			logger.info("Already received a Cancel request before.  So ignoring the new Cancel request since we are already Cancelling the workflow.");
		}
	}

	/**
	 * Runs on its own thread and works in a fixed order: it asks the running task to stop, waits
	 * for that task, waits for run() to return, then performs the cancel rollback.
	 */
	public class CancelExecutor implements Runnable{

		private ExecutorService taskExecutorService;
		private VspFutureTask futureTask;

		public CancelExecutor(ExecutorService internalExecutorService,
				VspFutureTask futureTask) {
			this.taskExecutorService=internalExecutorService;
			this.futureTask=futureTask;
		}


		@Override
		public void run() {

			try {
				VspFutureTask executingTask = currentlyExecutingTask;
				if (executingTask != null) {
				logger.info("Cancelling currently executing task with "
						+ "description: ["
						+ getTaskDescription(executingTask) + "]");
			    // Delegates to the callable's own cancel if the callable is Cancelable. Otherwise
			    // nothing is interrupted, and the following get() waits for the task to end on its
			    // own.
			    executingTask.cancel(true);
			    
		          try{
		              logger.info("CancelExecutor - Waiting for the Cancelled Task('s call method) to complete");
		              executingTask.get();
		          }catch(CancellationException ce){
		              logger.error("CancelExecutor - Error CancellationException for waiting for completion of cancelled task: ["+ce.toString()+"].  Ignoring this expception.", ce);
		          }
				}

				logger.info("CancelExecutor - Waiting for the internal execution service to complete...");
				// Waits for run() to exit, which happens after run() notices isCancelling and
				// stops waiting on its batch.
				futureTask.get();
				logger.info("CancelExecutor - Done waiting for internal execution service.");
			} catch (Exception e) {
				logger.error("CancelExecutor - Error occured while waiting for " +
						"the internal task execution service to finish - "+e.getMessage(), e);
			}
			logger.info("CancelExecutor - Creating new executorService for Rollback");
			// Runs even after a logged failure in the waits above.
			performCancel(Executors.newSingleThreadExecutor());
		}

	}

	private LifecycleEvent createLifecycleEvent(WorkflowStatus workflowStatus) {
		LifecycleEvent event = new LifecycleEvent();
		event.setWorkflowStatus(workflowStatus);
		return event;
	}



	/**
	 * get the number of escaped tasks by calculating the diff between # of tasks to be executed per this execution round, 
	 * and the unExecutedTasks that we get from shutdownNow if any.
	 * 
	 * @param totalTaskCount size of current futureTaskList
	 * @param countOfFinishedTasks count of finished tasks
	 * @param unExecutedTasksCount size of the List<Runnable> returned after shutdownNow()
	 * @return escapedTaskCount which could be 0
	 */
	protected int getNumberOfEscapedTasks(int totalTaskCount, int countOfFinishedTasks, int unExecutedTasksCount) {

		// Example: with 5 submitted and current index 1, finished is 2 and 3 are expected
		// unexecuted. If shutdownNow returned 1 queued task, 2 tasks escaped.
		int expectedUnexecutedTaskCount = totalTaskCount-countOfFinishedTasks;
		int escapedTaskCount = 0;
		if(expectedUnexecutedTaskCount !=unExecutedTasksCount){
			escapedTaskCount = expectedUnexecutedTaskCount-unExecutedTasksCount;
		}

		logger.info("\n\ntotalTaskCount = ["+totalTaskCount+"]" +
				"\ncountOfFinishedTasks = ["+countOfFinishedTasks+"]" +
				"\nexpectedUnexecutedTaskCount = ["+expectedUnexecutedTaskCount+"]"+
				"\nunExecutedTasksCount = ["+unExecutedTasksCount+"]"+
				"\nescapedTaskCount = ["+escapedTaskCount+"]" 
		);

		return escapedTaskCount;
	}

	/**
	 * cancels escaped tasks and waits for each of them to complete.
	 * 
	 * @param currentTaskIndex current task we're iterating
	 * @param escapedTaskCount number of escaped tasks following the current task
	 * @param futureTaskList list of our tasks
	 * @return true if every escaped task was cancelled without error
	 */
	protected boolean cancelEscapedTasks(int currentTaskIndex, int escapedTaskCount, List<VspFutureTask> futureTaskList) throws InterruptedException, ExecutionException {
		logger.info("Trying to cancel the escaped(running tasks that we could not cancel) tasks");
		boolean result = true;

		// Escaped tasks are taken to be the ones directly after the current index; for example,
		// index 1 with 2 escaped selects list positions 2 and 3.
		List<VspFutureTask> escapedTaskList = futureTaskList.subList(currentTaskIndex+1,currentTaskIndex+1+escapedTaskCount);
		logger.info("There are ["+escapedTaskList.size()+" escaped tasks to be cancelled");

		int count=0;
		for (VspFutureTask vspFutureTask : escapedTaskList) {
			currentTaskIndex+=count;
			logger.info("cancelling escaped task #"+ currentTaskIndex);

			// result becomes false once any cancel call fails and then stays false. The get() that
			// follows waits for the task whatever cancel returned.
			boolean tempResult = vspFutureTask.cancel(true);
			if (result) result = tempResult;
            try{
                logger.info("Waiting for the Cancelled escaped task #"+ currentTaskIndex+ " to complete");
                // An ExecutionException from an escaped task propagates. From run()'s cancel
                // branch it lands in the catch that sets isRollback, but the isCancelling check
                // after the loop still leaves the rollback to CancelExecutor.
                vspFutureTask.get();
            }catch(CancellationException ce){
                logger.error("Error CancellationException for waiting for completion of escaped task: ["+ce.toString()+"].  Ignoring this expception." ,ce);
            }
		}

		logger.info("finished cancelling ["+escapedTaskList.size()+"] escaped tasks");
		return result;
	}




	/**
	 * Unwraps one level for PersistableTask and ExternalEventListenerTask and casts the inner task
	 * to EventingTask. Any other callable, including the null callable of the run() wrapper, gives
	 * the default text.
	 */
	protected String getTaskDescription(VspFutureTask futureTask){
		Callable callableTask = futureTask.getCallable();
		String description = "description not available";

		if ((callableTask instanceof PersistableTask)||(callableTask instanceof ExternalEventListenerTask)) { 
			Callable underlyingEventingTask = ((TaskUnwrapper) callableTask).getUnderlyingTask();
			description = ((EventingTask)underlyingEventingTask).getDescriptionOfTask();
		}
		else if(callableTask instanceof EventingTask){
			 description = ((EventingTask)callableTask).getDescriptionOfTask();
		}

		return description;
	}

	@Override
	public boolean addListener(LifecycleListener lifecycleListener) {
		return multicaster.addListener(lifecycleListener);
	}

	@Override
	public boolean clearAllListeners() {
		return false;
	}
}
