package com.jaltatia.vsp.common.workflow.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.PersistsStateWhileRunning;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.StatePersister;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.TaskProgress;
import com.jaltatia.vsp.common.workflow.TaskRollbackException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang.WordUtils;

/**
 * Manages a Callable Task for workflow - IE - Callable Tasks that do work should
 * - eventually - return 'true' or 'false' to indicate success,
 * or throw an exception - preferably one whose 'toString()' contains useful information.
 *
 */
public class ManagedTask extends ListenerHandler implements TaskProgress, ProgressListener, Serializable, Runnable, StatePersister, Comparable<ManagedTask> {


	private static final long serialVersionUID = 1L;

	private static transient Logger logger = LoggerHelper.getLogger(ManagedTask.class);

	/**
	 * All States...
	 */
	enum State {
		NOT_STARTED, 
		PENDING, 
		RUNNING, 
		CANCELLING, 
		ROLLING_BACK, 
		ROLLED_BACK, 
		FAILED, 
		CANCELLED,
		COMPLETE;
	};

	private String name;
	private String description;
	private Object[] descriptionParameters;
	/**
	 * Wraps the task so that its state can be persisted.
	 */
	private SafePersistableTask persistableTask;

	private State state;
	private int percentComplete = 0;
	private int timeRemainingSeconds = 0;

	private List<String> log = new ArrayList<String>();
	private boolean taskHadWarnings = false;
	private long startTime = 0;
	private long endedAt = 0;
	private String duration = "";
	/**
	 * Transient, so prerequisites do not survive persistence and must be added again.
	 */
	private transient List<ManagedTask> prereqList = new ArrayList<ManagedTask>(); //cant be 'done' unless all prerequisites are equal to a done task

	/**
	 * Null unless call threw; set for rollback, cancel and failure alike.
	 */
	private Throwable exceptionThrownByExecute; // if task execute() threw instead of returning

	/**
	 * Priority used when ordering managed tasks; zero by default.
	 */
	private int priority = 0;


	/**
	 * @param description
	 * @param descriptionParameters
	 * @param task
	 */
	public ManagedTask(String description, Object[] descriptionParameters, Callable<Boolean> task) {
		super();

		state = State.NOT_STARTED;

		this.persistableTask = new SafePersistableTask(task);

		// The simple class name is used, e.g. "com.x.CopyTask" gives "CopyTask"; with no dot the
		// whole name is kept.
		String classname = task.getClass().getName();
		int lastDot = classname.lastIndexOf(".");
		this.name = classname.substring(lastDot + 1);
		this.description = description;
		this.descriptionParameters = descriptionParameters;


		// The wrapper itself always implements these interfaces, so the wrapped callable is what
		// gets tested.
		if (persistableTask.getCallable() instanceof ReportsProgress) {
			ReportsProgress taskThatReportsProgress = (ReportsProgress) task;

			taskThatReportsProgress.setProgressListener(this);
		}

		if (persistableTask.getCallable() instanceof PersistsStateWhileRunning) {
			PersistsStateWhileRunning taskThatPersistsStateWhileRunning = (PersistsStateWhileRunning) task;

			taskThatPersistsStateWhileRunning.setStatePersister(this);
		}
	}

	public String getDescription() {
		return description;
	}

	public Object[] getDescriptionParameters() {
		return descriptionParameters;
	}

	@Override
	public String toString() {
		if ((descriptionParameters != null) && (descriptionParameters.length > 0)) {
			// Gives e.g. "CopyTask-disk1".
			return name + "-" + descriptionParameters[0]; //usually used for step names in logging
		} else {
			return name;
		}
	}

	public void cancel() {
		// Only a callable that implements Cancelable is asked; otherwise the task runs to
		// completion.
		if (persistableTask.getCallable() instanceof Cancelable) {
			if (state == ManagedTask.State.RUNNING) {
				// CANCELLING is set before the call so run() can tell an expected
				// TaskCancelledException from one the task raised itself.
				setState(State.CANCELLING);
				try {
					logger.info("Task is cancelable - call it's cancel method");
					persistableTask.cancel();
				} catch (Throwable ex) {
					logger.warn(this.toString() + " cancel threw: ", ex);
				}
			} else {
				logger.warn(this.toString() + " cancel called while " + state + ", ignore");
			}
		} else {
			logger.info("Active task does not support cancel, wait for it to complete");
		}
	}

	public State getState() {

		return state;
	}

	private void setState(State state) {
		logger.info(this.toString() + " setState: " + state + " (was " + this.state + ")");
		this.state = state; 
		updateListeners();
	}

	public void undo() {

		// if it definitely hadn't started it has no undo state
		if (state == ManagedTask.State.PENDING) {
			logger.info("Task hadn't started (was PENDING), so do not call undo");
			state = State.NOT_STARTED;
			return;
		}

		if (isUndoable()) {
			Undoable undoableTask = (Undoable) persistableTask;
			// Only a COMPLETE task passes through ROLLING_BACK; a FAILED task is still undone but
			// keeps its state.
			if (state == State.COMPLETE) {
				setState(State.ROLLING_BACK);
			}

			try {
				undoableTask.undo();
			} catch (Throwable ex) {
				logger.warn(this.toString() + " undo threw: ", ex);
				// Undo failures become warnings in the task log instead of propagating.
				addLog(ex.getMessage(), true);
			}

			String undoProblem = undoableTask.getUndoProblem();
			if (undoProblem != null) {
				addLog(undoProblem, true);
			}

		} else {
			logger.info("Task is not undoable");
		}

		// A FAILED or CANCELLED task is not moved to ROLLED_BACK.
		if ((state == ManagedTask.State.ROLLING_BACK) || (state == ManagedTask.State.COMPLETE)) {

			setState(State.ROLLED_BACK);
		}
	}

	@Override
	public void run() {
		setStartTime(System.currentTimeMillis());
		setState(State.RUNNING);
		try {
			persistableTask.call();

			// Reached only if call returned normally, whatever Boolean it returned.
			setPercentComplete(100);
			setEstimateTimeRemainingSeconds(0);

		} catch (TaskRollbackException ex) {
			exceptionThrownByExecute = ex;
			logger.info("Task wants to rollback");

		} catch (TaskCancelledException ex) {
			exceptionThrownByExecute = ex;
			// if cancel didnt set 'cancelling' (because task itself threw
			// this) set failed...
			if (state != ManagedTask.State.CANCELLING) {
				logger.warn(this.toString() + " got unexpected TaskCancelledException", ex);
				setState(State.FAILED);
			} else {
				logger.info("Caught expected TaskCancelledException");
			}

		} catch (TaskException ex) {
			addLog(ex.getMessage(), true);
			exceptionThrownByExecute = ex;
			logger.warn(this.toString() + " call threw ", ex);
			setState(State.FAILED);

		} catch (Throwable ex) { // catch-all for anything else unexpected
			exceptionThrownByExecute = ex;
			logger.warn(this.toString() + " call threw ", ex);
			setState(State.FAILED);
		} finally {
			// persist the new state
			persistableTask.update();
		}

		// A task still RUNNING here neither failed nor was cancelled, so it completes; CANCELLING
		// becomes CANCELLED.
		if (state == ManagedTask.State.RUNNING) {
			setState(State.COMPLETE);

			endedAt = System.currentTimeMillis();
			long delta = endedAt - startTime;
			// Duration is in whole seconds, formatted with the US locale.
			duration = StrUtil.formatDuration((int) delta / 1000, Locale.US);
		} else if (state == ManagedTask.State.CANCELLING) {
			setState(State.CANCELLED);
		}
	}

	public boolean isUndoable() {
		// The wrapper always implements Undoable, so the wrapped callable is tested instead.
		return persistableTask.getCallable() instanceof Undoable;
	}

	/**
	 * Ask the task to forget its undo state
	 */
	public void clearUndoState() {
		if (isUndoable()) {
			persistableTask.clearUndoState();
		}
	}

	/****** PROGRESS AMOUNT REPORT **************/

	/**
	 * Estimated time until task is complete.
	 */
	public int getEstimateTimeRemainingSeconds() {
		return timeRemainingSeconds;
	}

	public void setEstimateTimeRemainingSeconds(int timeRemaining) {
		timeRemainingSeconds = timeRemaining;

		// Fires a progress event even when the value is unchanged.
		updateListeners(new ProgressEvent(this));
	}

	public void addLog(String msg, boolean warning) {
		logger.info(this.toString() + " addLog: " + msg + " (warning=" + warning + ")");
		log.add(msg);

		if (warning) {
			// Only warnings set the flag; it is never cleared here.
			setTaskHadWarnings(true);
		}
		updateListeners();
	}

	/**
	 * Set the percent complete, where 0 is not started yet, and 100 is fully
	 * complete.
	 *
	 * Fires a progress event when the value changes.
	 */
	public void setPercentComplete(int percentComplete) {
		// No event when the value is unchanged; reaching 100 also zeroes the remaining time.
		if (this.percentComplete != percentComplete) {
			this.percentComplete = percentComplete;
			if (percentComplete == 100) {
				timeRemainingSeconds = 0;
			}

			updateListeners(new ProgressEvent(this));
		}
	}

	public void setPercentCompleteAndCalcTimeRemaining(int percentComplete) {

		// At 0% the previous time estimate is kept because no rate can be derived.
		if (this.percentComplete != percentComplete) {
			this.percentComplete = percentComplete;

			if (percentComplete > 0) { //no time estimate at 0 pec

				// time done (in seconds) / percent done = time to go in that many percent
				int timeElapsed = (int) (System.currentTimeMillis() - startTime) / 1000;

				//time - in secs - that over 0-100% is estimated...
				int totalEstimate = (int) (timeElapsed * (100.0 / (double) percentComplete));

				// Example: 30 seconds elapsed at 25% gives a total of 120, so 90 remain.
				timeRemainingSeconds = totalEstimate - timeElapsed;
			}

			updateListeners(new ProgressEvent(this));
		}
	}

	/**
	 * Example: 30 seconds elapsed with 90 remaining gives 30/120, i.e. 25%. If both are zero the
	 * fraction is NaN and the cast yields 0.
	 */
	public void setEstimateTimeRemainingAndCalcPercent(int secondsRemaining) {

		timeRemainingSeconds = secondsRemaining;

		// Percent is the elapsed time over the total estimated time
		int elapsedSeconds = (int) (System.currentTimeMillis() - startTime) / 1000;
		int totalTime = elapsedSeconds + timeRemainingSeconds;

		double fractionComplete = (double) elapsedSeconds / (double) totalTime;

		percentComplete = (int) (fractionComplete * 100.0);

		updateListeners(new ProgressEvent(this));
	}

	public void setTaskHadWarnings(boolean taskHadWarnings) {
		logger.warn("setTaskHadWarnings: " + taskHadWarnings);
		this.taskHadWarnings = taskHadWarnings;
		updateListeners();
	}

	/************** RETRIEVE DESCRIPTIONS *****************/

	
	
	public boolean isTaskHadWarnings() {	
		return this.taskHadWarnings;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String startedAtFormatted() {

		// Zero means the task never started.
		if (startTime == 0) {
			return "";
		} else {
			// SimpleDateFormat is not thread-safe; one is created per call. Uses the default time
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			return sdf.format(startTime);
		}
	}

	public String getDescriptionHtml(Locale locale) {
		String desc = getDescription(locale);

		final String[] lines = desc.split("\n");
		String result = "";

		for (String line : lines) {
			// Each line is wrapped at 50 characters, splitting over-long words; every line,
			// including the last, ends with a break.
			result += WordUtils.wrap(line, 50, "\n", true) + "\n";
		}

		//convert newline chars to html line breaks
		return result.replace("\n", "<br/>");
	}

	private String getDescription(Locale locale) {
		StringBuffer sb = new StringBuffer();
		sb.append(getLocalizedDescription(locale));
		for (String msg : log) {
			// Log messages follow the description as "- " bullet lines.
			sb.append("\n- " + msg);
		}
		return sb.toString();
	}

	/**
	 * Resource bundles contain strings with placeholders, IE
	 * 'Removing snapshot {0}'
	 * <p>
	 * Return the description from the resource bundle, but if the message is not
	 * found, return the hardcoded source description; in both
	 * cases the description parameters are injected into the description string  
	 */
	private String getLocalizedDescription(Locale locale) {

		//the param after 'description' is the default message used when not found in the bundle
		return MessageDisplayUtil.constructMessageFromResourceBundle(this.description, this.description, this.descriptionParameters, locale);
	}

	/***************** FOR DISPLAY ON STATUS CARD *********************/
	public String getDisplayState(Locale locale) {
		// Bundle key is e.g. "status_state_RUNNING"; the enum name is the fallback text.
		String state_res = "status_state_" + state.toString();
		return ResourceBundleHelper.getInstance().getResourceValue(state_res, state.toString(), locale);
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * Formatted human representation of an 'estimate' to completion of a step
	 */
	public String getEstimatedTimeRemaining(Locale locale) {
		final int secs = timeRemainingSeconds;
		// Estimates of two seconds or less are shown as empty.
		if (secs <= 2) {
			return "";
		} else {
			return StrUtil.formatDuration(secs, locale);
		}
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public String getStateString() {
		return state.toString();
	}

	protected boolean arePrequisitesAllComplete() {

		// An empty list counts as all complete.
		for (ManagedTask prereqTask : prereqList) {
			if (prereqTask.getState() != ManagedTask.State.COMPLETE) {
				return false;
			}
		}
		return true;
	}

	
	public void addPrereqTask(ManagedTask prereqTask) {
		prereqList.add(prereqTask);
	}
	public void removePrereqTask(ManagedTask prereqTask) {
		prereqList.remove(prereqTask);
	}
	public void clearPrereqTaskList() {
		prereqList.clear();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		prereqList = new ArrayList<ManagedTask>();
	}
	
	
	
	/**
	 * List of dependencies being returned, not the status message...
	 */
	protected String getPrereqListString() {
		StringBuffer sb = new StringBuffer("[");

		if (prereqList.size() > 0) {
			for (ManagedTask dep : prereqList) {
				sb.append(dep.toString() + ", ");
			}
			// Drops the trailing ", ", e.g. "[A, B, " becomes "[A, B".
			sb.delete(sb.length() - 2, sb.length());
		}
		sb.append("]");

		return sb.toString();
	}

	public Throwable getExceptionThrownByExecute() {
		return exceptionThrownByExecute;
	}

	/**
	 * Return true if you are managing the given task, false otherwise
	 */
	public boolean areYouManaging(Callable<Boolean> task) {
		// Identity comparison; after deserialization the live callable is a rebuilt copy, so
		// earlier references no longer match.
		return (task == this.persistableTask.getCallable());
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(ManagedTask o) {

		// Ascending priority: a lower value sorts first.
		return new Integer(priority).compareTo(o.getPriority());
	}


	/*** CALLBACKS FROM WORKFLOW **/

	public void workflowIsRecoveringFromCrash() {
		// Set unconditionally, whatever the previous state.
		setState(ManagedTask.State.FAILED);
	}

	public void taskWillStartOnceResourceAvailable() {
		// Repeated calls while PENDING are a no-op; only NOT_STARTED may become PENDING.
		if (state == ManagedTask.State.PENDING) {
			return;
		}
		if (state == ManagedTask.State.NOT_STARTED) {
			setState(ManagedTask.State.PENDING);
		} else {
			logger.warn("Attempted to set PENDING while " + state);
		}
	}

	public void taskWillNotBeStartedNow() {
		// Only a PENDING task goes back to NOT_STARTED; other states are left alone.
		if (state == ManagedTask.State.PENDING) {
			setState(ManagedTask.State.NOT_STARTED);
		}
	}

	/**
	 * Persist the current state of the contained task and notify listeners.
	 */
	@Override
	public void persistState() {
		logger.info(toString() + ": persistState called");
		persistableTask.update();
		updateListeners();
	}
}
