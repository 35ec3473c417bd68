/*
 * Base for workflow tasks that forwards listener registration to a shared MyMulticaster and builds
 * TaskEvent objects describing a task's lifecycle. When no multicaster was supplied, the
 * registration methods return false instead of failing. The four protected factory methods fill a
 * new TaskEvent with id, description, start time and duration estimate, plus the fields for one
 * stage: started, progress update, ended or failed. They only build the events; nothing here sends
 * them.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class WorkflowTask
implements ListenerRegistry
{
    private Logger logger = LoggerHelper.getLogger(WorkflowTask.class);

    /**
     * Protected so subclasses can reach it directly; it may be null, and every method here checks
     * for that before use.
     */
    protected MyMulticaster multicaster;

    /**
     * Accepts null, in which case the task registers and clears no listeners.
     */
    public WorkflowTask(MyMulticaster multicaster)
    {
        this.multicaster = multicaster;
    }

    /**
     * Returns whatever MyMulticaster.addListener reports, or false when there is no multicaster.
     */
    @Override
	public boolean addListener(TaskListener listener)
    {
	if(multicaster != null)
	    return multicaster.addListener(listener);
	else
	    return false;
    }

    /**
     * Same null rule: returns false when there is no multicaster to clear.
     */
    @Override
	public boolean clearAllListeners()
    {
	if(multicaster != null)
	    return multicaster.clearAllListeners();
	else
	    return false;
    }

	public boolean addListener(ExternalEventListener listener)
    {
	if(multicaster != null)
	    return multicaster.addListener(listener);
	else
	    return false;
    }

    /**
     * Ended events are fixed at 100 percent, COMPLETE status and zero time left, whatever estimate
     * is passed in.
     */
    protected TaskEvent createTaskEndedEvent(String taskId,
                                             String taskDesc,
                                             String startTime,
                                   			 long   taskDurationEstimateInSec)
    {
        logger.info("Creating task ended event for taskId: " + taskId);
        TaskEvent event = new TaskEvent();
        event.setTaskId(taskId);
        event.setTaskDescription(taskDesc);
        event.setStartTime(startTime);
        event.setPercentDone(100);
        event.setTaskDurationEstimateInSec(taskDurationEstimateInSec);
        event.setTaskStatus(Task.TaskStatus.COMPLETE);
        event.setTimeLeftInSec(0L);
        return event;
    }

    /**
     * Started events are fixed at 0 percent and IN_PROGRESS; unlike the ended event, the caller
     * supplies the time left.
     */
    protected TaskEvent createTaskStartedEvent(String taskId,
                                               String taskDesc,
                                               String startTime,
                                    			   long   taskDurationEstimateInSec,
                                    			   long   timeLeftInSec)
    {
        logger.info("Creating task started event for taskId: " + taskId);
        TaskEvent event = new TaskEvent();
        event.setTaskDescription(taskDesc);
        event.setTaskId(taskId);
        event.setStartTime(startTime);
        event.setPercentDone(0);
        event.setTaskDurationEstimateInSec(taskDurationEstimateInSec);
        event.setTaskStatus(Task.TaskStatus.IN_PROGRESS);
        event.setTimeLeftInSec(timeLeftInSec);
        return event;
    }

    /**
     * Progress updates share IN_PROGRESS with the started event; percentDone and
     * timeLeftEstimateInSec are stored as given, with no range check here, so a task two fifths
     * done would pass 40.
     */
    protected TaskEvent createTaskInProgressUpdateEvent(String taskId,
                                                        String taskDesc,
                                                        String startTime,
                                            			int    percentDone,
                                            			long   taskDurationEstimateInSec,
                                            			long   timeLeftEstimateInSec)
    {
        logger.info("Creating task InProgress event for taskId: " + taskId);
        TaskEvent event = new TaskEvent();
        event.setTaskDescription(taskDesc);
        event.setTaskId(taskId);
        event.setStartTime(startTime);
        event.setPercentDone(percentDone);
        event.setTaskDurationEstimateInSec(taskDurationEstimateInSec);
        event.setTaskStatus(Task.TaskStatus.IN_PROGRESS);
        event.setTimeLeftInSec(timeLeftEstimateInSec);
        return event;
    }

    /**
     * Failure events set percent and time left to 0, status to FAILED and the error flag to true,
     * and carry errorMsg and msgArgs exactly as given.
     */
    protected TaskEvent createTaskFailedEvent(String taskId,
    										  String taskDesc,
    										  String startTime,
    										  long   taskDurationEstimateInSec,
    										  String errorMsg,
    										  Object[] msgArgs)
    {
        logger.info("Creating task InProgress event for taskId: " + taskId);
        TaskEvent event = new TaskEvent();
        event.setTaskDescription(taskDesc);
        event.setTaskId(taskId);
        event.setStartTime(startTime);
        event.setPercentDone(0);
        event.setTaskDurationEstimateInSec(taskDurationEstimateInSec);
        event.setTaskStatus(Task.TaskStatus.FAILED);
        event.setTimeLeftInSec(0L);
        event.setErrorEvent(true);
        event.setErrorMsg(errorMsg);
        event.setMsgKeyArgs(msgArgs);
        return event;
    }
}
