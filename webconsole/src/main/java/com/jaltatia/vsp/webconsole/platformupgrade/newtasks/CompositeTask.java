/*
 * Runs a list of callables one after another on the calling thread and stops early in two cases: a
 * task returns Boolean.FALSE, or cancel() has been called. Either case makes the overall result
 * false. The cancel flag is checked only before each task starts, so a task that is already
 * running finishes first. Null or non-Boolean results count as success. An exception from any task
 * stops the run and is rethrown as a TaskException naming that task's class.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.concurrent.Callable;

public class CompositeTask implements Callable<Boolean>, Cancelable {

    private transient Logger logger = LoggerHelper.getLogger(CompositeTask.class);

    private Callable<Object> [] taskList;

    /**
     * Volatile so a cancel() from another thread is seen by the loop in call().
     */
    private volatile boolean isCancelled;

    public Callable<Object>[] getTaskList() {
        return taskList;
    }

    public void setTaskList(Callable<Object>[] taskList) {
        this.taskList = taskList;
    }

    /**
     * Raw varargs stored as given; an empty list makes call() return TRUE without running
     * anything.
     */
    public CompositeTask (Callable... taskList) {
        this.taskList = taskList;
    }

    @Override
    public Boolean call() throws TaskException {
        Boolean result = Boolean.TRUE;
        int count =taskList.length;
        for (Callable task : taskList) {
            if (isCancelled) {
                logger.info("Composite task cancelled.  Not running the remaining [" + count +"] tasks");
                result = Boolean.FALSE;
                break;
            }
            // Log Task info
            logger.info("Executing the " + task.getClass().getName() + " task.");

            // Run Task
            try {
                Object tempResult = task.call();

                // Check for termination
                if (tempResult != null && tempResult instanceof Boolean && ((Boolean) tempResult) == false) {
                    logger.info("Task [" + task.getClass().getName()
                            + "[ returned a result of false.  Hence terminating execution and not running the rest of the tasks.");
                    result = Boolean.FALSE;
                    break;
                }

            } catch (Exception e) {
                String msg = "Unable to execute the " + task.getClass().getName() + " task. " + e.toString();
                logger.error(msg, e);
                // The original exception's stack trace goes only to the log; the thrown
                // TaskException carries just the message text.
                throw new TaskException(msg);
            }

            // Log Completion
            logger.info("Successfully executed the " + task.getClass().getName() + " task.");

        } // for task list iteration

        return result;
    }

    @Override
    public void cancel() {
        // One-way flag with no reset, so after cancel this instance always returns FALSE from
        // later calls.
        isCancelled = true;
        logger.info("CompositeTask.cancel called.");
    }

}
