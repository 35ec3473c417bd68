package com.jaltatia.vsp.webconsole.action.patch;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.patch.tasks.PatchTask;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.ajax4jsf.event.PushEventListener;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The Class PatchStatus represents an observer of the currently running PatchTask.
 */
@Scope(ScopeType.APPLICATION)
@Name("patchStatus")
public class PatchStatus implements Serializable, Observer {

    /** The logger. */
    Logger logger = LoggerHelper.getLogger(PatchStatus.class);

    /** The in process. */
    private boolean inProcess = false;
    
    /** The last event. */
    private PatchEvent lastEvent;
    
    /** The last task. */
    private Observable lastTask;
    
    /** The current task. */
    private PatchTask currentTask = null;
    
    /** The listeners. */
    private List<EventListener> listeners = Collections.synchronizedList(new ArrayList<EventListener>());

    /**
     * Constructor class for PatchStatus.
     */
    public PatchStatus() {
    }

    /**
     * This observes patchingEvents.
     * @param o the Observable object that was PatchEvent from.
     * @param arg the PatchEvent object
     */
    @Override
    public void update(Observable o, Object arg) {
	// A single application-wide instance tracks one task at a time, so every session sees the same
	// state.
	if (arg instanceof PatchEvent) {
	    PatchEvent event = (PatchEvent) arg;
	    PatchEvent.Type eventType = event.getEventType();
	    if (eventType == PatchEvent.Type.started) {
		logger.info("Patch task started.");
		// The observable sending started must be a PatchTask.
		this.setCurrentTask((PatchTask) o);
		this.setInProcess(true);
		// Drops the previous result so updateStatus does not report it for the new task.
		this.setLastEvent(null);
		this.sendEvent();
	    } else if (eventType == PatchEvent.Type.data) {
		logger.info("Patch task data completed.");
		// inProcess stays true until stopped, so updateStatus waits for that event.
		this.setLastEvent(event);
		this.sendEvent();
	    } else if (eventType == PatchEvent.Type.stopped) {
		logger.info("Patch task stopped.");
		// lastTask must be set before currentTask is cleared. updateStatus uses it to pick the
		// message.
		this.setLastTask(this.getCurrentTask());
		this.setCurrentTask(null);
		this.setInProcess(false);
		this.sendEvent();
	    }else if (eventType == PatchEvent.Type.downloaded) {
		logger.info("Patch file downloaded.");
		// A download notice only notifies listeners and changes no state.
		this.sendEvent();
	    }
	}
    }

    /**
     * Checks if is in process.
     *
     * @return true, if is in process
     */
    public boolean isInProcess() {
	return inProcess;
    }

    /**
     * Sets the in process.
     *
     * @param inProcess the new in process
     */
    public void setInProcess(boolean inProcess) {
	this.inProcess = inProcess;
    }

    /**
     * Gets the last event.
     *
     * @return the last event
     */
    public PatchEvent getLastEvent() {
	return lastEvent;
    }

    /**
     * Sets the last event.
     *
     * @param lastEvent the new last event
     */
    public void setLastEvent(PatchEvent lastEvent) {
	this.lastEvent = lastEvent;
    }

    /**
     * Gets the last task.
     *
     * @return the last task
     */
    public Observable getLastTask() {
	return lastTask;
    }

    /**
     * Sets the last task.
     *
     * @param lastTask the new last task
     */
    public void setLastTask(Observable lastTask) {
	this.lastTask = lastTask;
    }

    /**
     * Gets the current task.
     *
     * @return the current task
     */
    public PatchTask getCurrentTask() {
	return currentTask;
    }

    /**
     * Sets the current task.
     *
     * @param currentTask the new current task
     */
    public void setCurrentTask(PatchTask currentTask) {
	this.currentTask = currentTask;
    }

    /**
     * Gets the task name.
     *
     * @return the task name
     */
    public String getTaskName() {
	// Returns "" when idle.
	PatchTask task = currentTask;
	if (this.isInProcess() && task != null) {
	    return task.getName();
	}
	return "";
    }

    /**
     * Resets the patching status 
     */
    public void reset() {
	currentTask = null;
	lastTask = null;
	inProcess = false;
	lastEvent = null;
    }

    /**
     * Cancel.
     */
    public void cancel() {
	// cancel current task
	if (currentTask != null) {
	    logger.info("Going to cancel current task");
	    currentTask.cancel();
	}
	// The reset runs even when no task is current, which also clears the last result.
	reset();
    }

    /**
     * Adds the listener.
     *
     * @param listener the listener
     */
    public void addListener(EventListener listener) {
	// Duplicates are ignored, so a listener is notified once per event.
	if (!listeners.contains(listener)) {
	    listeners.add(listener);
	}
    }

    /**
     * Removes the listener.
     *
     * @param listener the listener
     */
    public void removeListener(EventListener listener) {
	if (listeners.contains(listener))
	    listeners.remove(listener);
    }

    /**
     * Remove all listeners.
     */
    public void removeAllListeners() {
	listeners.clear();
    }

    /**
     * Send event, notifying all listeners of an event happening.
     */
    public void sendEvent() {
	// Every registered listener must be a PushEventListener, because each one is cast before
	// notification.
	for (EventListener listener : new ArrayList<EventListener>(listeners)) {
	    logger.info("Notify listender: " + listener);
	    ((PushEventListener) listener).onEvent(new EventObject(this));
	}
    }

    /**
     * Gets the listeners.
     *
     * @return the listeners
     */
    public List<EventListener> getListeners() {
	return listeners;
    }

    /**
     * Sets the listeners.
     *
     * @param listeners the new listeners
     */
    public void setListeners(List<EventListener> listeners) {
	this.listeners = listeners;
    }
}
