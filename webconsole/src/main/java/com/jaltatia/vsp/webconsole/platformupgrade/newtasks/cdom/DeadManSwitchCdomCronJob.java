/*
 * Builds the shell chain for the cron file /etc/cron.d/deadman-cdom. The chain swaps the Xen
 * config for the domain name AppRuntime reports, stops udom, mounts the udomdata volume, clears
 * the cdom workflow state file, runs the rollback command, unmounts and starts udom again;
 * getRollbackCommand deletes the same cron file.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.cdom;

import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

public class DeadManSwitchCdomCronJob implements CronJob {
    private static final String CRON_FILE_LOCATION = "/etc/cron.d/deadman-cdom";
    private boolean oldDom0 = true;

    public String getCronCommand() {
        // Steps are joined with ';', so the shell runs each one even when an earlier step fails;
        // the final rm deletes the cron file named by getFileLocation, so the job removes itself.
        return PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " " + AppRuntime.getInstance().getDomUName() + ";"
                        + "/usr/sbin/xm shutdown udom;/usr/sbin/xm destroy udom" +";"
                        + "mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata" + ";"
                        + PlatformUpgradeConstants.REMOVE_CDOM_WORKFLOW_STATE_FILE_FROM_DOM0 + ";"
                        + PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD + ";"
                        + "/bin/umount /mnt/vspdata" + ";"
                        + "/usr/sbin/xm start udom" + ";" +
                          "rm -f " + CRON_FILE_LOCATION +";";
    }

    public String getFileLocation() {
        return CRON_FILE_LOCATION;
    }

    public String getRollbackCommand() {
        return "rm -f " + CRON_FILE_LOCATION;
    }

    public boolean getOldDom0() {
        return oldDom0;
    }

    public void setOldDom0(boolean oldDom0) {
    }

}
