/*
 * Wraps a list of task progress entries so the list can be published as one event.
 */
package com.jaltatia.vsp.common.vspworkflow.events;

import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;

import java.util.List;

public class TaskListEvent {
	
	private List<TaskProgressInfo> taskProgressInfoList; 

	public TaskListEvent(){
	}
	
	public TaskListEvent(List<TaskProgressInfo> taskProgressInfoList){
		// Only this constructor rejects null; the no-argument constructor and the setter let the
		// list stay null or become null.
		if(taskProgressInfoList == null){
			throw new RuntimeException("can't instantiate with a null. You may want to consider the default constructor if you don't have the taskList ready.");
		}
		this.taskProgressInfoList = taskProgressInfoList;
	}

	public List<TaskProgressInfo> getTaskProgressInfoList() {
		return taskProgressInfoList;
	}

	public void setTaskProgressInfoList(List<TaskProgressInfo> taskProgressInfoList) {
		this.taskProgressInfoList = taskProgressInfoList;
	}
		
	
}
