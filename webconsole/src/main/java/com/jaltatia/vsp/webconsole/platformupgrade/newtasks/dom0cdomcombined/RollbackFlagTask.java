/*
 * Writes the rollback flag file at the fixed PlatformUpgradeConstants path, holding a single line
 * of the form rollback_reason=REASON. Any existing file is deleted first, and if that deletion
 * fails the task returns false without writing anything.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The class is used to write the rollback flag file together with the reason for the
 * rollback.
 */
public class RollbackFlagTask implements Callable<Boolean> {

        /**
         * The constant's name is written verbatim into the flag file, so DEADMAN gives
         * rollback_reason=DEADMAN.
         */
        public enum rollbackReasons {
            BOOT, DEADMAN, MANUAL
        }

    private Logger logger = LoggerHelper.getLogger(RollbackFlagTask.class);
    private rollbackReasons rollbackReason;
    private DomUCommandExecutor domUCommandExecutor;

    public RollbackFlagTask(DomUCommandExecutor domUCommandExecutor, rollbackReasons rollbackReason) {
        this.rollbackReason = rollbackReason;
        this.domUCommandExecutor = domUCommandExecutor;
    }

    @Override
    public Boolean call() throws IOException {

        File rollbackFile = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH);
            logger.info("call()-> running script to add rollback flag. "+ rollbackFile.getAbsolutePath());
        // A file that cannot be deleted is reported by returning false, not by an exception. Write
        // failures, by contrast, surface as IOException.
        if (rollbackFile.exists()) {
            boolean deleted = rollbackFile.delete();
            if (!deleted)
                return false;
        }

            String reason = "rollback_reason=" + rollbackReason.toString();
            BufferedWriter writter = new BufferedWriter(new FileWriter(rollbackFile));
        // The finally block closes the writer even when write throws, and closing also flushes the
        // buffered reason into the file.
        try {
            writter.write(reason);
        } finally {
            writter.close();
        }

        return true;
    }
}
