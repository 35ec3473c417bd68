/*
 * Base for the patch tasks. start() sends a started event, then calls run() on a new "patchThread"
 * thread, or on the caller's thread when syncCall is set. run() may sleep waitTime first if
 * needReboot says the action restarts the webconsole. It then calls the subclass's processIt and
 * sends a stopped event. So observers see started, the subclass's own events, then stopped.
 * waitTime and syncCall are static and shared by every task.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

/**
 * Base class of the patch tasks; reports its progress as PatchEvents to the observers.
 */
public abstract class PatchTask extends Observable implements Serializable, Runnable {

    Logger  logger = LoggerHelper.getLogger(PatchTask.class);
    private static final long serialVersionUID = 1L;
    private PatchBean         patch;  // indicating which patch the task operates on

    // wait 15s for switching landing page after patch action requiring webconsole reboot
    public static int waitTime    = 15000; //ms
    /**
     * Read by start(). When it is true, start() runs the task on the caller's thread and returns
     * only after stopped has been sent.
     */
    public static boolean syncCall = false;

    public PatchTask() {
        super();
    }

    public PatchTask(final Observer observer) {
        addObserver(observer);
    }

    @Override
    public void run() {
        logger.info("starting patch task " + getName());
        try {
            // The sleep happens only for a positive waitTime and a reboot-causing action. With the
            // default 15000, an install of a patch whose needWebConsoleReboot returns true waits
            // 15 s. A download never waits, because its action is null.
            if (waitTime > 0 && needReboot()) {
                logger.info("wait for " + waitTime + "ms to let webconsole redirect user to landing page");
                Thread.sleep(waitTime);
            }
        } catch (final InterruptedException e) {
            // After an interrupt, the rest of the sleep is skipped and processIt still runs.
            e.printStackTrace();
        }

        logger.info("start to call patch action");
        processIt(); // call actual action
        // Sent after processIt returns, whatever result processIt reported.
        notifyObservers(new PatchEvent(this, PatchEvent.Type.stopped));
        logger.info("Done patch task " + getName());
    }

    /**
     * Start the task in a separate thread, or in the calling thread when syncCall is set;
     * the work will be done in run(). Any process needs to be listened will notify the listeners
     */
    public void start() {
        // Sent on the calling thread before the worker starts, so it always comes before any event
        // from run().
        notifyObservers(new PatchEvent(this, PatchEvent.Type.started));

        if (!isSyncCall()) {
            final Thread thread = new Thread(this);
            thread.setName("patchThread");
            thread.start();
        } else {
            run();
        }
    }

    /**
     * Actual implementation of this patch task
     */
    protected abstract void processIt();

    public abstract String getName();

    public PatchBean getPatch() {
        return patch;
    }

    public void setPatch(final PatchBean patch) {
        this.patch = patch;
    }

    public static int getWaitTime() {
        return waitTime;
    }

    public static void setWaitTime(final int waitTime) {
        PatchTask.waitTime = waitTime;
    }

    public static boolean isSyncCall() {
        return syncCall;
    }

    public static void setSyncCall(final boolean syncCall) {
        PatchTask.syncCall = syncCall;
    }

    /**
     * Does nothing by default. DownloadPatchTask overrides it to stop its transfer.
     */
    public void cancel() {
    }

    /**
     * Observable only notifies observers when the object is marked changed, and it clears the mark
     * after each notify. Calling setChanged() here makes every call reach the observers.
     */
    @Override
    public void notifyObservers(final Object event) {
        setChanged();
        super.notifyObservers(event);
    }

    /**
     * Returns false when there is no patch or no mapped action. Otherwise the patch decides
     * through needWebConsoleReboot.
     */
    public boolean needReboot() {
        logger.info("check whether this action will cause webconsole reboot. Patch:" + this.patch);
        if (null != patch) {
            final PatchBean.PATCH_PLUGIN action = getAction();
            logger.info("returned patch action is '" + action + "'");
            if (null != action) {
                final boolean restart = (patch.needWebConsoleReboot(getAction()));
                logger.info("patch(" + patch.getID() + "), action(" + action + ") cause webconsole reboot: " + restart);
                return restart;
            } else {
                logger.info("As current action is null, no need to restart webconsole");
            }
        } else {
            logger.info("As patch is null, no need to restart webconsole");
        }
        return false;
    }

    /**
     * Maps the task name to an action. For example, "remove" gives Remove. Names such as
     * "download", "queryList", "removePatchFile" and "saveUploaded" give null, so those tasks
     * never wait for a reboot.
     */
    public PatchBean.PATCH_PLUGIN getAction() {
        if (this.getName().equals("install")) {
            return PatchBean.PATCH_PLUGIN.Install;
        }
        if (this.getName().equals("remove")) {
            return PatchBean.PATCH_PLUGIN.Remove;
        }
        if (this.getName().equals("activate")) {
            return PatchBean.PATCH_PLUGIN.Activate;
        }
        if (this.getName().equals("deactivate")) {
            return PatchBean.PATCH_PLUGIN.Deactivate;
        }
        return null;
    }
}
