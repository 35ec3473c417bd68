package com.jaltatia.vsp.common.backup;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

/**
 * This is the RestoreTask that performs a restore by running restore.sh The
 * restore.sh script takes an archive as a parameter. The name of this archive
 * is given to the constructor.
 * 
 */
public class RestoreTask implements Runnable {
    private static final Logger logger = LoggerHelper.getLogger(RestoreTask.class);

    private String archiveFilename;

    private DomUCommandExecutor mockDomUExecutor = null;

    private boolean isAlarmRequired = true;

    public static volatile boolean isRestoreInProgress = false;

    // this is needed to extract the name of the rollback archive from the
    // output of the restore.sh script
    public static String INDEX_ROLLBACK_ARCHIVE_OUPUT_SCRIPT = "Rollback archive created set to";

    // possible scripts to run, with the domains to restore as command line
    // arguments of restore.sh
    public static String RESTORE_ALL_SHELL_SCRIPT = "/opt/jaltatia/vsp/backup/bin/restore.sh -a";
    public static String RESTORE_VMDATA_ONLY_SHELL_SCRIPT = "/opt/jaltatia/vsp/backup/bin/restore.sh -d vm-data";
    public static String RESTORE_SP_ONLY_SHELL_SCRIPT = "/opt/jaltatia/vsp/backup/bin/restore.sh -d "
            + "ha,ldap,license,spirit,system,template,vm-config,webconsole";

    public RestoreTask(String archiveFilename) throws BackupRestoreException {
        this();
        this.archiveFilename = archiveFilename;
    }

    public RestoreTask(String archiveFilename, DomUCommandExecutor executor) throws BackupRestoreException {
        this(archiveFilename);
        mockDomUExecutor = executor;
        // no alarm when method is run in test mode
        isAlarmRequired = false;
    }

    public RestoreTask() throws BackupRestoreException {
        synchronized (BackupTask.class) {
            if (BackupTask.isBackupInProgress) {
                throw new BackupRestoreException("Restore aborted. A backup is already in progress");
            }
            if (isRestoreInProgress) {
                throw new BackupRestoreException("Restore aborted. A restore is in progress");
            }
            isRestoreInProgress = true;
        }
    }

    private DomUCommandExecutor getCommandExecutor() {
        if (mockDomUExecutor != null) {
            return mockDomUExecutor;
        } else {
            return DomUCommandExecutorFactory.createDomUCommandExecutor();
        }
    }

    /**
     * Runs restore.sh on the given archive, then restarts tomcat whatever the
     * outcome.
     */
    @Override
    public void run() {
        try {

            boolean isRestoreOK = false;
            DomUCommandExecutor e = getCommandExecutor();

            try {
                logger.info("- RestoreTask Start -");
                CommandExecutorOutput out = null;
                String command = "sudo " + RESTORE_ALL_SHELL_SCRIPT + " -f " + archiveFilename + " -t";
                out = e.runCommand(command);
                if (out.getExitValue() != 0) {
                    // restore.sh returned an exit error code
                    logger.error("restore.sh failed, exit code=" + out.getExitValue());
                    logger.error("Output: " + out.getOutput());
                    logger.error("Error: " + out.getError());
                    logger.error("(note. log file /vspdata/backup/backup.log may contain more information)");

                } else {
                    isRestoreOK = true;

                    logger.info("Guest data restore successful. Output:\n" + out.getOutput());
                }
            } finally {
                if (!isRestoreOK) {
                    // raise alarm if the restore failed
                    raiseAlarm(MsgCodes.A_RESTORE_FAILED, archiveFilename);
                }
                // inform that the restore is finished
                BackupRestoreUtils.reloadLastBackupRestoreStatus();

                // no matter what the restore success, we restart tomcat so
                // that the server can be in a stable state
                logger.info("Restarting tomcat after restore...");
                e.runCommand("sudo service tomcat restart");
            }
        } finally {
            isRestoreInProgress = false;
        }

    }

    private void raiseAlarm(EventCode alarmCode, Object... parameters) {
        if (isAlarmRequired) {
            logger.error(new EventMsg(alarmCode, parameters));
        }
    }

    private String getRollbackArchive(String output) {
        String rollbackFilename = null;
        // parse the output of the script and extract the name of the
        // rollback archive
        int markerIndex = output.lastIndexOf(INDEX_ROLLBACK_ARCHIVE_OUPUT_SCRIPT);
        int filenameIndexStart = markerIndex + INDEX_ROLLBACK_ARCHIVE_OUPUT_SCRIPT.length();
        // the filename is followed by a period
        int filenameIndexEnd = output.indexOf(".\n", filenameIndexStart);
        if (markerIndex >= 0 && filenameIndexEnd > 0) {
            rollbackFilename = output.substring(filenameIndexStart, filenameIndexEnd).trim();
   
            if (rollbackFilename.length() > 0) {
                // we found the name of the rollback archive
                logger.info("Rollback filename:" + rollbackFilename);

            } else {
                rollbackFilename = null;
            }
        }

        return rollbackFilename;
    }


}
