package com.jaltatia.vsp.common.workflow.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskProgress;
import com.jaltatia.vsp.common.workflow.TaskRollbackException;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.common.workflow.WorkflowHistory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkflowImpl extends ListenerHandler implements Workflow, WorkflowHistory {
	private static final long serialVersionUID = 1L;

	private static transient Logger logger = LoggerHelper.getLogger(WorkflowImpl.class);

	public static String PERSIST_WORKFLOW_FILENAME = "/vspdata/template/workflow.ser";

	public static String LAST_WORKFLOW_PERSIST_FILENAME = "/vspdata/template/lastWorkflow.ser";

	protected static int NUM_THREADS = 3;

	private State state;

	private List<ManagedTask> allManagedTasks = new ArrayList<ManagedTask>();

	private List<ManagedTask> todoTasks = new ArrayList<ManagedTask>();

	private List<ManagedTask> completedTasks = new ArrayList<ManagedTask>();

	private List<ManagedTask> activeTasks = new ArrayList<ManagedTask>();

	private long workflowStartedAt = 0;

	private boolean shouldPersistWorkflow = true;

	private boolean persistWorkflowStateNow = false;

	private String lockFileName;

	private ManagedTask lastTaskAdded = null;

	private transient ThreadPoolExecutor threadPoolExecutor;

	public WorkflowImpl(String lockFileName) {
		state = State.NOT_STARTED;
		this.lockFileName = lockFileName;
	}

	@Override
	public Callable<Boolean> addTask(String description, String descriptionParam, Callable<Boolean> task) {
		return addTask(description, new Object[] { descriptionParam }, task);
	}

	@Override
	public Callable<Boolean> addTask(String description, Callable<Boolean> task) {
		return addTask(description, (Object[]) null, task);
	}

	@Override
	public Callable<Boolean> addTask(String description, Object[] descriptionParameters,
			Callable<Boolean> task) {
		// Tasks can only be added before run; later calls are logged and return null.
		if (state != State.NOT_STARTED) {
			logger.error("Cannot addTask when state=" + state + " - ignored");
			return null;
		}

		ManagedTask managedTask = new ManagedTask(description, descriptionParameters, task);
		managedTask.addListener(this);
		allManagedTasks.add(managedTask);
		todoTasks.add(managedTask);
		
		// By default each task depends on the one added before it, so tasks run one after another
		// unless prerequisites are changed through addPrerequisite, removePrerequisite or
		// clearPrerequisites.
		if (lastTaskAdded!=null) {
			managedTask.addPrereqTask(lastTaskAdded);
		}
		lastTaskAdded = managedTask;

		// The caller's callable, not the ManagedTask, is returned because the prerequisite and
		// priority methods look tasks up by this callable.
		return task;
	}

	@Override
	public void cancel() {
		// Shutting down the pool and clearing its queue keeps queued tasks from ever starting. The
		// run loop notices CANCELLING only after its next wait for a finished task returns.
		if (state == State.RUNNING) {
			setState(State.CANCELLING);
			threadPoolExecutor.shutdown();
			threadPoolExecutor.getQueue().clear();
			if (activeTasks != null) {
				synchronized (activeTasks) {
					logger.info("Try interupt current task (" + activeTasks + ")");
					for (ManagedTask t : activeTasks) {
						t.cancel();
					}
				}
			}
		} else {
			logger.warn("cancel called while " + state + ", ignore");
		}

	}

	private void undoStartedTasks(State finalState) {
		// Undo all in reverse order:
		// All tasks in todo tasks have state NOT_STARTED, so just
		// move them to rolled back

		logger.info("undoInProgressAndCompletedTasks and set to "+finalState);
		
		for (ManagedTask managedTask : todoTasks) {
			managedTask.taskWillNotBeStartedNow();
		}

		if (activeTasks != null) {
			for (ManagedTask t : activeTasks) {
				logger.info("+--------------------------------------+");
				logger.info("Undo: " + t.toString());
				logger.info("+--------------------------------------+");
				t.undo();
			}
		}

		List<ManagedTask> undoListBackwards = new ArrayList<ManagedTask>(completedTasks);
		Collections.reverse(undoListBackwards);
		for (ManagedTask managedTask : undoListBackwards) {
			if (managedTask.getState() != ManagedTask.State.NOT_STARTED &&
			    managedTask.getState() != ManagedTask.State.ROLLED_BACK) {
				logger.info("+--------------------------------------+");
				logger.info("Undo: " + managedTask.toString());
				logger.info("+--------------------------------------+");
				managedTask.undo();
				// Persisting after each undo keeps the saved file in step with how far the
				// rollback got.
				persistWorkflow();
			}
		}
		
		setState(finalState);
	}
	
	/**
	 * Every state change is written to disk, until movePersistedWorkflowToHistory turns
	 * persistence off.
	 */
	private void setState(State state) {
		logger.info("setState: "+state+" (was "+this.state+")");
		this.state = state;
		updateListeners();
		persistWorkflow();
	}

	/**
	 * Run the workflow
	 */
	@Override
	public void run() {
		if (state != State.NOT_STARTED) {
			logger.error("Cannot run, state is " + state);
			return;
		}
		setState(State.RUNNING);
		// This is set after the RUNNING state is persisted, so the file from that write still
		// holds 0 until the next persist.
		workflowStartedAt = System.currentTimeMillis();

		PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>();
		// Core and maximum size are equal, so the pool has a fixed NUM_THREADS threads. The run
		// loop also never has more than NUM_THREADS tasks active.
		threadPoolExecutor = new ThreadPoolExecutor(NUM_THREADS, NUM_THREADS, 60L, TimeUnit.SECONDS,
				workQueue);

		logTaskInfo();

		if (lockFileName != null) {
			createLockFile();
		}

		// Loop through the tasks to handle them in priority order, ie what can
		// we start now
		while (todoTasks.size() > 0 || activeTasks.size() > 0) {
			// Start the tasks that can run now, but no more than there are
			// threads in the pool
			List<ManagedTask> tasksToStart = getTasksThatCanStartNow();
			for (ManagedTask t : tasksToStart) {
				if (activeTasks.size() >= NUM_THREADS) {
					break;
				}
				if (state == State.RUNNING) {
					logger.info("+--------------------------------------+");
					logger.info("Starting: " + t.toString());
					logger.info("+--------------------------------------+");
					threadPoolExecutor.execute(t);
					// Make sure task is not PENDING before adding to
					// activeTasks
					// This helps prevent that thread pool thread finishing
					// before we can add it to the queue and it is removed
					// from completed before we even have it in active
					waitUntilTaskIsNotPending(t);
					synchronized (activeTasks) {
						activeTasks.add(t);
					}
					todoTasks.remove(t);
				}
			}

			// Now wait for at least one to complete until moving on
			ManagedTask completedTask = waitUntilATaskCompletes();

			if (state == State.CANCELLING) {
				logger.info("We are cancelling, wait until all running tasks are finished");
				waitUntilAllRunningTasksAreFinished();
				logger.info("We are cancelling, call undo on all completed tasks");
				undoStartedTasks(State.CANCELLED);
				break;
			} else {
				Throwable exceptionThrownByExecute = completedTask.getExceptionThrownByExecute();
				// If the task threw an exception, then we are rolling back.
				if (exceptionThrownByExecute != null) {
					// A TaskRollbackException asks for a rollback and ends in ROLLED_BACK. Any
					// other throwable ends in FAILED after the other active tasks are cancelled
					// and allowed to stop.
					if (exceptionThrownByExecute instanceof TaskRollbackException) {
						logger.info("Task " + activeTasks.toString() + " asked to rollback");
						setState(State.ROLLING_BACK);
						undoStartedTasks(State.ROLLED_BACK);
					} else {
						logger.warn(completedTask.toString() + " threw", exceptionThrownByExecute);
						setState(State.HANDLING_FAILURE);
						// Cancel all other active tasks (except the one that caused the
						// failure)
						for (ManagedTask managedTask : activeTasks) {
							if (managedTask != completedTask) {
								managedTask.cancel();
							}
						}
						waitUntilAllRunningTasksAreFinished();
						undoStartedTasks(State.FAILED);
					}
					break;
				} else {
					// A successful task moves from active to completed, which frees a slot for the
					// next pass.
					todoTasks.remove(completedTask);
					synchronized (activeTasks) {
						activeTasks.remove(completedTask);
					}
					completedTasks.add(completedTask);
				}
			}
		}

		if (lockFileName != null) {
			deleteLockFile();
		}

		if (state == State.RUNNING) {
			logger.info("Workflow completed successfully");
			setState(State.COMPLETE);
		}

		// History is moved before clearUndoState is called. After that point no later state change
		// rewrites either file.
		movePersistedWorkflowToHistory();
		callAllClearUndoStateMethods();
		threadPoolExecutor.shutdown();
		workflowFinished();

		logger.info("+======================================+");
		logger.info("+ Workflow finished, final state: " + getState());
		logger.info("+======================================+");
	}

	/**
	 * Hook for subclasses, called once at the end of run. It does nothing here.
	 */
	protected void workflowFinished() {
	
	}

	private void waitUntilTaskIsNotPending(ManagedTask t) {
		while (t.getState() == ManagedTask.State.PENDING) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void logTaskInfo() {
		StringBuffer sb = new StringBuffer();

		sb.append("+======================================+\n");
		sb.append("+ Workflow run called:\n");
		sb.append("+ Tasks are:\n");
		for (ManagedTask managedTask : todoTasks) {
			sb.append("+    - " + managedTask.toString() + " depends on " + managedTask.getPrereqListString() + "\n");
		}
		sb.append("+======================================+");
		logger.info("Workflow summary:\n" + sb.toString());
	}

	/**
	 * Marks each ready task as waiting for a resource. The natural ordering of ManagedTask is
	 * reversed so the highest priority comes first.
	 */
	private List<ManagedTask> getTasksThatCanStartNow() {
		List<ManagedTask> ret = new ArrayList<ManagedTask>();
		for (ManagedTask t : todoTasks) {
			if (t.arePrequisitesAllComplete()) {
				// task will start as soon as a resource is available (depending
				// upon priority of task vs. other available tasks).
				t.taskWillStartOnceResourceAvailable();
				ret.add(t);
			}
		}
		// We want to start highest priority first - so reverse order
		Collections.sort(ret, Collections.reverseOrder());
		return ret;
	}

	/**
	 * Polls every 100 ms. An interrupt does not end the wait. The first active task whose state is
	 * no longer RUNNING is returned. A write requested by onEvent happens here, on the run thread.
	 */
	private ManagedTask waitUntilATaskCompletes() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				// Swallow this exception - it only gets thrown if there is an
				// interrupt and it is ignored here
			}
			if (persistWorkflowStateNow) {
				persistWorkflowStateNow = false;
				persistWorkflow();
			}
			for (ManagedTask t : activeTasks) {
				if (t.getState() != ManagedTask.State.RUNNING) {
					logger.info("+--------------------------------------+");
					logger.info("Task " + t + " finished, state=" + t.getState());
					logger.info("+--------------------------------------+");
					return t;
				}
			}
		}
	}

	private void waitUntilAllRunningTasksAreFinished() {
		logger.info("Wait until all running tasks are finished");

		boolean foundARunningTask;

		do {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				// Swallow this exception - it only gets thrown if there is an
				// interrupt and it is ignored here
			}
			foundARunningTask = false;
			for (ManagedTask t : activeTasks) {
				// A task that is still CANCELLING counts as running, so undo never starts while a
				// cancelled task is still executing.
				if (t.getState() == ManagedTask.State.RUNNING || t.getState() == ManagedTask.State.CANCELLING) {
					foundARunningTask = true;
				}
			}
		} while (foundARunningTask);

		logger.info("There are no running tasks");
	}

	/**
	 * The lock file exists only while run is in progress. If it cannot be created, this is logged
	 * and the workflow still runs.
	 */
	private void createLockFile() {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(lockFileName));
			out.write("workflow in progress");
		} catch (Exception ex) {
			logger.error("Failed to create lockfile", ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}
	}

	private void deleteLockFile() {
		File file = new File(lockFileName);
		file.delete();
	}

	private void callAllClearUndoStateMethods() {
		logger.info("Calling clearUndoState on all undoable tasks");
		// Only completed tasks have their undo state cleared. An error from one task is logged and
		// does not stop the others.
		for (ManagedTask managedTask : completedTasks) {
		    try {
			managedTask.clearUndoState();
		    } catch (Throwable t) {
			logger.error(t.toString() + " commit threw: ", t);
		    }
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public List<TaskProgress> getProgress() {
		List<TaskProgress> ret = new ArrayList<TaskProgress>();
		for (ManagedTask managedTask : allManagedTasks) {
			ret.add(managedTask);
		}
		return ret;
	}

	@Override
	public void onEvent(EventObject event) {
		// Progress events never trigger a write. Any other event sets a flag that the run loop
		// acts on at its next 100 ms poll.
		super.onEvent(event);
		// If an event other than a progress event arrives then next tick of internal loop will persist workflow
		if (event instanceof ProgressEvent) {
			// Ignore this event - but call super.onEvent first
		} else {
			persistWorkflowStateNow = true;
		}
	}

	private void persistWorkflow() {
		if (!shouldPersistWorkflow) {
			return;
		}
		logger.info("persistWorkflow");

		boolean stateSavedToTempFile = false;

		File tempFile = null;
		FileOutputStream fileOut = null;

		try {
			// Writing to a temp file first means a failed serialization never replaces the last
			// good PERSIST_WORKFLOW_FILENAME. The executor and logger are transient and are not
			// written.
			tempFile = File.createTempFile("workflow", "ser");

			fileOut = new FileOutputStream(tempFile);

			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(this);

			stateSavedToTempFile = true;
		} catch (Exception e) {
			// Don't rethrow, just log - persisting is best effort
			logger.warn("Couldn't persist workflow", e);
		} finally {
			new FileUtil().closeQuietly(fileOut);
		}

		// Only copy over the workflow.ser if the temp was created
		// successfully
		if (stateSavedToTempFile) {
			try {
				new FileUtil().copyFile(tempFile, new File(PERSIST_WORKFLOW_FILENAME), true);
				tempFile.delete();
			} catch (Exception ex) {
				logger.error("Error copying " + tempFile.getPath() + " to " + PERSIST_WORKFLOW_FILENAME, ex);
			}
		} else {
			logger.warn("Failed to persist workflow state");
		}
	}

	private void movePersistedWorkflowToHistory() {
		// This is called when a workflow finishes its work, it moves the
		// persisted workflow from PERSIST_WORKFLOW_FILENAME to
		// LAST_WORKFLOW_PERSIST_FILENAME
		File lastPersistedWorkflow = new File(LAST_WORKFLOW_PERSIST_FILENAME);
		if (lastPersistedWorkflow.exists()) {
			// The old history file is removed first so the rename does not run into an existing
			// target.
			lastPersistedWorkflow.delete();
		}

		// Don't persist workflow anymore after this method is called
		shouldPersistWorkflow = false;

		logger.info("rename persisted workflow file: " + PERSIST_WORKFLOW_FILENAME + " to "
				+ LAST_WORKFLOW_PERSIST_FILENAME);

		File f = new File(PERSIST_WORKFLOW_FILENAME);
		if (!f.renameTo(lastPersistedWorkflow)) {
			logger.error("Failed to rename " + PERSIST_WORKFLOW_FILENAME);
		}
	}

	/**
	 * Whether a persisted workflow file exists
	 * 
	 * @return true if the file exists
	 */
	public static boolean doesPersistedWorkflowExist() {
		File f = new File(PERSIST_WORKFLOW_FILENAME);
		return f.exists();
	}

	/**
	 * Whether a 'last' persisted workflow file exists
	 * 
	 * @return true if the file exists
	 */
	@Override
	public boolean isLastAvailable() {
		File f = new File(LAST_WORKFLOW_PERSIST_FILENAME);
		return f.exists();
	}

	@Override
	public void deleteLastPersistedWorkflow() {
		logger.info("delete old persisted progress");

		File f = new File(LAST_WORKFLOW_PERSIST_FILENAME);
		f.delete();
	}

	/**
	 * Loads the persisted workflow of a run that has not finished.
	 * 
	 * @return the persisted workflow, or null if it could not be read
	 */
	public static WorkflowImpl loadPersistedWorkflow() {
		return loadPersistedWorkflow(PERSIST_WORKFLOW_FILENAME);
	}

	@Override
	public WorkflowImpl loadLastPersistedWorkflow() {
		return loadPersistedWorkflow(LAST_WORKFLOW_PERSIST_FILENAME);
	}

	/**
	 * Loads a persisted workflow from the given file.
	 *
	 * @return the workflow, or null if the file could not be read
	 */
	public static WorkflowImpl loadPersistedWorkflow(String filename) {
		logger.info("loadPersistedWorkflow: " + filename);

		WorkflowImpl workflow;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(filename);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);

			Object obj = objectIn.readObject();

			// A file that holds some other type fails this cast. That case is caught like any
			// other read error, and null is returned.
			workflow = (WorkflowImpl) obj;
		} catch (Exception e) {
			// Don't rethrow, just log
			logger.warn("Couldn't read workflow progress", e);
			workflow = null;
		} finally {
			new FileUtil().closeQuietly(fileIn);
		}
		return workflow;
	}

	@Override
	public long getStartedAt() {
		return workflowStartedAt;
	}

	@Override
	public void cleanupOnCrash() {
		logger.info("cleanupOnCrash called");

		setState(State.HANDLING_FAILURE);

		for (ManagedTask managedTask : activeTasks) {
			managedTask.workflowIsRecoveringFromCrash();
		}

		// Do not try to complete the tasks, only roll back
		logger.info("Rollback completed tasks");
		undoStartedTasks(State.FAILED);

		if (lockFileName != null) {
			deleteLockFile();
		}

		movePersistedWorkflowToHistory();
	}

	private ManagedTask findManagedTaskFor(Callable<Boolean> task) {
		for (ManagedTask managedTask : allManagedTasks) {
			if (managedTask.areYouManaging(task)) {
				return managedTask;
			}
		}
		
		return null;
	}
	
	@Override
	public void addPrerequisite(Callable<Boolean> task, Callable<Boolean> prerequisite) {
		ManagedTask managedTask = findManagedTaskFor(task);
		ManagedTask prerequisiteManagedTask =  findManagedTaskFor(prerequisite);
		logger.info("Prerequisite for task: " + "[" + managedTask.getDescription() + "]" + " is task: " + "["
				+ prerequisiteManagedTask.getDescription());
		managedTask.addPrereqTask(prerequisiteManagedTask);

	}	

	@Override
	public void removePrerequisite(Callable<Boolean> task, Callable<Boolean> prerequisite) {
		ManagedTask managedTask = findManagedTaskFor(task);
		managedTask.removePrereqTask(findManagedTaskFor(prerequisite));
	}

	@Override
	public void clearPrerequisites(Callable<Boolean> task) {
		ManagedTask managedTask = findManagedTaskFor(task);
		logger.info("Clearing prerequisites for task: " + "[" + task.getClass().getName() + "]");
		managedTask.clearPrereqTaskList();
	}

	@Override
	public String getPrereqListString(Callable<Boolean> task) {
		ManagedTask managedTask = findManagedTaskFor(task);
		return managedTask.getPrereqListString();
	}

	@Override
	public void setPriority(Callable<Boolean> task, int priority) {
		ManagedTask managedTask = findManagedTaskFor(task);
		managedTask.setPriority(priority);
	}
}
