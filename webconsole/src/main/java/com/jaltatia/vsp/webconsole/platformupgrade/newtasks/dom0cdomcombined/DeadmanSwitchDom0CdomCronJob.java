/*
 * Builds the shell command for a deadman cron job in the combined Dom0/CDOM upgrade, and gives the
 * cron file's location and the command that removes it on rollback. The caller should set oldDom0
 * before asking for the command, because that flag picks the arguments of the Xen config swap
 * script. The command chains these steps with semicolons: swap the Xen config, reinstall GRUB
 * under /upg, mount the data volume, clear workflow state, run the rollback deadman command,
 * unmount and reboot. When the data container reports a services VM install, it also removes the
 * alc and temporary plugins directories and that VM's logical volumes.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined;

import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;
import com.jaltatia.vsp.webconsole.util.CommandConstants;

import java.util.List;

/**
 * Class is responsible for the creation of a deadman cronjob
 * during the Dom0CDOM combined workflow.
 */
public class DeadmanSwitchDom0CdomCronJob implements CronJob {

    /**
     * The cron file is written under the /upg tree, while rollback deletes the same file name
     * under /etc.
     */
    private static final String CRON_FILE_LOCATION = "/upg/etc/cron.d/deadman-dom0-cdom";
    private static final String CRON_FILE_LOCATION_FOR_ROLLBACK = "/etc/cron.d/deadman-dom0-cdom";
    /**
     * Defaults to true. While true, the swap script gets only the CDOM name; when false, it also
     * gets the Dom0 upgrade directory.
     */
    private boolean oldDom0 = true;
    private String cdomName;
    private PlatformUpgradeWorkflowDataContainer dataContainer;

    public DeadmanSwitchDom0CdomCronJob(final String cdomName,
            PlatformUpgradeWorkflowDataContainer dataContainer) {
        this.cdomName = cdomName;
        this.dataContainer = dataContainer;
    }

    /** {@inheritDoc} */
    @Override
    public String getCronCommand() {

        String swapXenCfgScript = null;

        String activateCronRollback = null;

        if (this.oldDom0) {
            swapXenCfgScript = PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " "
                    + this.cdomName;

        } else {
            swapXenCfgScript = PlatformUpgradeConstants.SWAP_XEN_CONFIG_SCRIPT + " "
                    + this.cdomName + " " + PlatformUpgradeConstants.DOM0_UPGRADE_DIR;
        }

        // A null data container takes the shorter else branch, as does a container that does not
        // need a services VM.
        if (null != dataContainer && dataContainer.isNeedToInstallSvcsVM()) {
            /* Commands to delete the services VM logical volumes on Dom0 */
            List<String> lvIds = this.dataContainer.getLogicalVolumeIdsForSVM();
            String removeSVMLogicalVolumesCommand = "";
            if (lvIds != null) {
                for (String lvId : lvIds) {
                    // Null or blank IDs are skipped. Each kept ID is trimmed and produces one
                    // lvremove ending in ';', with output discarded. The replaced pattern includes
                    // its trailing space, so IDs [" a ", ""] give "lvremove -f /dev/VolGroup00/a>
                    // /dev/null 2>&1;".
                    if (lvId != null && lvId.trim().length() != 0) {
                        removeSVMLogicalVolumesCommand = removeSVMLogicalVolumesCommand
                                + "lvremove -f /dev/VolGroup00/#lvid# > /dev/null 2>&1".replace(
                                        "#lvid# ",
                                        lvId.trim()) + ";";
                    }
                }
            }
            // Steps are joined with ';', so in the shell a failing step does not stop the later
            // ones, and the reboot still runs last.
            activateCronRollback = swapXenCfgScript
                    + ";"
                    + "/sbin/grub-install --root-directory=/upg hd0 --no-floppy"
                    + ";"
                    + "mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata"
                    + ";"
                    + CommandConstants.REMOVE_DOM0CDOM_COMBINED_WORKFLOW_STATE_FILE_FROM_DOM0
                    + ";" + "rm -rf /mnt//vspdata/alc/;"
                    + PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD + ";"
                    + "/bin/umount /mnt/vspdata" + ";"
                    + CommandConstants.REMOVE_TMP_PLUGINS_DIR_COMMAND + ";"
                    + removeSVMLogicalVolumesCommand

                    + "/sbin/shutdown -r now DeadMan Reboot to previous partition" + ";";
        } else {
            activateCronRollback = swapXenCfgScript
                    + ";"
                    + "/sbin/grub-install --root-directory=/upg hd0 --no-floppy"
                    + ";"
                    + "mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata"
                    + ";"
                    + CommandConstants.REMOVE_DOM0CDOM_COMBINED_WORKFLOW_STATE_FILE_FROM_DOM0
                    + ";" + PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD + ";"
                    + "/bin/umount /mnt/vspdata" + ";"

                    + "/sbin/shutdown -r now DeadMan Reboot to previous partition" + ";";
        }
        return activateCronRollback;
    }

    /** {@inheritDoc} */
    @Override
    public String getFileLocation() {
        return DeadmanSwitchDom0CdomCronJob.CRON_FILE_LOCATION;
    }

    /** {@inheritDoc} */
    @Override
    public String getRollbackCommand() {
        // rm -f keeps this command harmless when the cron file is already absent.
        return "rm -f "
                + DeadmanSwitchDom0CdomCronJob.CRON_FILE_LOCATION_FOR_ROLLBACK + ";";
    }

    /** {@inheritDoc} */
    @Override
    public boolean getOldDom0() {
        return oldDom0;
    }

    /** {@inheritDoc} */
    @Override
    public void setOldDom0(boolean oldDom0) {
        this.oldDom0 = oldDom0;
    }
}
