/*
 * Collects task progress from workflow events, keeps it keyed by task id in display order, and
 * derives workflow-wide percent complete and remaining seconds. notify and the three task-list
 * callbacks update the map under the instance lock, then call updateWorkflowStatus followed by
 * updateAjaxListener. Listeners are one-shot: each notification round clears the list, so a page
 * must register again after every push. An update that finds no listener sets a pending flag, and
 * the next addAjaxListener call delivers it at once. Pages read the current state back through
 * getTaskProgressInfo and getWorkflowProgressInfo.
 */
package com.jaltatia.vsp.common.vspworkflow.uifeeders.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.AjaxListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.WorkflowProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.ajax4jsf.event.PushEventListener;

public class AjaxFeeder implements AjaxListenerRegistry, TaskProgressFeeder, TaskListener, TaskListChangeListener {
    private Logger logger = LoggerHelper.getLogger(AjaxFeeder.class);
    /**
     * Guarded by its own monitor, separate from the instance lock that guards the task map.
     */
    private List<PushEventListener> listeners;
    /**
     * Insertion order is display order: a put on an existing id replaces the value in place, and a
     * new id goes to the end. taskListChanged replaces the whole map.
     */
    private LinkedHashMap<String, TaskProgressInfo> taskIdVsInfoForUI = new LinkedHashMap<String, TaskProgressInfo>();
    /**
     * Created once and updated in place, so every caller of getWorkflowProgressInfo shares this
     * same object.
     */
    private WorkflowProgressInfo workflowProgressForUI;

    /**
     * Set when an update found no listener; cleared when addAjaxListener delivers it.
     */
    private boolean pendingUpdate;

    public AjaxFeeder() {
        listeners = new ArrayList<PushEventListener>();
        workflowProgressForUI = new WorkflowProgressInfo();
    }

    public void addAjaxListener(PushEventListener ajaxListener) {
        // Takes the listeners lock, and setPendingUpdate then takes the instance lock inside it;
        // updateAjaxListener nests them the same way, so keep that order wherever both are held.
        synchronized (listeners) {
            listeners.add(ajaxListener);
            // an update arrived while no listener was registered: deliver it now
            if (isPendingUpdate()) {
                logger.info("addAjaxListener: Found pending updates.  Notifying newly added listener.");
                setPendingUpdate(false);
                // A pending flag is only set after the list was found empty, so the list here
                // holds just the listener being added. Unlike updateAjaxListener, this path does
                // not clear the list, so that listener also gets the next push.
                for (PushEventListener listener : listeners) {
                    if (listener != null)
                        listener.onEvent(new EventObject(this));
                }
            }
        }
    }

    /**
     * Copies the values into a new list under the instance lock, so callers can iterate while
     * events keep arriving; the TaskProgressInfo objects themselves are shared, not copied.
     */
    public synchronized List<TaskProgressInfo> getTaskProgressInfo() {
        Iterator<TaskProgressInfo> iter;
        iter = taskIdVsInfoForUI.values().iterator();
        List<TaskProgressInfo> progressList = new ArrayList<TaskProgressInfo>();
        while (iter.hasNext()) {
            progressList.add(iter.next());
        }
        return progressList;

    }

    public WorkflowProgressInfo getWorkflowProgressInfo() {
        return workflowProgressForUI;
    }

    public void notify(TaskEvent event) {
        // Each event builds a fresh entry, so nothing of the earlier entry for this id survives;
        // the constructor throws if the event's id or description is null.
        TaskProgressInfo taskProgressInfo = new TaskProgressInfo(event.getTaskId(),
                event.getTaskDescription(),
                event.getTaskDefaultDescription());
        taskProgressInfo.setStartTime(event.getStartTime());
        taskProgressInfo.setState(event.getTaskStatus().toString());
        taskProgressInfo.setEta(event.getTimeLeftInSec());
        taskProgressInfo.setPercentComplete(event.getPercentDone());
        taskProgressInfo.setTaskDurationEstimateInSeconds(event.getTaskDurationEstimateInSec());

        // ------- error message info
        taskProgressInfo.setErrorMsg(event.getErrorMsg());
        taskProgressInfo.setErrorMsgArgs(event.getMsgKeyArgs());

        // The log always renders with Locale.US, whatever locale a page uses.
        logger.info("taskId=["+taskProgressInfo.getTaskId()+"]"+
                " taskDescription=["+taskProgressInfo.getDisplayDescription(Locale.US)+"]" +
                " task's startTime=["+taskProgressInfo.getStartTime()+"]" +
                " task's state=["+taskProgressInfo.getState()+"]" +
                " task's eta=["+taskProgressInfo.getEtaFormatted(Locale.US)+"]" +
                " taskDuration=["+taskProgressInfo.getTaskDurationEstimateInSec()+"]" +
                " task's percentComplete=["+taskProgressInfo.getPercentComplete()+"]" );

        synchronized (this) {
            // An id already present keeps its position; an unseen id is appended after all others.
            taskIdVsInfoForUI.put(taskProgressInfo.getTaskId(), taskProgressInfo);
        }

        // Totals are recomputed before listeners are told, so a page reacting to the push reads
        // the new totals.
        updateWorkflowStatus();
        updateAjaxListener();
    }

    public void taskListCreated(TaskListEvent event) {
        logger.info("AjaxFeeder: got taskListCreatedEvent with [" + event.getTaskProgressInfoList().size() + "] tasks");

        List<TaskProgressInfo> taskList = event.getTaskProgressInfoList();
        synchronized (this) {
            // Incoming entries are stored as given and overwrite any entry with the same id in its
            // old position; ids missing from the event stay in the map.
            for (TaskProgressInfo tpInfo : taskList) {
                taskIdVsInfoForUI.put(tpInfo.getTaskId(), tpInfo);
            }
        }
        updateWorkflowStatus();
        updateAjaxListener();
    }

    public void taskListChanged(TaskListEvent event) {
        List<TaskProgressInfo> taskList = event.getTaskProgressInfoList();

        //need to maintain sequence with new task list
        LinkedHashMap<String, TaskProgressInfo> linkedHashMap = new LinkedHashMap<String, TaskProgressInfo>();
        // Example: old map {A: COMPLETE, B: NOT_STARTED} and new list [C, B, A] give C as new, B
        // from the list because it never started, and A with its old values, ordered C, B, A; old
        // ids absent from the list are dropped.
        for (int i = 0; i < taskList.size(); i++) {
            TaskProgressInfo taskProgressInfo = taskList.get(i);
            // The three branches cover every id: present and not started, present in any other
            // state, or absent. Only a NOT_STARTED entry takes the incoming values, and all other
            // states keep what was recorded.
            if (taskIdVsInfoForUI.containsKey(taskProgressInfo.getTaskId()) && taskIdVsInfoForUI.get(taskProgressInfo.getTaskId()).getState().equals(Task.TaskStatus.NOT_STARTED.toString())) {
                linkedHashMap.put(taskProgressInfo.getTaskId(), taskProgressInfo); // replace with task progress info values
            } else if (taskIdVsInfoForUI.containsKey(taskProgressInfo.getTaskId()) && !taskIdVsInfoForUI.get(taskProgressInfo.getTaskId()).getState().equals(Task.TaskStatus.NOT_STARTED.toString())) {
                linkedHashMap.put(taskProgressInfo.getTaskId(), taskIdVsInfoForUI.get(taskProgressInfo.getTaskId())); // keep the previous values
            } else if (!taskIdVsInfoForUI.containsKey(taskProgressInfo.getTaskId())) {
                linkedHashMap.put(taskProgressInfo.getTaskId(), taskProgressInfo); // new task
            }
        }
        synchronized (this) {
            // Swapping in the new map makes the list's order take effect at once and drops ids the
            // list omitted.
            taskIdVsInfoForUI = linkedHashMap;
        }

        updateWorkflowStatus();
        updateAjaxListener();
    }


    public void taskListAdded(TaskListEvent event) {
        logger.info("AjaxFeeder: got taskListAddedEvent with [" + event.getTaskProgressInfoList().size() + "] tasks");

        List<TaskProgressInfo> taskList = event.getTaskProgressInfoList();
        // Same merge as taskListCreated: entries overwrite by id whatever their old state, unlike
        // taskListChanged, which keeps started ones.
        synchronized (this) {
            for (TaskProgressInfo taskProgressInfo : taskList) {
                taskIdVsInfoForUI.put(taskProgressInfo.getTaskId(), taskProgressInfo); // replace with task progress info values
            }
        }
        updateWorkflowStatus();
        updateAjaxListener();
    }

    /**
     * notifies all registered listeners once and then drops them; with no
     * listener registered the update is remembered as pending.
     */
    private void updateAjaxListener() {
        if (listeners != null) {
            synchronized (listeners) {
                logger.info("AjaxFeeder: Notifing for [" + listeners.size() + "] listeners");
                // With no listener, only a flag is kept, not this event; a later addAjaxListener
                // sends a new EventObject instead.
                if (listeners.size() > 0) {
                    for (PushEventListener listener : listeners) {
                        if (listener != null)
                            listener.onEvent(new EventObject(this));
                    }
                } else {
                    setPendingUpdate(true);
                }
                logger.info("AjaxFeeder: Notifications complete - Clearing out the ajax listeners list");
                // Clearing after every round makes registrations one-shot; a page must call
                // addAjaxListener again to hear the next change.
                listeners.clear();
            }
        }
    }

    private void updateWorkflowStatus() {
        Collection<TaskProgressInfo> coll = taskIdVsInfoForUI.values();
        // work on a copy of the values
        List<TaskProgressInfo> listForComputation = new ArrayList<TaskProgressInfo>(coll);

        workflowProgressForUI.setRemainingEstimateSeconds(computeRemainingEstimageSeconds(listForComputation));
        logger.info("Workflow remaining estimate in Seconds: " + workflowProgressForUI.getRemainingEstimateSeconds());
        workflowProgressForUI.setPercentComplete(getPercentComplete(listForComputation));
        logger.info("Workflow Percent complete: " + workflowProgressForUI.getPercentComplete());
    }


    /**
     * compute & return estimate of total time remaining
     * for Workflow by summing all Tasks that are non-complete tasks.
     *
     * @param taskProgressForUIList tasks to sum up
     * @return remaining seconds
     */

    private int computeRemainingEstimageSeconds(List<TaskProgressInfo> taskProgressForUIList) {
        double secondsRemaining = 0;

        for (TaskProgressInfo t : taskProgressForUIList) {
            double taskSecondsRemaining = 0;
            logger.fine("    " + t.getTaskId() + " status=" + t.getState());
            // Matching is case-sensitive here, unlike getPercentComplete; COMPLETE and any state
            // other than IN_PROGRESS or NOT_STARTED add 0.
            if (t.getState().equals(Task.TaskStatus.COMPLETE.toString())) {
                //done, ignore time left
            } else if (t.getState().equals(Task.TaskStatus.IN_PROGRESS.toString())) {
                // Example: with an estimate of 60 s at 25 percent, the fraction is (100-25)/100.0
                // = 0.75, leaving 45 s.
                double fractionRemaining = (100 - t.getPercentComplete()) / 100.0;
                taskSecondsRemaining = t.getTaskDurationEstimateInSec() * fractionRemaining;
                logger.fine("    " + t.getTaskId() + " in progress: " +
                        " t-estimate=" + t.getTaskDurationEstimateInSec() +
                        " t-%complete=" + t.getPercentComplete() +
                        " w-remaining now " + taskSecondsRemaining);
            } else if (t.getState().equals(Task.TaskStatus.NOT_STARTED.toString())) {
                // A task that has not started counts its full estimate.
                taskSecondsRemaining = t.getTaskDurationEstimateInSec();
                logger.fine("    " + t.getTaskId() + " not started (" + t.getState() + "): " +
                        " t-estimate=" + t.getTaskDurationEstimateInSec() +
                        " t-%complete=" + t.getPercentComplete() +
                        " w-remaining now " + taskSecondsRemaining);
            } else {
                logger.fine("    " + t.getTaskId() + " is " + t.getState() + " -ignore"); // any other state
            }
            secondsRemaining += taskSecondsRemaining;
        }
        logger.fine("    secondsRemaining=" + secondsRemaining);
        // The sum stays a double until this cast truncates it, so 44.6 becomes 44. Example: 45 s
        // in progress plus 30 s not started plus any complete task gives 75.
        return (int) secondsRemaining;
    }

    private int getPercentComplete(List<TaskProgressInfo> taskList) {
        logger.info("Trying to compute percentComplete");
        double pc = 0;

        double totalEstimate = 0; // of all tasks
        double completeEstimate = 0; // of all tasks completely done
        double partiallyDoneEstimate = 0; // tasks not completely done, but in progress
        int count=0;
        for (TaskProgressInfo t : taskList) {
            logger.fine("getPercentComplete: Trying to get taskDuration for task["+(++count)+"]: "+t.getDescription());
            logger.fine("getPercentComplete: duration = " + t.getTaskDurationEstimateInSec());
            // Every task adds its estimate to the denominator whatever its state, so tasks in
            // states other than COMPLETE keep the result below 100.
            totalEstimate += t.getTaskDurationEstimateInSec();
            logger.fine("    " + t.getTaskId() + " totalEstimate +=" + t.getTaskDurationEstimateInSec());

            // Compared ignoring case, unlike computeRemainingEstimageSeconds.
            if (t.getState().equalsIgnoreCase(Task.TaskStatus.COMPLETE.toString())) {
                completeEstimate += t.getTaskDurationEstimateInSec();
                logger.fine("    " + t.getTaskId() + " COMPLETE, completeEstimate +=" + t.getTaskDurationEstimateInSec());
            } else if (t.getState().equalsIgnoreCase(Task.TaskStatus.IN_PROGRESS.toString())) {
                // An in-progress task contributes the done share of its estimate, e.g. 60 s at 50
                // percent adds 30.
                partiallyDoneEstimate += t.getTaskDurationEstimateInSec()*(t.getPercentComplete()/100.0);
                logger.fine("    " + t.getTaskId() + " IN_PROGRESS, partiallyDoneEstimate += "+partiallyDoneEstimate);
            } else {
                logger.fine("    " + t.getTaskId() + " " + t.getState() + " - (not run yet?)");
            }
        }
        // Example: 40 s complete, 60 s at 50 percent (30 s) and 100 s not started give
        // (40+30)/200*100 = 35. With no tasks or a zero total, 0/0 yields NaN, and the int cast
        // turns NaN into 0.
        pc = ((completeEstimate+partiallyDoneEstimate)/totalEstimate)* 100.0 ;
        logger.info("getPercentComplete: " +
                "    Total=" + totalEstimate + " complete=" + completeEstimate + " partial=" + partiallyDoneEstimate +
                " --> %complete=" + ((int)pc) );

        // Truncates rather than rounds, so 99.9 reports as 99.
        return (int) pc;
    }

    /**
     * Not synchronized; within this class it is read while the listeners lock is held.
     */
    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public synchronized void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }
}
