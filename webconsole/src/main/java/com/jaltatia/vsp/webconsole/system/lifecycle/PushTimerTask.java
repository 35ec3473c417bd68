/*
 * Acts as a one-shot watchdog for a domain that pushes its own heartbeats, treating each expiry as
 * a missed push. A run that finds the domain stopped, or a template install or upgrade in
 * progress, resets the counters; otherwise it counts the miss and marks the domain TIMEOUT. Below
 * the fault count, it schedules a copy of itself after frequency seconds. At the threshold, it
 * raises an alarm and applies the fault action, up to RETRY_LIMIT times. Each copy carries the
 * counters forward and is registered with the manager under the domain name, and the cancelled
 * flag ends the chain.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.servlet.PushRequest;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;

import java.util.TimerTask;

public class PushTimerTask extends TimerTask  {
    private static Logger logger          = LoggerHelper.getLogger(PushTimerTask.class);


    private String       domainName;
    private int          frequency;
    private String       action;
    private String       state;
    private long         failureCount;
    /**
     * Number of fault actions taken so far; only resetAllCounters sets it back to zero.
     */
    private int          retryCount;
    private SanityPushDef sanityPushDef;
    private boolean      cancelled        = false;
    /**
     * Ensures at most one coredump per fault cycle; it is cleared together with the counters.
     */
    private boolean      coredumpGenerated= false;

    public PushTimerTask(SanityPushDef sanityPushDef) {
        this.sanityPushDef = sanityPushDef;
        this.domainName = sanityPushDef.domainName;
        this.frequency = sanityPushDef.frequency;
        this.action    = sanityPushDef.faultAction;
    }

    /**
     * Builds the task from a push request: its next value always replaces the frequency, while
     * action and state replace the definition's values only when they are non-null.
     */
    public PushTimerTask(SanityPushDef sanityPushDef, PushRequest request) {
        this(sanityPushDef);
        this.frequency = request.next;
        if (request.action != null) {
            this.action  = request.action;
        }
        if (request.state != null) {
            this.state  = request.state;
        }
    }

    @Override
    public void run() {
        logger.fine("run()-> domain " + domainName + " timer expired. ");

        try {

            // Checked first, so a task cancelled while it was waiting does nothing, not even
            // reschedule.
            if (isCancelled()) {
                logger.info("run()-> task has cancelled");
                // the timer task is apparently cancelled. Nothing to do
                return;
            }

            TemplateInstallWorkflow workflow =
                new TemplateInstallWorkflowLocator().getWorkflow();

            Workflow.State  state = workflow.getState();

            if (!VALifeCycleManager.isDomainRunning(domainName)) {
                logger.warn("domain " + domainName + " is not running. reset failure counter and keep monitor the domain");
                VALifeCycleManager.getInstance().storeHeartBeatState(domainName, null);
                resetAllCounters();
            } else if (state == Workflow.State.RUNNING        ||
                       state == Workflow.State.CANCELLING     ||
                       state == Workflow.State.HANDLING_FAILURE ||
                       state == Workflow.State.ROLLING_BACK) {
                   logger.info("In the process of template install or upgrade. Ignore timer expiration and reset " +
                                domainName + " heartbeat state and counter");
                   VALifeCycleManager.getInstance().storeHeartBeatState(domainName, null);
                   resetAllCounters();
            } else {
                failureCount++;
                logger.warn("Thread: " + Thread.currentThread().getName()
                            + ". Has missed "
                            + failureCount
                            + " times sanity heartbeat push message from "
                            + domainName);
                VALifeCycleManager.getInstance().storeHeartBeatState(
                    domainName, HeartBeatState.TIMEOUT);
            }

            // A faultCount of 0 or less disables fault actions, so the chain just keeps
            // rescheduling. Example with faultCount 3: three consecutive missed runs bring
            // failureCount to 3, and the third run acts instead of rescheduling.
            if (sanityPushDef.faultCount <= 0 ||
                failureCount < sanityPushDef.faultCount) {
                 reschedule();
                 return;
            }
            else {
                 // Faults exceed limit

                 if (retryCount < VALifeCycleManager.RETRY_LIMIT) {
                      logger.info("current rebootCount is " + retryCount +
                                  ". reboot limit is " + VALifeCycleManager.RETRY_LIMIT);
                      // The miss count restarts, so the next fault action needs another faultCount
                      // misses, while retryCount keeps counting actions.
                      failureCount=0;
                      retryCount++;
                      logger.error(new EventMsg(MsgCodes.A_SANITY_ALARM, new Object[] {domainName}));

                      if (action.equalsIgnoreCase("reboot")) {
                           if (!coredumpGenerated) {
                              VALifeCycleManager.getInstance().generateCoredump(domainName);
                              coredumpGenerated = true;
                           }
                           // retryCount was already incremented, so the final allowed attempt,
                           // where it equals RETRY_LIMIT, uses a forced reboot instead of a normal
                           // one.
                           if (retryCount < VALifeCycleManager.RETRY_LIMIT) {
                              VALifeCycleManager.getInstance().rebootDomain(domainName);
                           }
                           else {
                              VALifeCycleManager.getInstance().forceRebootDomain(domainName);
                           }
                           // Only reboot keeps monitoring, after a wait of startDelay seconds;
                           // alarm, shutdown and none remove the task from the manager and do not
                           // reschedule.
                           rescheduleAfterAction();
                      }
                      else if (action.equalsIgnoreCase("alarm")) {
                           VALifeCycleManager.getInstance().removePushTimerTask(domainName);
                      }
                      else if (action.equalsIgnoreCase("shutdown")) {
                          if (!coredumpGenerated) {
                             VALifeCycleManager.getInstance().generateCoredump(domainName);
                             coredumpGenerated = true;
                          }
                          VALifeCycleManager.getInstance().shutdownDomain(domainName);
                          VALifeCycleManager.getInstance().removePushTimerTask(domainName);
                      }
                      else if (action.equalsIgnoreCase("none")) {
                           VALifeCycleManager.getInstance().removePushTimerTask(domainName);
                      }
                 }
                 else {
                     logger.warn("retry has reached its limit " + VALifeCycleManager.RETRY_LIMIT + ", no more alarm or reboot");
                     VALifeCycleManager.getInstance().removePushTimerTask(domainName);
                 }
            } // end else Faults exceed limit
        } catch (Throwable t) {
            logger.error("run()-> caught throwable", t);
        }
    }

    /**
     * Schedules a copy after the definition's startDelay seconds rather than frequency, then
     * registers it under the domain name.
     */
    private void rescheduleAfterAction() {

        if (isCancelled()) {
            logger.info("rescheduleAfterAction()-> the task has cancelled");
            // the timer task is apparently cancelled. Nothing to do
            return;
        }

        // A copy is needed because a TimerTask instance can be scheduled only once.
        PushTimerTask newTask = copy();
        logger.info("rescheduleAfterReboot()-> to schedule domain " + domainName
                + " PushTimerTask for "  + sanityPushDef.startDelay + " seconds");

        VALifeCycleManager.getInstance().timer.schedule(newTask, sanityPushDef.startDelay * 1000);
        VALifeCycleManager.getInstance().putPushTimerTask(newTask.domainName, newTask);
    }

    /**
     * Registers a copy with the manager, then schedules it after frequency seconds; for example,
     * 30 becomes 30000 milliseconds.
     */
    private void reschedule() {

        if (isCancelled()) {
            logger.info("reschedule()-> the task has cancelled");
            // the timer task is apparently cancelled. Nothing to do
            return;
        }

        PushTimerTask newTask = copy();
        logger.info("Thread: " + Thread.currentThread().getName() +
                    "reschedule()-> to re-schedule domain " +
                    domainName + " PushTimerTask for " + frequency + " seconds");
        VALifeCycleManager.getInstance().putPushTimerTask(newTask.domainName, newTask);
        VALifeCycleManager.getInstance().timer.schedule(newTask, frequency * 1000);
    }

    /**
     * Synchronized together with isCancelled, so that a flag set on one thread is visible to
     * another.
     */
    public synchronized void setCancelled() {
        this.cancelled=true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Also clears coredumpGenerated, so the next fault cycle may write a fresh coredump.
     */
    public void resetAllCounters() {
        failureCount=0;
        retryCount = 0;
        coredumpGenerated = false;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Copies every field, including the counters and the cancelled flag, so a rescheduled task
     * carries on where this one stopped and a cancelled chain stays cancelled.
     */
    public PushTimerTask copy()
    {
        PushTimerTask newTask = new PushTimerTask(sanityPushDef);
        newTask.domainName = this.domainName;
        newTask.frequency = this.frequency;
        newTask.action = this.action;
        newTask.state = this.state;
        newTask.failureCount = this.failureCount;
        newTask.retryCount = this.retryCount;
        newTask.coredumpGenerated = this.coredumpGenerated;
        newTask.cancelled = this.cancelled;
        return newTask;
    }
}
