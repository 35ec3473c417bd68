/*
 * Describes a cron job whose command reinstalls GRUB to hd0 with /upg as root directory, mounts
 * udomdata, removes the dom0 workflow state file, runs the rollback command, unmounts and reboots.
 * The cron file is placed under /upg/etc/cron.d, while getRollbackCommand removes the file of the
 * same name under /etc/cron.d.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0;

import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;
import com.jaltatia.vsp.webconsole.util.CommandConstants;

public class DeadManSwitchDom0CronJob implements CronJob {
    private static final String CRON_FILE_LOCATION = "/upg/etc/cron.d/deadman-dom0";
    private static final String CRON_FILE_LOCATION_FOR_ROLLBACK = "/etc/cron.d/deadman-dom0";
    private boolean oldDom0 = true;

    public String getCronCommand() {
        // -- Cron command to execute in DEAD MAN SWITCH mode

    	return "/sbin/grub-install --root-directory=/upg hd0 --no-floppy;" +
    	"mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata;" +
                CommandConstants.REMOVE_DOM0_WORKFLOW_STATE_FILE_FROM_DOM0 +
                ";" + PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD +
                ";" +
                "/bin/umount /mnt/vspdata"+ ";" +
                "/sbin/shutdown -r now DeadMan Reboot to previous partition"+ ";";
    }
    
    public String getFileLocation() {
        return CRON_FILE_LOCATION;
    }

    public String getRollbackCommand() {
        return "rm -f " + CRON_FILE_LOCATION_FOR_ROLLBACK + ";";
    }

    public boolean getOldDom0() {
        return oldDom0;
    }

    public void setOldDom0(boolean oldDom0) {
    }

}
