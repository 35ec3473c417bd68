/*
 * Placeholder workflow task that only announces its start. call records the current time and fires
 * a task-started event with a 14-second estimate through the multicaster given to WorkflowTask. It
 * then returns true at once, without doing any work.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.concurrent.Callable;

public class DummyTask4 extends WorkflowTask implements Callable<Boolean>{
	
	Logger logger = LoggerHelper.getLogger(DummyTask4.class);
	
	private String taskId;
	private String taskDesc;
	private String startTime;
	private long taskDurationEstimateInSec = 14; //approximately 14 seconds for this dummy task
	/**
	 * Starts equal to the estimate, so the started event reports all 14 seconds as remaining.
	 * Nothing in this class lowers it.
	 */
	private long timeLeftInSec = taskDurationEstimateInSec;
	
	
	public DummyTask4(String taskId, String taskDescription) {
		super(new MyMulticaster());
		this.taskId = taskId;
		this.taskDesc = taskDescription;
	}
		
	
	@Override
	public Boolean call() throws Exception {
		
		logger.info("DummyTask4.call....");
		// startTime is assigned inside the argument list, so the field keeps the same time that
		// the event carries.
		multicaster.fireTaskEvent(createTaskStartedEvent(taskId, taskDesc, startTime=Util.getCurrentTime(), taskDurationEstimateInSec, timeLeftInSec));
	    
	    return  Boolean.TRUE;
	}
}
