/*
 * Holds the shared values for the platform upgrade flow: web action paths, file and directory
 * locations, shell command lines and the keys that name each workflow task. The final fields built
 * only from literals are compile-time constants, so callers compile their values in and must be
 * recompiled after a change. The non-final fields can be reassigned at run time. Each field built
 * from another is computed once at class initialization, in declaration order, and keeps the value
 * it saw then. Several command strings use ;, < or > and so need a shell to run them.
 */
package com.jaltatia.vsp.webconsole.platformupgrade;

import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;

/**
 * 
 * Contains all static data.
 * 
 */
public class PlatformUpgradeConstants {

  // Constants for action pages:
  public static final String PLATFORM_UPGRADE_DESCRIPTOR_SEARCH_PAGE = "/sysmaint/platformupgrade/vsp-upgrade-descriptor-search.action";

  public static final String PLATFORM_UPGRADE_DESCRIPTOR_SELECT_PAGE = "/sysmaint/platformupgrade/vsp-upgrade-descriptor-select.action";

  public static final String PLATFORM_UPGRADE_DESCRIPTOR_DISPLAY_PAGE = "/sysmaint/platformupgrade/vsp-upgrade-descriptor-display.action";

  // Path for refreshing the workflow status display:
  public static final String WORKFLOW_STATUS_PAGE = "/common/workflow-display-status.action";

  public static final String PLATFORM_UPGRADE_WORKFLOW_NAME = "Platform Upgrade";

  // Name of the WorkflowBean instance:
  public static final String PLATFORM_UPGRADE_WORKFLOW_STATE = "WorkflowState";

  /**
   * Mutable and shared across the whole JVM: a value assigned here is seen by every later reader
   * in the process.
   */
  public static String PLATFORM_UPGRADE_LOCATION_URL = "";

  public static String VSP_MANIFEST_DIR = "/opt/jaltatia/vsp/manifest/";

  public static String VSP_MANIFEST_FILENAME = "vsp-manifest.mf";

  /**
   * Built once at class initialization from the two fields above. They are not final, so
   * reassigning VSP_MANIFEST_DIR later leaves this at "/opt/jaltatia/vsp/manifest/vsp-manifest.mf".
   */
  public static String VSP_MANIFEST_FILENAME_WITH_FULL_PATH = VSP_MANIFEST_DIR + VSP_MANIFEST_FILENAME;

  public static String VSP_CDOM_IMAGE_FILENAME = "udom.img";

  /**
   * The stem of VSP_CDOM_IMAGE_FILENAME without its ".img" extension, for matching names that vary
   * after the stem.
   */
  public static String VSP_CDOM_IMAGE_FILENAME_PART = "udom";

  /**
   * This and the next two fields are identifiers compared against entries in a parsed descriptor,
   * not file paths.
   */
  public static String commonImageFileId = "CommonSpDomain";

  public static String cdomImageFileId = "udomDisk0RefId";

  public static String dom0ImageFileId = "Domain-0Disk0RefId";

  // Approximate, overestimated minimum file sizes for downloads of manifest and
  // OVF files.
  public static final long platformUpgradeManifestAndOvfApproxFileSize = 10000;

  public static String VSP_CDOM_LOGICAL_VOLUME_ONE = "udom";

  public static String VSP_CDOM_LOGICAL_VOLUME_TWO = "udom1";

  public static String VSP_COM_XEN_CONFIG_DIR = "/etc/xen/";

  public static String VSP_COM_XEN_CONFIG_BACKUP_DIR = "/opt/jaltatia/vsp/xen/";

  public static String SWAP_XEN_CONFIG_SCRIPT = "/opt/jaltatia/vsp/template/scripts/xencfg_swap";

  /**
   * Ends with "/", so a file name can be appended directly to form a full path.
   */
  public static String TEMPORARY_DOWNLOAD_DESTINATION = "/tmp/vsp/upgrade-descriptor/";

  /**
   * All four state-file paths are fixed at class initialization from
   * WorkflowPersistenceManager.WORKFLOW_PERSISTENCE_DIR, so a later change to that directory is
   * not seen here. There is one file each for the CDOM, Dom0 and combined upgrades, plus the
   * rollback file.
   */
  public static String PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH = WorkflowPersistenceManager.WORKFLOW_PERSISTENCE_DIR
      + "/PlatformUpgradeCdomWorkflow.wfs";

  public static String PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH = WorkflowPersistenceManager.WORKFLOW_PERSISTENCE_DIR
      + "/PlatformUpgradeDom0Workflow.wfs";

  public static String PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH = WorkflowPersistenceManager.WORKFLOW_PERSISTENCE_DIR
      + "/PlatformUpgradeDom0AndCdomWorkflow.wfs";

  public static String PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH = WorkflowPersistenceManager.WORKFLOW_PERSISTENCE_DIR
      + "/RollbackPlatformUpgrade.wfs";

  /**
   * Writes rollback_reason=DEADMAN into the rollback file as seen under /mnt/, the same prefix
   * REMOVE_CDOM_WORKFLOW_STATE_FILE_FROM_DOM0 uses. It therefore reaches that file only while the
   * holding filesystem is mounted there. The Java escapes leave backslash-quote pairs in the
   * command text, and the > redirect needs a shell.
   */
  public static final String PLATFORM_UPGRADE_ROLLBACK_DEADMAN_CMD = "/bin/echo \\\"rollback_reason=DEADMAN\\\" > /mnt/"
      + PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH;

  /**
   * Built from TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN when this class is initialized, so
   * TemplateConfig's value must already be set by then.
   */
  public static String BACKUP_ARCHIVE_DIR = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN
      + "/backup/archive";

  public static String BACKUP_ARCHIVE_NAME = "backup_cdom_for_upgrade.tgz";

  public static String CDOM_MOUNTPOINT = "/cdom-upgrade";

  public static String DEVICE = "xvdh";

  /**
   * Yields "/dev/xvdh" at class initialization; reassigning DEVICE later does not update this
   * path.
   */
  public static String DEVICEPATH = "/dev/" + DEVICE;

  public static String DOM0_MOUNTPOINT = "/upg";

  /**
   * Holds the same "/upg" as DOM0_MOUNTPOINT but is a separate field. The TO_* network info paths
   * hang off this one, so they land on the mounted partition only while both fields stay equal.
   */
  public static String DOM0_UPGRADE_DIR = "/upg";

  public static String DOM0_ROLLBACK_FIRSTBOOT_LINK = "/etc/rc.d/rc3.d/S61dom0_rollback_firstboot";

  public static String CDOM_FIRSTBOOT_LINK = "/etc/rc.d/rc3.d/S50vsp_firstboot";

  /**
   * Source side of a copy pair: the file in /tmp is paired with
   * TO_DOM0_NETWORK_INFO_FILE_WITH_FULL_PATH as its destination under the upgrade directory.
   */
  public static String FROM_DOM0_NETWORK_INFO_FILE_WITH_FULL_PATH = "/tmp/dom0_network_info_for_upgrade.txt";

  /**
   * Lies under DOM0_UPGRADE_DIR, e.g.
   * "/upg/opt/jaltatia/vsp/platformupgrade/dom0_network_info_for_upgrade.txt". The lower-case
   * "platformupgrade" here names a different directory than "platformUpgrade" in
   * UPGRADE_PLATFORM_DIR on a case-sensitive filesystem.
   */
  public static String TO_DOM0_NETWORK_INFO_FILE_WITH_FULL_PATH = DOM0_UPGRADE_DIR
      + "/opt/jaltatia/vsp/platformupgrade/dom0_network_info_for_upgrade.txt";

  /**
   * Same pattern as the Dom0 pair: a /tmp source matched with
   * TO_UDOM_NETWORK_INFO_FILE_WITH_FULL_PATH.
   */
  public static String FROM_UDOM_NETWORK_INFO_FILE_WITH_FULL_PATH = "/tmp/udom_network_info_for_upgrade.txt";

  public static String TO_UDOM_NETWORK_INFO_FILE_WITH_FULL_PATH = DOM0_UPGRADE_DIR
      + "/opt/jaltatia/vsp/platformupgrade/udom_network_info_for_upgrade.txt";

  // Archive directory for platform upgrade workflow state files.
  public static String PLATFORM_UPGRADE_WORKFLOW_STATEFILE_ARCHIVE_DIR = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN
      + "/workflow/archive";

  public static final String UPGRADE_PLATFORM_DIR = "/opt/jaltatia/vsp/platformUpgrade";

  /**
   * With -p, mkdir succeeds when the directory already exists and creates missing parents, so this
   * can be run again safely before each backup.
   */
  public static final String MKDIR_UPGRADECDOM = "mkdir -p " + UPGRADE_PLATFORM_DIR;

  /**
   * This ends at the directory, so a file name must be appended. For example, with
   * CDOM_CRON_BACKUP it becomes "/usr/bin/crontab -l >
   * /opt/jaltatia/vsp/platformUpgrade/crontab-cdom-bkup". Without a name the redirect targets a
   * directory and fails. The directory must exist first, see MKDIR_UPGRADECDOM.
   */
  public static final String BKUP_EXISTING_CRONTAB = "/usr/bin/crontab -l > "
      + UPGRADE_PLATFORM_DIR;

  /**
   * Starts with "/" so it can be appended directly to BKUP_EXISTING_CRONTAB; DOM0_CRON_BACKUP
   * follows the same form.
   */
  public static final String CDOM_CRON_BACKUP = "/crontab-cdom-bkup";

  public static final String DOM0_CRON_BACKUP = "/crontab-dom0-bkup";

  /**
   * The trailing space lets the text to print be appended with no separator.
   */
  public static final String ECHO = "echo ";

  /**
   * Spells out the same directory as UPGRADE_PLATFORM_DIR as a literal, so changing that constant
   * does not move this file.
   */
  public static final String CRONTAB_BKUP_LOC = "/opt/jaltatia/vsp/platformUpgrade/crontab-bkup";

  /**
   * Loads the saved table from CRONTAB_BKUP_LOC through < redirection, which needs a shell.
   */
  public static final String RESTORE_CRONTAB_CMD = "crontab<" + CRONTAB_BKUP_LOC;

  /**
   * The ; runs destroy whether or not the graceful shutdown succeeds, so the domain ends up
   * stopped either way.
   */
  public static final String UDOM_SHUTDOWN_CMD = "/usr/sbin/xm shutdown udom;/usr/sbin/xm destroy udom";

  /**
   * The mkdir comes first because mount fails on a missing mount point. UNMOUNT_VSPDATA_CMD undoes
   * this.
   */
  public static final String MOUNT_VSPDATA_CMD = "mkdir -p /mnt/vspdata;/bin/mount /dev/VolGroup00/udomdata /mnt/vspdata";

  /**
   * With -f, rm reports no error when the state file is already gone, so repeating the step does
   * not fail.
   */
  public static final String REMOVE_CDOM_WORKFLOW_STATE_FILE_FROM_DOM0 = "rm -f /mnt/"
      + PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;

  public static final String UNMOUNT_VSPDATA_CMD = "/bin/umount /mnt/vspdata";

  public static final String UDOM_STARTUP_CMD = "/usr/sbin/xm start udom";

  public static final String NEW_CRONTAB_FILE = UPGRADE_PLATFORM_DIR + "/crontab-new";

  // Time between when the old crontab is stored in the /opt/jaltatia/vsp/platformUpgrade/
  // folder and when the deadman switch fires by the new crontab file.
  public static final int DEADMAN_SWITCH_ACTIVATE_TIME_IN_HOURS = 4;

  /**
   * The #oldLogicalVolume# and #newLogicalVolume# tokens must be replaced before the command runs.
   * For example, replacing them with "udom" and "udom1" gives "... -t cdom -s -o udom -n udom1".
   */
  public static final String HA_SCRIPT_FOR_CDOM_UPGRADE = "/opt/jaltatia/ha/scripts/vspha upgrade-platform -t cdom -s -o #oldLogicalVolume# -n #newLogicalVolume#";

  /**
   * Replaces the whole current crontab with NEW_CRONTAB_FILE, which must already be written. This
   * is the step that arms the timed deadman entry.
   */
  public static final String CMD_TO_PIPE_CRONTAB_NEW_TO_CRONTAB = "crontab < "
      + NEW_CRONTAB_FILE;

  /**
   * Given in milliseconds: 7000 is 7 seconds.
   */
  public static final long WAIT_BEFORE_REBOOT_MILLIS = 7000;

  // Command for making the network config file dir path on the new CDOM filesystem;
  // #dir# is to be replaced with the path by String.replace().
  public static String MKDIR_NETWORK_INFO_FILE_DIR_CMD = "mkdir -p #dir#";

  // /////////////////////////////////
  // BEGIN: Constants used by the Tasks
  // /////////////////////////////////
  public static final String VERIFY_VERSION_AND_CHECKSUM_ID = "PlatformUpgradeWorkflow"
      + "." + "VERIFY_VERSION_AND_CHECKSUM_ID";

  /**
   * Each task ID and description key is "PlatformUpgradeWorkflow." joined to the field's own name,
   * for example "PlatformUpgradeWorkflow.FIND_LV_TO_USE_ID". The joined literals fold at compile
   * time, so these are constants. Renaming a field does not change its key text.
   */
  public static final String VERIFY_VERSION_AND_CHECKSUM_DESC = "PlatformUpgradeWorkflow"
      + "." + "VERIFY_VERSION_AND_CHECKSUM_DESC";

  public static final String FIND_LV_TO_USE_ID = "PlatformUpgradeWorkflow" + "."
      + "FIND_LV_TO_USE_ID";

  public static final String FIND_LV_TO_USE_DESC = "PlatformUpgradeWorkflow" + "."
      + "FIND_LV_TO_USE_DESC";

  public static final String CREATE_LV_ID = "PlatformUpgradeWorkflow" + "."
      + "CREATE_LV_ID";

  public static final String CREATE_LV_DESC = "PlatformUpgradeWorkflow" + "."
      + "CREATE_LV_DESC";

  public static final String CREATE_LV_ROLLBACK_ID = "PlatformUpgradeWorkflow" + "."
      + "CREATE_LV_ROLLBACK_ID";

  public static final String CREATE_LV_ROLLBACK_DESC = "PlatformUpgradeWorkflow" + "."
      + "CREATE_LV_ROLLBACK_DESC";

  public static final String BACKUP_CDOM_ID = "PlatformUpgradeWorkflow" + "."
      + "BACKUP_CDOM_ID";

  /**
   * Unlike the keys around it, this holds plain display text rather than a
   * "PlatformUpgradeWorkflow."-prefixed key.
   */
  public static final String BACKUP_CDOM_DESC = "Backup existing domain";

  public static final String BACKUP_CDOM_ROLLBACK_ID = "PlatformUpgradeWorkflow" + "."
      + "BACKUP_CDOM_ROLLBACK_ID";

  public static final String BACKUP_CDOM_ROLLBACK_DESC = "PlatformUpgradeWorkflow" + "."
      + "BACKUP_CDOM_ROLLBACK_DESC";

  public static final String ATTACH_DISK_DEVICE_ID = "PlatformUpgradeWorkflow" + "."
      + "ATTACH_DISK_DEVICE_ID";

  public static final String ATTACH_DISK_DEVICE_DESC = "PlatformUpgradeWorkflow" + "."
      + "ATTACH_DISK_DEVICE_DESC";

  public static final String MOUNT_DEVICE_ID = "PlatformUpgradeWorkflow" + "."
      + "MOUNT_DEVICE_ID";

  public static final String MOUNT_DEVICE_DESC = "PlatformUpgradeWorkflow" + "."
      + "MOUNT_DEVICE_DESC";

  public static final String COPY_CDOM_IMAGE_ID = "PlatformUpgradeWorkflow" + "."
      + "COPY_CDOM_IMAGE_ID";

  public static final String COPY_CDOM_IMAGE_DESC = "PlatformUpgradeWorkflow" + "."
      + "COPY_CDOM_IMAGE_DESC";

  public static final String COPY_NETWORK_CONFIG_ID = "PlatformUpgradeWorkflow" + "."
      + "COPY_NETWORK_CONFIG_ID";

  public static final String COPY_NETWORK_CONFIG_DESC = "PlatformUpgradeWorkflow" + "."
      + "COPY_NETWORK_CONFIG_DESC";

  public static final String DETACH_DISK_DEVICE_ID = "PlatformUpgradeWorkflow" + "."
      + "DETACH_DISK_DEVICE_ID";

  public static final String DETACH_DISK_DEVICE_DESC = "PlatformUpgradeWorkflow" + "."
      + "DETACH_DISK_DEVICE_DESC";

  public static final String UNMOUNT_DEVICE_ID = "PlatformUpgradeWorkflow" + "."
      + "UNMOUNT_DEVICE_ID";

  public static final String UNMOUNT_DEVICE_DESC = "PlatformUpgradeWorkflow" + "."
      + "UNMOUNT_DEVICE_DESC";

  public static final String CONFIGURE_NEW_CDOM_ID = "PlatformUpgradeWorkflow" + "."
      + "CONFIGURE_NEW_CDOM_ID";

  public static final String CONFIGURE_NEW_CDOM_DESC = "PlatformUpgradeWorkflow" + "."
      + "CONFIGURE_NEW_CDOM_DESC";

  public static final String CONFIGURE_NEW_CDOM_ROLLBACK_ID = "PlatformUpgradeWorkflow"
      + "." + "CONFIGURE_NEW_CDOM_ROLLBACK_ID";

  public static final String CONFIGURE_NEW_CDOM_ROLLBACK_DESC = "PlatformUpgradeWorkflow"
      + "." + "CONFIGURE_NEW_CDOM_ROLLBACK_DESC";

  public static final String DMS_ID = "PlatformUpgradeWorkflow" + "." + "DMS_ID";

  public static final String DMS_DESC = "PlatformUpgradeWorkflow" + "." + "DMS_DESC";

  public static final String DMS_ROLLBACK_ID = "PlatformUpgradeWorkflow" + "."
      + "DMS_ROLLBACK_ID";

  public static final String DMS_ROLLBACK_DESC = "PlatformUpgradeWorkflow" + "."
      + "DMS_ROLLBACK_DESC";

  public static final String REMOVE_FILE_ID = "PlatformUpgradeWorkflow" + "."
      + "REMOVE_FILE_ID";

  public static final String REMOVE_FILE_DESC = "PlatformUpgradeWorkflow" + "."
      + "REMOVE_FILE_DESC";

  public static final String REBOOT_DOM0_ID = "PlatformUpgradeWorkflow" + "."
      + "REBOOT_DOM0_ID";

  public static final String REBOOT_DOM0_DESC = "PlatformUpgradeWorkflow" + "."
      + "REBOOT_DOM0_DESC";

  public static final String REBOOT_CDOM_ID = "PlatformUpgradeWorkflow" + "."
      + "REBOOT_CDOM_ID";

  public static final String REBOOT_CDOM_DESC = "PlatformUpgradeWorkflow" + "."
      + "REBOOT_CDOM_DESC";

  public static final String HA_ADD_VM_ID = "PlatformUpgradeWorkflow" + "."
      + "HA_ADD_VM_ID";

  public static final String HA_ADD_VM_DESC = "PlatformUpgradeWorkflow" + "."
      + "HA_ADD_VM_DESC";

  public static final String HA_REMOVE_VM_ID = "PlatformUpgradeWorkflow" + "."
      + "HA_REMOVE_VM_ID";

  public static final String HA_REMOVE_VM_DESC = "PlatformUpgradeWorkflow" + "."
      + "HA_REMOVE_VM_DESC";

  // /////////////////////////////////
  // / END: used by the tasks
  // /////////////////////////////////

  public enum DOM0_UPGRADE_PARTITIONS {
    /**
     * SLASH_UPG's "/upg" matches DOM0_MOUNTPOINT and DOM0_UPGRADE_DIR but is its own literal, so
     * the three must be kept equal by hand.
     */
    SLASH("/"), SLASH_UPG("/upg");

    private String displayName;

    private String value;

    private DOM0_UPGRADE_PARTITIONS(String displayName) {
      this.displayName = displayName;
    }

    /**
     * Returns the path text, so printing or concatenating SLASH gives "/" rather than "SLASH";
     * name() still gives the constant's name.
     */
    @Override
    public String toString() {
      return displayName;
    }
  }

  public static final String PLATFORM_UPGRADE_DOM0_REBOOT = "PlatformUpgradeDom0Reboot";

  // Delay before the Dom0 reboot is done.
  public static final long WAIT_BEFORE_DOM0_REBOOT = 12000;

  /**
   * Both memory values are held as strings rather than numbers, so they can go straight into
   * command or configuration text.
   */
  public static final String CDOM_MEMORY_SIZE_WHEN_SERVICES_VM_IS_ON = "512";
  public static final String CDOM_MAX_MEMORY_SIZE_WHEN_SERVICES_VM_IS_ON = "512";
  public static final String SVCS_VM_RELATED_UPGRADE_PREFIX = "SVCS";
}
