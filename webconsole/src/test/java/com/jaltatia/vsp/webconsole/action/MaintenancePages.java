package com.jaltatia.vsp.webconsole.action;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * What the tests of the system maintenance pages share: a copy of the host files a test changes,
 * put back afterwards.
 */
public class MaintenancePages {

    /**
     * A copy of files and folders as they are now; restore() puts them back (and removes those
     * that did not exist).
     */
    public static class Snapshot {
        private List<File> files = new ArrayList<File>();
        private List<File> copies = new ArrayList<File>();

        public Snapshot(String... paths) throws Exception {
            File dir = Files.createTempDirectory("snapshot").toFile();
            for (String path : paths) {
                File file = new File(path);
                File copy = file.exists() ? new File(dir, String.valueOf(files.size())) : null;
                if (file.isDirectory()) {
                    FileUtils.copyDirectory(file, copy);
                } else if (file.exists()) {
                    FileUtils.copyFile(file, copy);
                }
                files.add(file);
                copies.add(copy);
            }
        }

        public void restore() throws Exception {
            for (int i = 0; i < files.size(); i++) {
                FileUtils.deleteQuietly(files.get(i));
                if (copies.get(i) != null && copies.get(i).isDirectory()) {
                    FileUtils.copyDirectory(copies.get(i), files.get(i));
                } else if (copies.get(i) != null) {
                    FileUtils.copyFile(copies.get(i), files.get(i));
                }
                FileUtils.deleteQuietly(copies.get(i));
            }
        }
    }
}
