/*
 * Keeps a PLDS group id as a single line in a file under /vspdata/conf, with a separate .tmp file
 * for a pending value. loadPldsGroupId reads the first line of the main file. The two save methods
 * delete their target file, create it again and write the value without a newline. I/O errors are
 * printed to standard error rather than thrown, so callers get no failure signal.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PLDSGroupIdFileUtil {
    private static Logger logger = LoggerHelper.getLogger(PLDSGroupIdFileUtil.class);
    /**
     * The fields are public and not final. Both file paths are built from this directory once,
     * when the class loads, so changing PLDS_GROUP_ID_FILE_DIR later does not move them.
     */
    public static String PLDS_GROUP_ID_FILE_DIR = "/vspdata/conf";
    public static String PLDS_GROUP_ID_FILE = PLDS_GROUP_ID_FILE_DIR + "/plds-groupId.conf";
    public static String PLDS_TMP_GROUP_ID_FILE = PLDS_GROUP_ID_FILE_DIR + "/plds-groupId.conf.tmp";

    /**
     * Returns null when the file is absent or empty. Only the first line is read, without its line
     * ending, so a file holding "ABC\nXYZ" yields "ABC".
     */
    public static String loadPldsGroupId() {
        File f = new File(PLDS_GROUP_ID_FILE);
        String groupId = null;
        if (f.exists()) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(PLDS_GROUP_ID_FILE));
                groupId = reader.readLine();

                logger.info("The pldsGroupId read from " + PLDS_GROUP_ID_FILE + " is " + groupId);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return groupId;
    }

    public static void savePldsGroupId(String pldsGroupId) {
        // Null or whitespace-only ids are ignored, and any existing file stays as it is.
        if (pldsGroupId == null || pldsGroupId.trim().equals("")) {
            return;
        }

        File f = new File(PLDS_GROUP_ID_FILE);
        // A failed delete is only logged; the FileWriter below truncates the file anyway.
        if (f.exists()) {
            boolean succeed = f.delete();
            if (succeed) {
                logger.info("Successfully deleted file" + f.getAbsolutePath());
            } else {
                logger.info("Failed deleting file" + f.getAbsolutePath());
            }
        }

        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedWriter out = null;
        try {
            logger.info("write " + pldsGroupId + " to " + f.getAbsolutePath());
            out = new BufferedWriter(new FileWriter(PLDS_GROUP_ID_FILE));
            // Written as is with no newline, which readLine in loadPldsGroupId still returns as
            // one line.
            out.write(pldsGroupId);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Unlike savePldsGroupId, the old tmp file is deleted before the blank check, so passing null
     * or blank clears the pending value.
     */
    public static void saveTmpPldsGroupId(String pldsGroupId) {
        File f = new File(PLDS_TMP_GROUP_ID_FILE);
        if (f.exists()) {
            boolean succeed = f.delete();
            if (succeed) {
                logger.info("Successfully deleted file" + f.getAbsolutePath());
            } else {
                logger.info("Failed deleting file" + f.getAbsolutePath());
            }
        }

        if (pldsGroupId == null || pldsGroupId.trim().equals("")) {
            return;
        }

        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedWriter out = null;
        try {
            logger.info("write " + pldsGroupId + " to " + f.getAbsolutePath());
            out = new BufferedWriter(new FileWriter(PLDS_TMP_GROUP_ID_FILE));
            out.write(pldsGroupId);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
