package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupTask;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * BackupVspTask implements Callable and triggers VSP backup platform tool.
 * 
 */
public class BackupVspTask implements Callable<Boolean> {

    /** DomUCommandExecutor to run the commands **/
    private DomUCommandExecutor domUCommandExecutor;

    /** File object containing name of the archive file **/
    private File backupArchiveFile;

    private Logger logger = LoggerHelper.getLogger(BackupVspTask.class);

    /**
     * Constructs the Task with DomUCommandExecutor and backup archive file.
     * 
     * @param domUCommandExecutor - DomUCommandExecutor
     * @param backupArchiveFile - backup archive file
     */
    public BackupVspTask(DomUCommandExecutor domUCommandExecutor, File backupArchiveFile) {
        this.domUCommandExecutor = domUCommandExecutor;
        this.backupArchiveFile = backupArchiveFile;
    }

    /**
     * Creates a backup archive of the platform.
     * 
     * @return true on successful backup
     * @throws TaskException if the backup fails
     */
    @Override
    public Boolean call() throws TaskException {

        // The old archive is removed first, so an archive left from an earlier run cannot be taken
        // as this run's output if the backup fails.
        deleteExistingBackupArchive(backupArchiveFile);

        logger.info("Creating a backup archive for the platform (including both dom0 and cdom)");

        // Only the file name is passed with -f. The exists() check and rm use the full path, so
        // they match only if the script writes into backupArchiveFile's directory.
        CommandExecutorOutput output = domUCommandExecutor.runCommand("sudo " + BackupTask.BACKUP_SHELL_SCRIPT + " -f "
                + backupArchiveFile.getName());
        if (output.getExitValue() == 0) {
            logger.info("The operation to back up the platform has completed successfully."
                    + "The archive file is " + backupArchiveFile);
            logger.info(output.getOutput() + output.getError());

            return Boolean.TRUE;
        }
        String msg = "Error backing up the platform";
        logger.error(msg);
        logger.error("Output: " + output.getOutput());
        logger.error("Error: " + output.getError());
        // A failed backup always throws TaskException. This method never returns FALSE.
        throw new TaskException(msg);
    }

    /**
     * Deletes the backup archive file if it already exists.
     * 
     * @param bkpArchiveFile - backup archive file
     * @throws TaskException
     */
    private void deleteExistingBackupArchive(File bkpArchiveFile) throws TaskException {

        // When no archive exists, deletion is skipped without logging. A failed rm throws before
        // the backup runs.
        if (bkpArchiveFile.exists()) {
            CommandExecutorOutput output = domUCommandExecutor.runCommand("sudo rm -f "
                    + bkpArchiveFile.getAbsolutePath());
            if (output.getExitValue() != 0) {
                String msg = "Failed to delete the the existing backup archive " + bkpArchiveFile.getAbsolutePath();
                logger.error(msg);
                logger.error("Output: " + output.getOutput());
                logger.error("Error: " + output.getError());
                throw new TaskException(msg);
            }
            logger.info("Successfully deleted the existing backup archive " + bkpArchiveFile.getAbsolutePath());
            logger.info(output.getOutput() + output.getError());
        }
    }
}
