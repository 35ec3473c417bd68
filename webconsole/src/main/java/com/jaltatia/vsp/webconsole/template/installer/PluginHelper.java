package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.AuthFileAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;

public class PluginHelper {

    private transient Logger logger = LoggerHelper
            .getLogger(PluginHelper.class);

    private static final String DTD = "/etc/asg/afs.dtd";

    private static final String TEMPORARY_AUTHFILE = "/tmp/asg_auth_file.xml";

    /**
     * Copies the ASG auth file and its DTD, where present, to the given
     * plugin directory.
     *
     * @param toDir target directory
     */
    public void copyAsgFilesToPluginDir(String toDir) {
        logger.info("copyAsgFilesToPluginDir: " + toDir);
        // All failures are logged and swallowed, so callers never see an error. A missing source
        // file is skipped without notice.
        try {
            File authfile = new File(AuthFileAction.getAuthFileLocation());
            if (authfile.isFile()) {
                // The auth file is copied straight into toDir, under the name of the former
                // temporary file, so it never passes through the shared temporary directory.
                new FileUtil()
                    .copyFile(authfile, new File(toDir, new File(TEMPORARY_AUTHFILE).getName()),false);
            }

            File dtd = new File(DTD);
            if (dtd.isFile()) {
                FileUtil.copyFileToDir(dtd.getAbsolutePath(), toDir);
            }
        }
        catch (Throwable t) {
            logger.error("copyAsgFilesToPluginDir failed", t);
        }
    }

}
