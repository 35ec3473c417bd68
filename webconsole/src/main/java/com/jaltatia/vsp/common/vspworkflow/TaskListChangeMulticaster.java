/*
 * Keeps a list of task-list change listeners and sends added and changed events to each of them in
 * the order they were registered. Both fire methods walk the same Vector that addListener and
 * clearAllListeners modify.
 */
package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.List;
import java.util.Vector;

public class TaskListChangeMulticaster {

    private static Logger logger;
    private List<TaskListChangeListener> taskListChangeListenerList;

    static  {
        logger = LoggerHelper.getLogger(TaskListChangeMulticaster.class);
    }

    public TaskListChangeMulticaster() {
        taskListChangeListenerList = new Vector<TaskListChangeListener>();
    }

    public boolean addListener(TaskListChangeListener listener) {
        // Duplicates are accepted, so a listener added twice is notified twice per event.
        return taskListChangeListenerList.add(listener);
    }

    public boolean clearAllListeners() {
        // Removes the head element by object until the list is empty; remove(Object) drops only
        // the first equal entry, so a duplicated listener takes one pass per copy. Always returns
        // true.
        while (taskListChangeListenerList.isEmpty() != true) {
            TaskListChangeListener listener = taskListChangeListenerList.get(0);
            taskListChangeListenerList.remove(listener);
        }
        return true;
    }

    /**
     * A listener that throws stops the remaining listeners from being notified, and the exception
     * reaches the caller.
     */
    public void fireTaskListAddedEvent(TaskListEvent taskListEvent) {
        logger.info("firing taskListAddedEvent for [" + taskListChangeListenerList.size() + "] listeners");
        for (TaskListChangeListener listener : taskListChangeListenerList) {
            listener.taskListAdded(taskListEvent);
        }
              
    }
    public void fireTaskListChangedEvent(TaskListEvent taskListEvent) {
        logger.info("firing taskListChangedEvent for [" + taskListChangeListenerList.size() + "] listeners");
        for (TaskListChangeListener listener : taskListChangeListenerList) {
            listener.taskListChanged(taskListEvent);
        }
    }
}
