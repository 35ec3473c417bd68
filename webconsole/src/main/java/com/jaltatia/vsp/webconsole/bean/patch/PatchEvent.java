/*
 * Carries the outcome of a patch task to its listeners: the task that sent it, the stage it marks,
 * and for data events a result, an exception or both. The constructors pick the event type from
 * their arguments, so callers usually pass only the task and the payload.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import com.jaltatia.vsp.webconsole.action.patch.tasks.PatchTask;

import java.io.Serializable;

/**
 * Contains the patch task results
 * 
 * 
 */
public class PatchEvent implements Serializable {
    private static final long serialVersionUID = 1L;
	
    public enum Type{started, downloaded, data, stopped}
	
    private Type eventType;
    private Object result;
    /**
     * Declared as Throwable so setException accepts any error, although the constructors take only
     * PatchException.
     */
    private Throwable exception;
    private PatchTask sourceTask;

    /**
     * Leaves every field null, including eventType, for the setters to fill in.
     */
    public PatchEvent() {
        super();
    }

    /**
     * An event built from the task alone marks that task as started.
     */
    public PatchEvent(PatchTask sourceTask) {
        super();
        this.eventType = Type.started;
        this.sourceTask = sourceTask;
    }

    public PatchEvent(PatchTask sourceTask, Type eventType) {
        super();
        this.sourceTask = sourceTask;
        this.eventType = eventType;
    }

    /**
     * Both payload constructors mark the event as data. This one leaves result null, so listeners
     * see only the exception.
     */
    public PatchEvent(PatchTask sourceTask, PatchException exception) {
        super();
        this.sourceTask = sourceTask;
	this.eventType = Type.data;
        this.exception = exception;
    }

    public PatchEvent(PatchTask sourceTask, Object result, PatchException exception) {
        super();
        this.sourceTask = sourceTask;
	this.eventType = Type.data;
        this.result = result;
        this.exception = exception;
    }
    
	public Type getEventType() {
		return this.eventType;
	}
	
	public void setEventType(Type eventType) {
		this.eventType = eventType;
	}
	
	public Object getResult() {
		return this.result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public Throwable getException() {
		return this.exception;
	}
	
	public void setException(Throwable exception) {
		this.exception = exception;
	}
	
	public PatchTask getSourceTask() {
		return this.sourceTask;
	}

	public void setSourceTask(PatchTask sourceTask) {
		this.sourceTask = sourceTask;
	}    
}
