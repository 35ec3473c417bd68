/*
 * Waits for the DRBD devices of one VM to finish synchronising and reports progress to an optional
 * listener. call starts an inner SyncProgress thread and checks its finished flag once a second.
 * That thread reads the HA status, picks the DRBD entries whose device names start with the VM
 * name, and polls each until it stops syncing or being paused. A device ending in a state other
 * than CONNECTED, a lost status or an exception makes the thread cancel the task, so call throws
 * TaskCancelledException instead of returning true. cancel sets a volatile flag and kills the
 * running poller.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.HaDrbdInfoBean;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.KillableCommand;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class SyncVMDrbdResourcesTask implements  Serializable, Callable<Boolean>, Cancelable, ReportsProgress
{
    private static transient Logger logger = LoggerHelper.getLogger(SyncVMDrbdResourcesTask.class);
    private static final long serialVersionUID = 1L;

    /**
     * Fallback total capacity in MB, used when disk sizes cannot be read or sum below 1.
     */
    private static final int DEFAULT_DISK_SIZE = 10000;

    private VMBean vm;
    /**
     * Delay in milliseconds between HA status polls; the constructor replaces it with the server's
     * cache expiration interval.
     */
    private int refreshInterval = 4000;

    /**
     * Holds the running SyncProgress while call waits, so cancel and the finally block can stop
     * it; null otherwise.
     */
    private KillableCommand commandToKillOnCancel = null;
    /**
     * volatile because cancel is called from a thread other than the one running call.
     */
    private volatile boolean cancelled = false;

    private ProgressListener progressListener;
    /**
     * Computed once by the constructor and given to the listener when it is attached.
     */
    private int estimateTimeRemainingSeconds;

    public SyncVMDrbdResourcesTask(VMBean vm)
    {
        this.vm = vm;

		String refresh = AppRuntime.getInstance().getServerConfig().getCacheExpirationInterval();
		// A non-numeric interval makes parseInt throw NumberFormatException, so the task cannot be
		// constructed.
		refreshInterval = Integer.parseInt(refresh);

        // Sums the capacity of all the VM's disks; any exception while reading them, such as a
        // null list, switches to the default.
        long capacityMB = 0;
        try
        {
            List<DiskBean> diskBeanList = this.vm.getDiskBeans();
            for (DiskBean diskBean : diskBeanList)
            {
                capacityMB +=  diskBean.getCapacityMb();
            }
        }
        catch (Exception e)
        {
            capacityMB = DEFAULT_DISK_SIZE;
        }

        // A sum below 1 uses 10000 MB; the estimate is capacity divided by 30 MB per second, so
        // 10000 gives 333 seconds and 4500 gives 150.
        if (capacityMB < 1)
        {
            capacityMB = DEFAULT_DISK_SIZE;
        }

        //Report it in seconds
        //30MB per second
        estimateTimeRemainingSeconds = (int)capacityMB / 30;

    }

    /**
     *
     * Implements the Callable interface
     *
     * @return true... hmm, there really isn't anything interesting to return here...
     * @throws com.jaltatia.vsp.common.workflow.TaskException
     */
    @Override
    public Boolean call() throws TaskException
    {
        logger.info("SyncVMDrbdResourcesTask: " + vm.getName());
        logger.info("Starting executeTaskLogic()");

        try
        {
            //Start the progress monitor in a different thread
            SyncProgress syncProgress = new SyncProgress(this);
            // Published before the thread starts, so a cancel arriving at any point after this can
            // kill it.
            commandToKillOnCancel = syncProgress;
            syncProgress.start();

            //Block on this thread
            while (!syncProgress.isFinished())
            {
                // The calling thread only watches the finished flag; all status work happens on
                // the SyncProgress thread.
                Thread.currentThread().sleep(1000);
            }

            // SyncProgress sets finished both on success and when it gives up, so this flag check
            // is what tells the two outcomes apart.
            checkIfCancelled(); //If it has been cancelled, we don't want to report success...
            commandToKillOnCancel = null;
            syncProgress = null;

        }
        catch (TaskException te)
        {
            throw te;
        }
        catch (Exception e)
        {
            // Any other exception, such as an interrupted sleep, is rethrown as a TaskException
            // carrying only its message.
            throw new TaskException(e.getLocalizedMessage());
        }
        finally
        {
            // A command is still set here only when call left early, e.g. through the cancellation
            // thrown above; killing it makes the poller stop at its next check.
            if (null != commandToKillOnCancel)
            {
                commandToKillOnCancel.kill();
                commandToKillOnCancel = null;
            }
        }


        logger.info("Ending executeTaskLogic()");

        return true;
    }

    private void checkIfCancelled() throws TaskException
    {
        if (cancelled)
        {
            logger.info("checkIfCancelled: Task has been cancelled");
            throw new TaskCancelledException("Cancelled");
        }
    }


    /**
     * Background poller. kill only sets the volatile finished flag, which the device loop and the
     * polling loop test between steps, so a kill takes effect after the current sleep or HA query
     * returns.
     */
    private class SyncProgress extends Thread implements KillableCommand
    {

        private SyncVMDrbdResourcesTask task;
        private volatile boolean finished = false;

        public SyncProgress(SyncVMDrbdResourcesTask syncTask)
        {
            this.task = syncTask;
        }

        public void run()
        {

            if (finished)
            {
               return;
            }

            try
            {
                HaInfoBean infoBean = null;

                // Holds positions in the status list rather than the beans, because each refresh
                // returns a new list and the same position is read again from it.
                List<Integer> vmDrbdDeviceIndexes = new ArrayList<Integer>(1);
                HaDataProvider haDataProvider =
                        HaDataProviderFactory.getDataProvider();
                infoBean = haDataProvider.getHaInfoBean();

                List<HaDrbdInfoBean> drbdBeans = infoBean.getDrbdStatusBeans();
                logger.info("Retrieved drbdBeans");

                if (null != drbdBeans)
                {
                    for (int i = 0; i < drbdBeans.size(); i++)
                    {
                        HaDrbdInfoBean drbdBean = drbdBeans.get(i);
                        if (null != drbdBean)
                        {
                            //Ensure the DRBD device name actually matches the current VM name:
                            //old devices from a prior template might be in the list, so we need to ensure we are only setting up the current one.
                            //the Device name starts with the VMBean Name
                            if (drbdBean.getDevName().startsWith(vm.name))
                            {
                               vmDrbdDeviceIndexes.add(i);
                               logger.info("Added drbdBean to the list:" + drbdBean.getDevName());
                            }
                        }
                    }
                }

                //Now we know which devices to process

                for (Integer index : vmDrbdDeviceIndexes)
                {
                    if (finished)
                    {
                        return;
                    }

                    logger.info("Loop for index:" + index);
                    HaDrbdInfoBean drbdBean = null;
                    // Re-reads the list from the current infoBean, which may be one refreshed
                    // while polling the previous device.
                    drbdBeans = infoBean.getDrbdStatusBeans();

                    // If the list has shrunk below this index, drbdBean stays null, polling is
                    // skipped and the task is cancelled below.
                    if (null != drbdBeans && drbdBeans.size() > index)
                    {
                        drbdBean = drbdBeans.get(index);
                        //Report progress here
                        String logMessage = MessageDisplayUtil.constructMessageFromResourceBundle(
                                    "template.drbd_sync.log_message",
                                    "Synchronisation of DRBD resource: {0}",
                                    new Object[]{drbdBean.getDevName()});

                        if (SyncVMDrbdResourcesTask.this.progressListener != null)
                        {
                            SyncVMDrbdResourcesTask.this.progressListener.addLog(logMessage, false );
                        }

                    }


                    // Polls while the device is syncing or paused, so a PAUSED device holds the
                    // task until it resumes, is killed or disappears.
                    while (!finished &&
                          (null != drbdBean && (drbdBean.isSyncing() || HaDrbdInfoBean.DrbdStatusEnum.PAUSED == drbdBean.getDrbdStatus())))
                    {
                        String syncPerc = drbdBean.getSyncPerc();

                        if (StringUtils.isNotBlank(syncPerc))
                        {
                            // Only the integer part is reported, e.g. 42.7 gives 42; a value
                            // without a decimal point sets no percentage.
                            int percIndexOfDecimals = syncPerc.indexOf('.');

                            if (percIndexOfDecimals > -1)
                            {
                                syncPerc = syncPerc.substring(0, percIndexOfDecimals);

                                if (SyncVMDrbdResourcesTask.this.progressListener != null)
                                {
                                    SyncVMDrbdResourcesTask.this.progressListener.setPercentComplete(
                                            Integer.parseInt(syncPerc));
                                }
                            }
                        }



                        Thread.sleep(refreshInterval);

                        // A null infoBean keeps the previous drbdBean, so the loop polls again
                        // with the old status instead of ending.
                        infoBean = haDataProvider.getHaInfoBean();
                        if (null != infoBean)
                        {
                            drbdBeans = infoBean.getDrbdStatusBeans();
                            if (null != drbdBeans && drbdBeans.size() > index)
                            {
                                drbdBean = drbdBeans.get(index);
                            }
                            else
                            {
                                drbdBean = null; //This should also stop the loop
                            }
                        }
                    }

                    // Only a CONNECTED end state counts as success and moves to the next device;
                    // every other case falls through to the error path.
                    if (null != drbdBean)
                    {
                        if (drbdBean.getDrbdStatus() == HaDrbdInfoBean.DrbdStatusEnum.CONNECTED)
                        {
                           logger.info("Device sync finished");
                           continue;
                        }
                    }

                    String errMessage;

                    if (null == drbdBean)
                    {
                        errMessage = MessageDisplayUtil.constructMessageFromResourceBundle(
                                    "template.drbd_sync.err_progress",
                                    "Unable to retrieve the sync progress. Cancelling the task.");
                    }
                    else
                    {
                        errMessage = MessageDisplayUtil.constructMessageFromResourceBundle(
                                "template.drbd_sync.err_conn",
                                "DRBD device does not have proper connection status ({0}). Cancelling the task.",
                                new Object[]{drbdBean.getDrbdStatus().toString()});
                    }

                    logger.error(errMessage);
                    // Set before task.cancel so call stops waiting; the next device iteration also
                    // returns at once because of it.
                    finished = true;
                    task.cancel();

                }

                logger.info("Loop for all devices sync finished");
                // Also reached after a failed last device, since a failure only stops the loop
                // through the next iteration's finished check.
                finished = true;
            }
            catch (Exception e)
            {
                // Any exception, including an interrupted sleep or a null status bean, cancels the
                // task the same way a failed device does.
                String errMessage = MessageDisplayUtil.constructMessageFromResourceBundle(
                        "template.drbd_sync.err_exception",
                        "An exception occured while waiting for resources sync: {0}. Cancelling the task.",
                        new Object[]{StrUtil.getErrorMessage(e)});
                logger.error(errMessage);
                e.printStackTrace();
                finished = true;
                task.cancel();
            }
        }

        public void kill()
        {
          //Will break the loop...
          finished = true;
        }

        public boolean isFinished()
        {
          return finished;
        }
    }

    public void cancel()
    {
       logger.info("cancel called");
       // Set before the kill so that call, once it sees finished, throws TaskCancelledException;
       // reading the field into a local keeps a concurrent reset to null from causing a kill on
       // null.
       cancelled = true;
       KillableCommand c = commandToKillOnCancel;
       if (c != null) c.kill();
    }

    /**
     * Hands the precomputed estimate to the listener as soon as it is attached; with no listener,
     * progress and log messages are simply not sent.
     */
    @Override
    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
        if (progressListener != null) progressListener.setEstimateTimeRemainingSeconds(estimateTimeRemainingSeconds);
    }
}
