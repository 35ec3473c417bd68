/*
 * Keeps four listener lists, for task, external-input, lifecycle and reboot listeners. Each fire
 * method hands its event to every listener in its own list, in registration order, on the caller's
 * thread. Each addListener overload appends to the matching list and returns true.
 * clearAllListeners empties all four lists, holding each list's own monitor while that list is
 * cleared.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.events.RebootEvent;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ExternalEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.LifecycleEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.RebootEventListenerRegistry;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyMulticaster implements ListenerRegistry, ExternalEventListenerRegistry, LifecycleEventListenerRegistry,
        RebootEventListenerRegistry {

    private Logger logger = LoggerHelper.getLogger(MyMulticaster.class);
    /**
     * All four lists are created in the constructor, so they are never null.
     */
    private List<TaskListener> taskListenerList;
    private List<ExternalEventListener> externalListenerList;
    private List<LifecycleListener> lifecycleListenerList;
    private List<RebootListener> rebootListenerList;

	public MyMulticaster() {
        taskListenerList = new ArrayList<TaskListener>();
        externalListenerList = new ArrayList<ExternalEventListener>();
        lifecycleListenerList = new ArrayList<LifecycleListener>();
        rebootListenerList = new ArrayList<RebootListener>();
	}

	/**
	 * Duplicates are not checked, so a listener registered twice is notified twice for each event.
	 */
	@Override
	public boolean addListener(TaskListener listener) {
		taskListenerList.add(listener);
		return true;
	}

	@Override
	public boolean addListener(ExternalEventListener listener) {
		externalListenerList.add(listener);
		return true;
	}

	@Override
	public boolean addListener(LifecycleListener listener) {
		lifecycleListenerList.add(listener);
		return true;
	}

    @Override
    public boolean addListener(RebootListener listener) {
        rebootListenerList.add(listener);
        return true;
    }
    

	/**
	 * An exception thrown by a listener leaves this loop, and listeners later in the list then get
	 * no event.
	 */
	public void fireTaskEvent(TaskEvent taskEvent ){
    	logger.info("firing event for taskId: [" + taskEvent.getTaskId() + "] with description: [" + taskEvent.getTaskDefaultDescription() 
    			+ "] task status: [" + taskEvent.getTaskStatus() + "]");
    	for (TaskListener listener : taskListenerList){
    		listener.notify(taskEvent);
    	}
    	
	}

	public void fireExternalEvent(ExternalInputEvent externalInputEvent){
    	logger.info("firing externalInputEvent - data " + externalInputEvent.getData()  + " for ["+ externalListenerList.size() + "] listeners");
    	for (ExternalEventListener listener : externalListenerList){
    		listener.notify(externalInputEvent);
    	}
    	
	}

	/**
	 * The status is logged only when it is non-null, but listeners are notified either way.
	 * CdomMonitorController, for example, takes no action on a null status.
	 */
	public void fireLifecycleEvent(LifecycleEvent lifecycleEvent){
	    if(lifecycleEvent.getWorkflowStatus()!=null){
	        logger.info("firing lifecycle event - workflowStatus: " +  lifecycleEvent.getWorkflowStatus().toString() + 
	                      " to " + lifecycleListenerList.size() + " listeners");
	    }
        for (LifecycleListener listener : lifecycleListenerList){
            logger.info("Notifying LifecycleListener: " + listener.getClass().getName());
            listener.notify(lifecycleEvent);
        }		
	}

	public void fireRebootEvent(RebootEvent rebootEvent) {
		// Logged only when eventMsg is non-null. A blank message or type is replaced by an empty
		// string, and the two are joined with no separator.
		if(rebootEvent.getEventMsg()!=null){
			logger.info("firing RebootEvent: " + (StringUtils.isBlank(rebootEvent.getEventMsg())?"":rebootEvent.getEventMsg()) +
			   (StringUtils.isBlank(rebootEvent.getEventType())?"":rebootEvent.getEventType()) +
					          " to " + rebootListenerList.size() + " listeners");
		}
		for(RebootListener listener : rebootListenerList){
			logger.info("Notifying rebootListener: " + listener.getClass().getName());
			listener.notify(rebootEvent);
		}
	}

	/**
	 * This single method serves as clearAllListeners for all four registry interfaces. A call
	 * through any one of those interfaces therefore empties every list, not only the lists of that
	 * listener type.
	 */
	@Override
	public boolean clearAllListeners() {
	       synchronized (taskListenerList) {
	            taskListenerList.clear();
	        }
	       synchronized (externalListenerList) {
	            externalListenerList.clear();
	        }
	       synchronized (lifecycleListenerList) {
	            lifecycleListenerList.clear();
	        }
	       synchronized (rebootListenerList) {
	            rebootListenerList.clear();
	        }
		return true;
	}

}
