/*
 * Workflow step that polls a shared VMShutdownRequest once a second until the user requests
 * shutdown or the wait flag is cleared, then resets both flags and succeeds.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task which waits for the user to confirm a VM shutdown during a template install.
 */
public class WaitUserConfirmationForVMShutdownTask implements Serializable, Callable<Boolean>, Cancelable
{
    private static transient Logger logger = LoggerHelper.getLogger(WaitUserConfirmationForVMShutdownTask.class);

    private static final long serialVersionUID = 1L;

    private VMShutdownRequest vmShutdownRequest;

    WaitUserConfirmationForVMShutdownTask(VMShutdownRequest vmShutdownRequest)
    {
        super();
        this.vmShutdownRequest = vmShutdownRequest;
    }

    public VMShutdownRequest getVmShutdownRequest()
    {
        return vmShutdownRequest;
    }

    public void setVmShutdownRequest(VMShutdownRequest vmShutdownRequest)
    {
        this.vmShutdownRequest = vmShutdownRequest;
    }

    public Boolean call() throws Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info("UserConfirmationForVMShutdownTask");
        }

        // The request is fetched through the getter on each check, so a replacement set with
        // setVmShutdownRequest takes effect mid-wait. If the wait flag is already false, the loop
        // is skipped.
        while (getVmShutdownRequest().isWaitForDecisionRequested() && !getVmShutdownRequest().isShutdownRequested())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }

        reset();
        return true;
    }

    /**
     * Clearing the wait flag ends the loop, so a cancelled task still returns true rather than
     * throwing.
     */
    public void cancel()
    {
        getVmShutdownRequest().setWaitForDecisionRequested(false);
    }

    /**
     * Leaves the shared request clean for the next confirmation round.
     */
    public void reset()
    {
        getVmShutdownRequest().setShutdownRequested(false);
        getVmShutdownRequest().setWaitForDecisionRequested(false);
    }
}
