/*
 * Checks the order in which BackupRestoreUtils.getArchivesList returns archive files. The static
 * PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR is pointed at a temporary folder for the length of
 * the call.
 */
package com.jaltatia.vsp.common.backup;

import static org.junit.Assert.assertEquals;

import com.jaltatia.vsp.webconsole.bean.BackupArchiveBean;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupRestoreUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The restore page lists the archives with a date in their name newest first, then the others
     * by name.
     */
    @Test
    public void archivesListedNewestFirstThenByName() throws Exception {
        // Two names carry a date as year_month_day_hour_minute_second and two do not, and the
        // array is in neither the expected nor alphabetical order.
        String[] files = {"manual.tgz", "vsp_2012_03_01_10_00_00.tgz", "abc.tgz", "vsp_2013_01_15_08_30_00.tgz"};
        for (String file : files) {
            tmp.newFile(file);
        }
        String archiveDir = PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR;
        // The directory is a static field shared by all code in the JVM, so the test swaps it
        // rather than passing a path.
        PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR = tmp.getRoot().getPath();
        List<String> names = new ArrayList<String>();
        try {
            for (BackupArchiveBean archive : BackupRestoreUtils.getArchivesList()) {
                names.add(archive.getFileName());
            }
        } finally {
            // This is restored in finally so that a failing call cannot leave later tests reading
            // the temporary folder.
            PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR = archiveDir;
        }
        assertEquals("[vsp_2013_01_15_08_30_00.tgz, vsp_2012_03_01_10_00_00.tgz, abc.tgz, manual.tgz]",
                names.toString());
    }
}
