/*
 * Makes a backup before a template upgrade and rolls the system back from it if the upgrade fails.
 * call() runs backup.sh to write the upgrade archive, records MAC addresses, copies the installed
 * OVF file and the old OVF properties into OVF_BACKUP_DIR, then backs up each changed VM; on any
 * failure it deletes that directory and throws TaskException. undo() reads the OVF file and
 * properties back, reparses the installed template, deletes the backup directory, restores each
 * changed VM, detaches the install media, runs restore.sh and refreshes the HA VM list. undo()
 * depends on the files call() left in OVF_BACKUP_DIR and the backup archive directory, and it does
 * its work at most once per instance.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupTask;
import com.jaltatia.vsp.common.backup.RestoreTask;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.template.TemplateBackup;
import com.jaltatia.vsp.webconsole.template.TemplateBackupFactory;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * Task to do backup before upgrade, and then restore backup if upgrade fails.
 */
public class BackupBeforeUpgradeTask implements Serializable, Callable<Boolean>, Undoable,
       ReportsProgress {

   private static transient Logger logger = LoggerHelper.getLogger(BackupBeforeUpgradeTask.class);

   private static final long serialVersionUID = 1L;

   /**
    * Both scripts run through sudo on the DomU command executor; only the archive file name is
    * passed with -f, never a full path.
    */
   private static final String BACKUP_CMD = "sudo " + BackupTask.BACKUP_SHELL_SCRIPT;
   private static final String RESTORE_CMD = "sudo " + RestoreTask.RESTORE_SP_ONLY_SHELL_SCRIPT;

   /*
    * The upgrade-backup archive is saved in the backup archive directory.
    */
   public static final String ARCHIVE_FILE = "upgrade-backup.tgz";
   /**
    * Public and not final, but BACKUP_TEMPLATE_ENV_FILE is built from it once, at class
    * initialisation, so reassigning it later does not move the properties backup; deleteBackupDir
    * removes the whole tree under it.
    */
   public static String OVF_BACKUP_DIR = "/opt/jaltatia/vsp/template/backupDuringUpgrade";
   public static String OVF_DIR = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN;
   
   public static String BACKUP_TEMPLATE_ENV_FILE = OVF_BACKUP_DIR + "/ovf-properties.backup";


   private UpgradeMacAddressPreserver upgradeMacAddressPreserver;
   private String oldOvfFilename;

   /**
    * Written out by backupOvfProperties; a null value throws NullPointerException there, which
    * that method does not catch, so call() fails and the backup directory is deleted.
    */
   private Properties oldProperties;

   private TemplateBean oldTemplateBean;
   private TemplateBean newTemplateBean;
   /**
    * Compared in undo() against TemplateConfig.CD_DVD and USB_DISK; any other value, null
    * included, skips the unmount and detach step.
    */
   private String templateInstallMedia;

   private ProgressListener progressListener;

   /**
    * Set at the start of undo() and never cleared, since clearUndoState is empty, so later undo()
    * calls on this instance return at once.
    */
   private boolean undoCalled = false;

   /**
    * Holds the message from the first undo() that failed; a later call does not overwrite it
    * because it returns early.
    */
   private String undoProblem;

   /**
    * installedVmsChanged must be non-null, because backupVms calls size() on it; vmsToUpgrade may
    * be null or empty, and then backup.sh gets no -v option.
    */
   private List<VMBean> installedVmsChanged;
   private List<VMBean> vmsToUpgrade;

   public BackupBeforeUpgradeTask(UpgradeMacAddressPreserver upgradeMacAddressPreserver, String oldOvfFilename, 
         Properties oldProperties, TemplateBean oldTemplateBean, TemplateBean newTemplateBean, String templateInstallMedia,
         List<VMBean> installedVmsChanged, List<VMBean> vmsToUpgrade) {
      this.upgradeMacAddressPreserver = upgradeMacAddressPreserver;
      this.oldOvfFilename = oldOvfFilename;
      
      this.oldProperties = oldProperties;
      
      this.oldTemplateBean = oldTemplateBean;
      this.newTemplateBean = newTemplateBean;
      this.templateInstallMedia = templateInstallMedia;
      this.installedVmsChanged = installedVmsChanged;
      this.vmsToUpgrade = vmsToUpgrade;
   }

   /**
    * backup does the following:
    * - run backup.sh to create upgrade-backup.tgz in the backup archive directory
    * - run UpgradeMacAddressPreserver to record all MAC addresses, to be restored if things go wrong
    * - save OVF file to OVF_BACKUP_DIR (in case of rollback)
    * - save OVF properties to BACKUP_TEMPLATE_ENV_FILE
    * - save DomU VMs (in case of rollback)
    * - if anything fails, delete the backup dir 
    */
   @Override
   public Boolean call() throws TaskException {
      logger.info("BackupBeforeUpgradeTask");
      try {
         // Order matters: the archive is written before anything goes into OVF_BACKUP_DIR, so a
         // failure in runBackupSh leaves that directory empty or missing when deleteBackupDir
         // runs.
         runBackupSh();
         
         upgradeMacAddressPreserver.recordOriginalMacAddresses();
         
         // FileOutputStream in backupOvfProperties does not create missing parent directories, so
         // this mkdir must come before both the OVF copy and the properties write.
         FileUtils.forceMkdir(new File(OVF_BACKUP_DIR));
         backupOvfFile();
         backupOvfProperties();
         backupVms();

         logger.info("backup complete");
      } catch (Exception ex) {
         logger.info("executeTaskLogic: Error during backup", ex);
         // Removes only OVF_BACKUP_DIR; the archive in the backup archive directory is left in
         // place, and the new TaskException keeps only the cause's message, not its stack trace.
         deleteBackupDir();
         throw new TaskException("backup failed:" + ex.getMessage());
      }
      return true;
   }

   /**
    * Run backup.sh to create archive file upgrade-backup.tgz in the backup archive directory
    * 
    * @throws TaskException
    */
   private void runBackupSh() throws TaskException {
      logger.info("Running backup.sh (to archive " + ARCHIVE_FILE + ")");

      final DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
      CommandExecutorOutput out = null;

      // if archive exists, delete it
      File arcFile = new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR + "/" + ARCHIVE_FILE);
      // The old archive is removed first so a failure to delete it stops the backup before
      // backup.sh runs.
      if (arcFile.exists()) {
         logger.info("Deleting old upgrade backup archive: " + arcFile.getAbsolutePath());
         out = e.runCommand("sudo rm -f " + arcFile.getAbsolutePath());
         if (out.getExitValue() != 0) {
            logger.error("Error deleting old archive: status=" + out.getExitValue() + 
                        " error=" + out.getError());
            throw new TaskException("Error deleting old archive");
         }
      }
      
      // generate param to include only VMs that were installed and are being upgraded
      String vmsList = "";
      // Builds a comma list without a trailing comma: VMs named a and b give "a,b", and an empty
      // list gives "".
      if (vmsToUpgrade != null && vmsToUpgrade.size() > 0) {
         for (VMBean vmToUpgrade : vmsToUpgrade) {
            if (vmsList.length() > 0) {
               vmsList += ",";
            }
            vmsList += vmToUpgrade.getName();
         }
      }
      
      // With VMs a and b the command becomes BACKUP_CMD + " -f upgrade-backup.tgz -u -v a,b"; with
      // none the -v part is left off.
      String backupCmd = BACKUP_CMD + " -f " + ARCHIVE_FILE + " -u";
      if (vmsList.length() != 0) {
         backupCmd += " -v " + vmsList;
      }
      out = e.runCommand(backupCmd);
      // A nonzero exit logs stdout and stderr, and the stderr text becomes the TaskException
      // message.
      if (out.getExitValue() != 0) {
         logger.error(out.getOutput());
         String msg = out.getError();
         logger.error(msg);
         throw new TaskException(msg);
      } else {
         logger.info("Backup successful. Output:\n" + out.getOutput());
      }
   }

   /**
    * Save the old OVF file that is currently in final destination, to
    * OVF_BACKUP_DIR in case we need to resore it later.
    * 
    * @throws TaskException if the copy fails
    */
   private void backupOvfFile() throws Exception {
      logger.info("backupOvfFile");
      File backupDir = new File(OVF_BACKUP_DIR);
      try {
         logger.info("executeTaskLogic: Copying " + oldOvfFilename + " to " + backupDir);
         // copyFileToDirectory keeps the file's own name, which is why findBackedupOvfFile later
         // finds it by its TEMPLATE_EXT suffix instead of by a fixed name.
         FileUtils.copyFileToDirectory(new File(oldOvfFilename), backupDir);
      } catch (Exception ex) {
         logger.error("executeTaskLogic: Backup ovf failed", ex);
         throw new TaskException("Backup ovf failed");
      }
   }

   /**
    * An IOException is only logged, so the backup goes on without the properties file;
    * restoreOvfProperties then finds no file and skips its step.
    */
   private void backupOvfProperties() throws Exception {
      logger.info("backupOvfProperties");
      try {
         FileOutputStream envFile = new FileOutputStream(BACKUP_TEMPLATE_ENV_FILE);
         try {
            oldProperties.store(envFile, null);
         } finally {
            envFile.close();
         }
      } catch (IOException e) {
         logger.error("Unable to backup the ovf-env ISO -" + e.getMessage());
      }
   }
   
   /**
    * back up all VMs; on failure, restores the VMs already backed up
    * 
    * @throws Exception
    */
   private void backupVms() throws Exception {
      List<VMBean> backedUp = new ArrayList<VMBean>();
      TemplateBackup backupVm = TemplateBackupFactory.newInstance();
      try {
         // Spreads roughly 100 percent over the VMs: 3 VMs give 100/3 - 1 = 32 each, 96 in all; 1
         // VM gives 99; 60 VMs give 100/60 - 1 = 0, so progress does not move.
         int percentCompleteIncrement = 1;
         if (installedVmsChanged.size() > 0) {
            percentCompleteIncrement = (100 / installedVmsChanged.size()) - 1;
         }
         for (VMBean vm : installedVmsChanged) {
            logger.info("Backing up VM " + vm.getName());
            backupVm.backupAction(vm, oldTemplateBean, newTemplateBean);
            // The listener is optional and is only set through setProgressListener, which must be
            // called before call() for progress to be reported.
            if (progressListener != null) {
               progressListener.setPercentCompleteAndCalcTimeRemaining(progressListener
                     .getPercentComplete() + percentCompleteIncrement);
            }
            // Added only after backupAction returns, so the rollback below restores just the VMs
            // whose backup completed.
            backedUp.add(vm);
         }
      } catch (Exception ex) {
         logger.info("Error during VM backup");
         for (VMBean vm : backedUp) {
            logger.info("Restore VM " + vm.getName());
            backupVm.restoreAction(vm, oldTemplateBean, newTemplateBean);
         }
         // The original exception is rethrown so that call() deletes the backup directory and
         // reports the cause's message.
         throw ex;
      }
   }

   /**
    * Delete the backup directory where we saved ovf and possibly vm backup
    */
   public static void deleteBackupDir() {
      // Static so it can run without an instance; a failed delete is only logged as a warning and
      // never thrown.
      logger.info("deleteBackupDir: deleting backup directory " + OVF_BACKUP_DIR);
      File backupDir = new File(OVF_BACKUP_DIR);
      try {
         if (backupDir.exists()) {
            FileUtils.deleteDirectory(backupDir);
         }
      } catch (Exception ex) {
         logger.warn("deleteBackupOvfFile: Could not delete backup directory: " + ex.getLocalizedMessage());
      }
   }
   
   /**
    * Loads the backed up OVF properties and recreates the ovf-env file from them.
    */
   private void restoreOvfProperties() {
      logger.info("restoreOvfProperties");
      File backupProperties = new File(BACKUP_TEMPLATE_ENV_FILE);
      if (!backupProperties.exists()) {
         logger.info("No "+BACKUP_TEMPLATE_ENV_FILE+" to restore");
         return;
      }
      
      FileInputStream ovfFile = null;
      
      try {
         
         ovfFile = new FileInputStream(BACKUP_TEMPLATE_ENV_FILE);
         Properties props = new Properties();
         props.load(ovfFile);
         // Rebuilds the ovf-env file through oldTemplateBean from the properties read back from
         // the backup file; an IOException is logged and undo() goes on.
         oldTemplateBean.createOvfEnvFile(props , true);
             
      }  catch (IOException e) {
         logger.error("Unable to restore the ovf-env ISO", e);
      }
      
      if (ovfFile != null) {
         try {
            ovfFile.close();
         } catch (IOException e) {
            logger.error("Unable to ose file", e);
         }
      }
   }

   /**
    * Deletes currently installed OVF file and then copies the one was saved in
    * OVF back directory.
    * 
    * @throws Exception if can't find backup ovf to restore or can't copy it
    */
   public void restoreBackupOvfFile() throws Exception {
      logger.info("restoreBackupOvfFile: from " + OVF_BACKUP_DIR);

      String backupOvfFile = findBackedupOvfFile();
      // Null means the backup directory could not be listed, for example because it is missing,
      // and then the installed OVF file is left as it is.
      if (backupOvfFile == null) {
         return;
      }
      logger.info("restoreBackupOvfFile: OVF file is " + backupOvfFile);

      // Every installed file with the template suffix is deleted before the copy, so afterwards
      // the restored file is the only one with that suffix in OVF_DIR.
      deleteInstalledOvfFile();
      copyBackedupOvfFromBackupDir(backupOvfFile);
   }

   /**
    * @return name of the backed up OVF file, or null if the backup directory can't be listed
    * @throws Exception if the backup directory holds no OVF file
    */
   private String findBackedupOvfFile() throws Exception {
      File backupDir = new File(OVF_BACKUP_DIR);
      String backupOvfFile = null;
      String[] files = backupDir.list();
      if (files == null) {
         return null;
      }

      // The first name with the template suffix, in the order File.list returns, is used; an empty
      // directory, or one with no such file, throws.
      for (String f : files) {
         if (f.endsWith(TemplateConfig.TEMPLATE_EXT)) {
            backupOvfFile = f;
            break;
         }
      }
      if (backupOvfFile == null) {
         logger.error("findBackedupOvfFile: Could not find ovf file to restore");
         throw new Exception("Could not find OVF file to restore");
      }
      return backupOvfFile;
   }

   private void deleteInstalledOvfFile() {
      // Deletes every file with TemplateConfig.TEMPLATE_EXT in OVF_DIR; the result of File.delete
      // is ignored.
      File installedOvfSpecFileLocn = new File(OVF_DIR);
      String[] files = installedOvfSpecFileLocn.list();
      for (String file : files) {
         if (file.endsWith(TemplateConfig.TEMPLATE_EXT)) {
            logger.info("restoreBackupOvfFile: Deleting currently installed OVF file " + file + " from " + OVF_DIR);
            File ovfToDelete = new File(installedOvfSpecFileLocn, file);
            ovfToDelete.delete();
         }
      }
   }

   /**
    * @param backupOvfFile
    * @throws Exception if the copy fails
    */
   private void copyBackedupOvfFromBackupDir(String backupOvfFile) throws Exception {
      try {
         File installedOvfSpecFileLocn = new File(OVF_DIR);
         // The copy keeps the backed-up file's name, so the restored OVF file sits in OVF_DIR
         // under the name it had before the upgrade.
         FileUtils.copyFileToDirectory(new File(OVF_BACKUP_DIR + "/" + backupOvfFile), installedOvfSpecFileLocn);
      } catch (IOException e) {
         logger.error("restoreBackupOvfFile: Error restoring OVF file", e);
         throw new Exception("Error trying to copy OVF file");
      }
   }

   @Override
   public void undo() {
      logger.info("rollbackTaskLogic started");

      if (undoCalled) {
         logger.info("undo already done, do nothing");
         return;
      }

      // The flag is set before any step runs, so an undo() that fails partway is never retried on
      // this instance.
      undoCalled = true;

      try {

         restoreBackupOvfFile();
         
         restoreOvfProperties();
         
         // reload the template bean of the system from the restored OVF file
         CurrentlyInstalledTemplateBean citb = new CurrentlyInstalledTemplateBean();
         // Cached parse data is cleared first so getParsedTemplate(true) reads the OVF file just
         // copied back rather than the upgraded one.
         citb.clearParsedTemplateData();
         TemplateBean oldTemplate = citb.getParsedTemplate(true);
         if (oldTemplate == null) {
            logger.error("TemplateBean.getParsedTemplate returned null");
            throw new TaskException("Could not restore, problem reading OVF file");
         }

         // By this point the OVF file and the properties have been read back from the backup
         // directory.
         deleteBackupDir();

         TemplateBackup backupVm = TemplateBackupFactory.newInstance();

         for (VMBean vm : installedVmsChanged) {

            // VMs are restored against the freshly parsed template, not the oldTemplateBean field,
            // together with the new template bean.
            backupVm.restoreAction(vm, oldTemplate, newTemplateBean);
         }
         // Sets a static flag on TemplateBean, so the change is seen by all code that reads it in
         // this JVM, not just this task.
         TemplateBean.OVF_ENV_PROPS_MODIFIED = true;
         
         // Unmount and detach template image
         Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
         DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

         // Only CD/DVD or USB install media is unmounted and detached, both with the same 1000L
         // argument.
         if (TemplateConfig.CD_DVD.equals(templateInstallMedia)) {
            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor, domUCommandExecutor, 1000L);
         } else if (TemplateConfig.USB_DISK.equals(templateInstallMedia)) {
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor, domUCommandExecutor, 1000L);
         }

         // runRestoreSh throws IllegalStateException on a nonzero exit; it is caught below, so the
         // HA refresh is then skipped.
         runRestoreSh();

         HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
         // The HA VM list is refreshed only when the HA executor reports it is running; otherwise
         // this step does nothing.
         if (haExecutor.isRunning()) {
            haExecutor.refreshVMs();
         }

      } catch (Exception e) {
         // Any failure stops the remaining steps; it is logged and saved in undoProblem rather
         // than thrown, because undo() declares no exceptions.
         logger.error("Error rollingback",e);
         undoProblem = "Error rolling back: " + e.getMessage();
      }
   }

   /**
    * Run restore.sh to restore with archive file upgrade-backup.tgz from the backup archive directory
    */
   private void runRestoreSh() {
      logger.info("Running restore.sh (from archive " + ARCHIVE_FILE + ")");

      final DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
      CommandExecutorOutput out = null;

      File arcFile = new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR + "/" + ARCHIVE_FILE);
      // A missing archive is logged and skipped; a nonzero exit is logged and thrown to the
      // caller.
      if (!arcFile.exists()) {
         logger.error("Cannot restore, backup archive " + arcFile.getAbsolutePath() + "doesn't exist");
         return;
      }

      // The archive is given by name only, as in runBackupSh, so restore.sh reads the same
      // upgrade-backup.tgz that backup.sh wrote.
      out = e.runCommand(RESTORE_CMD + " -f " + ARCHIVE_FILE + " -n -t");

      if (out.getExitValue() != 0) {
         logger.error(out.getOutput());
         String msg = out.getError();
         logger.error(msg);
         throw new IllegalStateException("Restore failed: " + msg);
      } else {
         logger.info("Restore successful. Output:\n" + out.getOutput());
      }
   }
  
   @Override
   public void clearUndoState() {
   }

   @Override
   public void setProgressListener(ProgressListener progressListener) {
      // Read only by backupVms, which adds its per-VM increment to the listener's current
      // percentage.
      this.progressListener = progressListener;
   }

   @Override
   public String getUndoProblem() {
      // Null unless undo logged an error.
      return undoProblem;
   }
}
