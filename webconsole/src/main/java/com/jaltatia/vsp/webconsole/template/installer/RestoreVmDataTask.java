/*
 * Restores guest VM data from the upgrade-backup.tgz archive by running the restore-only script
 * through /bin/sh, optionally limited to a comma-separated list of VM names. Before the script
 * runs, the shell writes its own PID to a temp file. cancel and undo read that PID to kill the
 * process tree, and call deletes the file in finally. cancel also sets the cancelled flag, which
 * makes call skip the exit-code check and return true. getUndoProblem always returns null.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.RestoreTask;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

public class RestoreVmDataTask implements Serializable, Callable<Boolean>, Cancelable, Undoable {
    private static transient Logger logger = LoggerHelper.getLogger(RestoreVmDataTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * The flag is volatile so that call sees a cancel made from another thread once the command
     * returns.
     */
    private volatile boolean cancelled = false;
    private List<VMBean> vmsToRestore;
    /**
     * The shell writes its PID here, and the kill methods read it back. The file exists only while
     * a restore command may be running.
     */
    private static String RESTORE_SH_PID_FILENAME = "/tmp/restoreVmDataPID.txt";

    public RestoreVmDataTask(List<VMBean> vmsToRestore) {
        this.vmsToRestore = vmsToRestore;
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("RestoreVmDataTask");
        logger.info("Running restore.sh of vsp-data (from archive upgrade-backup.tgz)");
        DomUCommandExecutor commandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        File arcFile = new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR + "/" + "upgrade-backup.tgz");
        // The task fails before anything runs if the archive is missing.
        if (!arcFile.exists()) {
            String error = "Cannot restore guest data, backup archive " + arcFile.getAbsolutePath() + "doesn't exist";
            logger.error(error);
            throw new TaskException(error);
        }

        // VM names are joined with commas, e.g. VMs vm1 and vm2 give "vm1,vm2". A null or empty
        // list leaves the string empty, so no -v option is added.
        String vmsList = "";
        if ((vmsToRestore != null) && vmsToRestore.size() > 0) {
            for (VMBean vmToUpgrade : vmsToRestore) {
                if (vmsList.length() > 0) {
                    vmsList += ",";
                }
                vmsList += vmToUpgrade.getName();
            }
        }

        String restoreCmd = "sudo " + RestoreTask.RESTORE_VMDATA_ONLY_SHELL_SCRIPT + " -f " + "upgrade-backup.tgz" + " -n -u";

        if (vmsList.length() != 0) {
            // single-quote the list so VM names are passed to the shell literally
            restoreCmd += " -v '" + vmsList.replace("'", "'\\''") + "'";
        }

        logger.info("Restoring VMs:" + vmsList);
        try {
            // $$ expands to the PID of this /bin/sh, and it is written before the restore starts
            // as a child of that shell, so killing that process tree also stops the script.
            // Because of &&, the restore is skipped if the write fails.
            String shellCmd =  "echo $$ > " + RESTORE_SH_PID_FILENAME  + " && " + restoreCmd;
            CommandExecutorOutput out = commandExecutor.runCommand(new String[]{"/bin/sh", "-c", shellCmd});
            // After a cancel the process was killed, so its exit value is not checked and call
            // returns true.
            if (!cancelled) {
                if (out.getExitValue() != 0) {
                    logger.error("restore.sh failed, exit code=" + out.getExitValue());
                    logger.error("Output: " + out.getOutput());
                    logger.error("Error: " + out.getError());
                    logger.error("(note. log file /vspdata/backup/backup.log may contain more information)");
                    throw new TaskException("Restore VM data failed");
                } else {
                    logger.info("Guest data restore successful. Output:\n" + out.getOutput());
                }
            }
        } finally {
            // The PID file is deleted on every path, so undo later finds nothing to kill once call
            // has ended.
            deletePidFileIfItExists();
        }
        return true;
    }

    private void deletePidFileIfItExists() {
        File pidFile = new File(RESTORE_SH_PID_FILENAME);
        if (pidFile.exists()) {
            logger.info("Deleting " + RESTORE_SH_PID_FILENAME);
            pidFile.delete();
        }
    }

    /**
     * Returns the first line of the file, trimmed and parsed as an int; for example " 1234" gives
     * 1234. An empty file, an unreadable file or non-numeric text all give null, and are logged
     * only as warnings.
     */
    private Integer readPidFromFile(String filename) {
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(filename));
            String line = input.readLine();
            if (line != null) {
                String pid = line.trim();
                logger.info("Read pid " + pid + " from " + filename);
                return Integer.parseInt(pid);
            } else {
                logger.warn("No pid in " + filename + "!");
                return null;
            }
        } catch (Exception ex) {
            logger.warn("Get error reading " + filename + ":" + ex.getMessage());
            return null;
        } finally {
            if (input != null) {
                // Close the file.
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean pidFileExists() {
        File pidFile = new File(RESTORE_SH_PID_FILENAME);
        return pidFile.exists();
    }

    /**
     * The PID file is deleted afterwards even when no PID could be read, so a second call does
     * nothing.
     */
    private void killRestoreProcessGroupIfRunning() {
        if (pidFileExists()) {
            Integer pid = readPidFromFile(RESTORE_SH_PID_FILENAME);
            if (pid != null) {
                new ProcessUtils().killProcessTree(pid);
            }
        }
        deletePidFileIfItExists();
    }

    @Override
    public void cancel() {
        logger.info("cancel called, kill restore process");
        cancelled = true;
        killRestoreProcessGroupIfRunning();
    }

    /**
     * Removing the PID file is the only undo state this task keeps.
     */
    @Override
    public void clearUndoState() {
        deletePidFileIfItExists();
    }

    @Override
    public String getUndoProblem() {
        return null;
    }

    /**
     * Since call deletes the PID file in finally and cancel deletes it after killing, this acts
     * only on a restore that is still running.
     */
    @Override
    public void undo() {
        logger.info("undo called");
        if (pidFileExists()) {
            logger.info("Found pid file, will try kill restore process");
            killRestoreProcessGroupIfRunning();
        } else {
            logger.info("No restore pid file, do nothing");
        }
    }
}
