/*
 * Builds the same kind of cron chain as DeadManSwitchCdomCronJob for /etc/cron.d/deadman-cdom, but
 * takes the cdom name and two logical volume names from its constructor. Instead of stopping and
 * restarting udom with xm, it calls the vspha upgrade-platform script for the cdom between the
 * unmount and the final rm of the cron file.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.cdom;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;

public class DeadManSwitchCdomCronJobInHa implements CronJob {
    private static final Logger logger  = LoggerHelper.getLogger(DeadManSwitchCdomCronJobInHa.class);
    private static final String CRON_FILE_LOCATION = "/etc/cron.d/deadman-cdom";
     private boolean oldDom0 = true;

    private String newLogicalVolume;
    private String oldLogicalVolume;

    private String cdomName;
    
    public DeadManSwitchCdomCronJobInHa(String cdomName, String oldLogicalVolume, String newLogicalVolume) {
        this.cdomName = cdomName;
        this.oldLogicalVolume = oldLogicalVolume;
        this.newLogicalVolume = newLogicalVolume;
        if(logger.isInfoEnabled())
            logger.info("Instantiated DeadManSwitchCdomCronJobInHa");
    }

    public String getCronCommand() {
        String haScript = "/opt/jaltatia/ha/scripts/vspha upgrade-platform -t cdom -s -o #oldLogicalVolume# -n #newLogicalVolume#";
        // The placeholders are crossed: -o receives newLogicalVolume and -n receives
        // oldLogicalVolume, so old lvA and new lvB give "-o lvB -n lvA". replaceAll reads a dollar
        // sign or backslash in a volume name as replacement syntax, not as literal text.
        haScript = haScript.replaceAll("#oldLogicalVolume#", newLogicalVolume);
        haScript = haScript.replaceAll("#newLogicalVolume#", oldLogicalVolume);
        
        return PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " " +  cdomName + ";"
                + "mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata" + ";"
                + PlatformUpgradeConstants.REMOVE_CDOM_WORKFLOW_STATE_FILE_FROM_DOM0 + ";"
                + PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD + ";"
                + "/bin/umount /mnt/vspdata" + ";"
                + haScript + ";" +
                "rm -f "  + CRON_FILE_LOCATION +";";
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
