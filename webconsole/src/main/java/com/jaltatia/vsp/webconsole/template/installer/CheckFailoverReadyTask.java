/*
 * Checks whether the local and remote high-availability nodes are ready for failover, using one
 * status snapshot from the HA data provider. The snapshot is tested against seven conditions: both
 * CRM services running, the remote public and crossover links up, and no disconnected, syncing or
 * paused DRBD device. The task returns true only when every condition holds. In every other case
 * it logs a localized message and throws TaskException, so a workflow running it as a Callable
 * stops at this step. The class keeps no instance state, so each call works from a fresh snapshot.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.Callable;

public class CheckFailoverReadyTask implements Serializable, Callable<Boolean> {

    private static transient Logger logger = LoggerHelper.getLogger(CheckFailoverReadyTask.class);
    private static final long serialVersionUID = 1L;

    @Override
    public Boolean call() throws TaskException {
        logger.info("CheckFailoverReadyTask");

        logger.info("Executing the CheckHaReadyTask command . . ." );
        String msg = null;
        HaInfoBean haInfo = null;
        // The provider comes from the factory on every call. Any exception from reading the HA
        // snapshot, checked or unchecked, is turned into a TaskException below.
        HaDataProvider haProvider = HaDataProviderFactory.getDataProvider();
        try {
            haInfo = haProvider.getHaInfoBean();
        } catch (Exception e) {
            // The message is the localized text for the key, or the given English default if none
            // is found, with the cause's message appended. It is logged before being thrown so the
            // log keeps the reason even if the caller drops the exception.
            msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_error", "Error occured during CheckHaReadyTask command execution:", Locale.getDefault());
            msg += e.getMessage();
            logger.error(msg);
            throw new TaskException(msg);
        }

        if (null != haInfo) {
            // All seven checks must pass together. Device state counts as ready only when no
            // device is disconnected, syncing or paused.
            if (haInfo.isRemoteCrmRunning() && haInfo.isLocalCrmRunning() && haInfo.isRemotePublicLinkUp() 
                    && haInfo.isRemoteCrossLinkUp() && !haInfo.isAnyDeviceDisconnected() && !haInfo.isAnyDeviceSyncing() && !haInfo.isAnyDevicePaused()) {
                logger.info("CheckHaReadyTask was successful" );
            } else {
                // The failure text starts with a localized header, then adds one newline-prefixed
                // line for each failed check. For example, if the remote CRM is down and one
                // device is syncing, it holds the header plus two lines, in the same order as the
                // checks in the condition above.
                msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_failed", "CheckHaReadyTask failed because:", Locale.getDefault());
                StringBuilder strBuilder = new StringBuilder(128);
                strBuilder.append(msg);
                if (!haInfo.isRemoteCrmRunning()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_rem_crm", " - remote CRM is not running", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (!haInfo.isLocalCrmRunning()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_loc_crm", " - local CRM is not running", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (!haInfo.isRemotePublicLinkUp()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_rem_pub_nic", " - remote public NIC is not ready", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (!haInfo.isRemoteCrossLinkUp()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_rem_xo_nic", " - remote crossover NIC is not ready", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (haInfo.isAnyDeviceDisconnected()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_drbd_disconnected", " - there is a disconnected DRBD device", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (haInfo.isAnyDeviceSyncing()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_drbd_syncing", " - there is a syncing DRBD device", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                if (haInfo.isAnyDevicePaused()) {
                    msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_drbd_paused", " - there is a paused DRBD device", Locale.getDefault());
                    strBuilder.append('\n').append(msg);
                }
                // The combined message is logged and thrown as one TaskException, so the caller
                // sees every failed check at once instead of only the first.
                msg = strBuilder.toString();
                logger.error(msg);
                throw new TaskException(msg);
            }
        } else {
            // A null snapshot without an exception is treated as a failure, with "Unknown error"
            // appended to the standard error text.
            msg = ResourceBundleHelper.getInstance().getResourceValue("ha_check_ha_task_error", "Error occured during CheckHaReadyTask command execution:", Locale.getDefault());
            msg += "Unknown error";
            logger.error(msg);
            throw new TaskException(msg);
        }

        // Reached only when every readiness condition held.
        return true;
    }
}
