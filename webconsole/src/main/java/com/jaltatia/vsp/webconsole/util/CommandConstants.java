/*
 * Holds the shell command strings and absolute paths the console runs on its own host, on the dom0
 * host, or on the cdom host. Tokens wrapped in '#' (such as #filename#, #text#, #src#, #lvid#) are
 * placeholders that must be replaced before a string is run. Several values are built at class
 * initialisation by appending file paths from other constants classes. Fields without final can be
 * reassigned at run time.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;

public class CommandConstants {

  public static String         CMD_SUDO                                                         = "/usr/bin/sudo";
  public static String         CMD_CAT                                                          = "/bin/cat";
  /**
   * The trailing space lets the command text be appended directly after "-c".
   */
  public static String         CMD_SH                                                           = "/bin/sh -c ";
  public static String         USER_IDENTITY_CMD                                                = "/usr/bin/id";
  // Command option for getting a list of groups associated with the desired
  // userid
  public static String         USER_IDENTITY_CMD_OPTION                                         = "-Gn";

  public static String         CHANGE_USER_PASSWORD_SUCCESS                                     = "Success";

  // VERSION_FILE is the absolute path to the dom0 version file
  public static String         DOM0_VERSION_CMD                                                 = "/usr/bin/ssh root@dom0.vsp /bin/cat $VERSION_FILE";

  /**
   * grep -c prints a count of the lines in the #workflowStateFile# file that contain '#', not the
   * matches themselves.
   */
  public static final String   COUNT_PERSISTED_WORKFLOW_RECORDS                                 = "/bin/grep -c '#' #workflowStateFile#";

  // drbd commands for the udom0 resource
  public static final String   DRBDADM_DUMP_UDOM0                                               = "drbdadm dump udom0";
  public static final String   DRBDADM_SH_LL_DEV_UDOM0                                          = "drbdadm sh-ll-dev udom0";

  /**
   * The trailing space lets a shutdown message be appended, as DOM0_REBOOT does.
   */
  public static final String   DOM0_REBOOT_CMD                                                  = "/sbin/shutdown -r now ";

  /**
   * Differs from DOM0_GRUB_POINT_MBR_TO_CURRENT_DOM0 only in --root-directory: /upg here, / there.
   */
  public static final String   DOM0_GRUB_POINT_MBR_TO_OLD_DOM0                                 = "/sbin/grub-install --root-directory=/upg hd0 --no-floppy";
  public static final String   DOM0_GRUB_POINT_MBR_TO_CURRENT_DOM0                             = "/sbin/grub-install --root-directory=/ hd0 --no-floppy";
  /**
   * The text after "now" is the message shutdown broadcasts.
   */
  public static final String   DOM0_REBOOT                                                      = "/sbin/shutdown -r now DeadMan Reboot to previous partition";
  // remove workflow state file from dom0
  public static final String   REMOVE_DOM0_WORKFLOW_STATE_FILE_FROM_DOM0                        = "rm -f /mnt/" + PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;

  public static String         SUDO_REMOVE_FILE_COMMAND                                         = "sudo rm -f #filename#";
  /**
   * Only tee runs under sudo, so the file is written with elevated rights while echo runs as the
   * caller. tee's copy to stdout is discarded.
   */
  public static String         SUDO_CREATE_FILE_COMMAND                                         = "echo #text# | sudo tee #filename# >/dev/null";
  /**
   * 'tee -a' appends to the file, while plain 'tee' in the create variant truncates it first.
   */
  public static String         SUDO_APPEND_TO_FILE_COMMAND                                      = "echo #text# | sudo tee -a #filename# >/dev/null";

  /**
   * These three variants run without sudo: '>' truncates the file, '>>' appends to it.
   */
  public static String         REMOVE_FILE_COMMAND                                              = "rm -f #filename#";
  public static String         CREATE_FILE_COMMAND                                              = "echo #text# >#filename#";
  public static String         APPEND_TO_FILE_COMMAND                                           = "echo #text# >>#filename#";

  /**
   * Runs under sudo despite its name and deletes recursively, so it removes both files and
   * directories.
   */
  public static String         REMOVE_DIR_COMMAND                                               = "sudo rm -rf #filename#";

  // Removes the temporary plugin directory from the cdom.
  public static final String   REMOVE_TMP_PLUGINS_DIR_COMMAND                                   = "/usr/bin/ssh root@cdom.vsp rm -rf " + TemplateConfig.PLUGIN_DOWNLOAD_DEST;

  public static final String   REMOVE_SVM_LOGICAL_VOLUME_COMMAND                                = "lvremove -f /dev/VolGroup00/#lvid# > /dev/null 2>&1";       // output and errors are discarded

  /**
   * The doubled slash resolves to the same path as a single one.
   */
  public static final String   REMOVE_A_LA_CARTE_DIR                                            = "rm -rf /mnt//vspdata/alc/";

  // remove combined dom0 and cdom workflow state file from dom0
  public static final String   REMOVE_DOM0CDOM_COMBINED_WORKFLOW_STATE_FILE_FROM_DOM0          = "rm -f /mnt/" + PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;

  /**
   * The two commands are joined by ';', so grub-install runs even if the copy fails. The string
   * needs a shell to be split this way.
   */
  public static final String   DOM0_COMMIT_GRUB_CMD                                             = "/bin/cp /boot/grub/grub.confbak /boot/grub/grub.conf; /sbin/grub-install hd0;";
  /**
   * -f replaces an existing #dest# without prompting.
   */
  public static final String   COPY_FILE_CMD                                                    = "cp -f #src# #dest#";

  // lists the disk entries of a xen domain configuration
  public static final String   CAT_ETC_XEN_DOMAIN_FILE_CONTENTS_GREP_DISK                       = "/bin/cat /etc/xen/#domain# | grep disk";
  /**
   * The trailing space lets the script's argument be appended.
   */
  public static final String   STOP_DRBR_DEVICES                                                = "/usr/bin/python /opt/jaltatia/vsp/template/scripts/drbdon_uninstall.py ";

}
