/*
 * Holds one progress snapshot of a task for listeners: its identity and descriptions, start time,
 * status, percent done, time estimates and error details. Every member is a plain getter or setter
 * with no validation or derived values.
 */
package com.jaltatia.vsp.common.vspworkflow.events;

import com.jaltatia.vsp.common.vspworkflow.Task;

public class TaskEvent {
	
	private String taskId;
	private String taskDescription;
	
	/**
	 * Kept alongside taskDescription; the two are set independently and neither is filled from the
	 * other.
	 */
	private String taskDefaultDescription;
	/**
	 * The start time is held as text, and no format is imposed here.
	 */
	private String startTime;
	
	private Task.TaskStatus taskStatus;
	/**
	 * The boxed numeric fields start as null, which lets a consumer tell an unset value from zero.
	 */
	private Integer percentDone;
	private Long timeLeftInSec;
	private Long taskDurationEstimateInSec;
	
	private String errorMsg;
	/**
	 * The array reference is stored and returned as given, so later changes the caller makes to
	 * the array show through this event.
	 */
	private Object[] msgKeyArgs;
	
	/**
	 * Defaults to false, and setting errorMsg does not change it.
	 */
	private boolean isErrorEvent=false;
	
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String guid) {
		this.taskId = guid;
	}
	public String getTaskDescription() {
		return taskDescription;
	}
	public void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}
	
	public Task.TaskStatus getTaskStatus() {
		return taskStatus;
	}
	public void setTaskStatus(Task.TaskStatus taskStatus) {
		this.taskStatus = taskStatus;
	}
	public Integer getPercentDone() {
		return percentDone;
	}
	public void setPercentDone(Integer percentDone) {
		this.percentDone = percentDone;		
	}
	
	public Long getTimeLeftInSec() {
		return timeLeftInSec;
	}
	public void setTimeLeftInSec(Long timeLeftInSec) {
		this.timeLeftInSec = timeLeftInSec;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public Long getTaskDurationEstimateInSec() {
		return taskDurationEstimateInSec;
	}
	public void setTaskDurationEstimateInSec(Long taskDurationEstimateInSec) {
		this.taskDurationEstimateInSec = taskDurationEstimateInSec;
	}
	public boolean isErrorEvent() {
		return isErrorEvent;
	}
	public void setErrorEvent(boolean isErrorEvent) {
		this.isErrorEvent = isErrorEvent;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public Object[] getMsgKeyArgs() {
		return msgKeyArgs;
	}
	public void setMsgKeyArgs(Object[] msgKeyArgs) {
		this.msgKeyArgs = msgKeyArgs;
	}
	public String getTaskDefaultDescription() {
		return taskDefaultDescription;
	}
	public void setTaskDefaultDescription(String taskDefaultDescription) {
		this.taskDefaultDescription = taskDefaultDescription;
	}	
	
}
