package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * What the tests of the system maintenance pages share: an administrator's browser, the values of
 * an answer, and a copy of the host files a test changes, put back afterwards.
 */
public class MaintenancePages {

    /**
     * @return a browser logged in as the test administrator
     */
    public static ConsoleServer.Client login() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.post("/vmmanager/login.action", "component=identity", "set.userNameEntered=vspadmin",
            "action=startAuthentication");
        browser.post("/vmmanager/login.action", "component=identity", "set.password=VspAdmin123", "action=login");
        return browser;
    }

    /**
     * @return the value of the answer's line "key: value", or null
     */
    public static String value(List<String> answer, String key) {
        for (String line : answer) {
            if (line.startsWith(key + ": ")) {
                return line.substring(key.length() + 2);
            }
        }
        return null;
    }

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
