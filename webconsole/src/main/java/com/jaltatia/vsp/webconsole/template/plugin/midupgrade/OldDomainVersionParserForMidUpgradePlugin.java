/*
 * Reads the version recorded for one VM from the fixed backup environment file named by
 * BackupBeforeUpgradeTask and returns it as a Callable result. The new-version reader instead uses
 * the collection's aggregate file.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.installer.BackupBeforeUpgradeTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

public class OldDomainVersionParserForMidUpgradePlugin implements Callable<String> {

    private String vsCollId;
    private String vmId;
    private static Logger log = LoggerHelper
            .getLogger(OldDomainVersionParserForMidUpgradePlugin.class);

    public OldDomainVersionParserForMidUpgradePlugin(String vsCollId, String vmId) {
        this.vsCollId = vsCollId;
        this.vmId = vmId;
    }

    @Override
    public String call() throws Exception {
        String pathToEnvPropsFile = BackupBeforeUpgradeTask.BACKUP_TEMPLATE_ENV_FILE;
        Properties props = new Properties();
        // A missing backup file throws from here, out of call. The finally block closes the stream
        // even when load fails.
        FileInputStream fileInputStream = new FileInputStream(new File(pathToEnvPropsFile));
        try {
            props.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
        // The key is vmId plus ".version": vmId "vm7" looks up "vm7.version". An absent key yields
        // null.
        String version = props.getProperty("#virtualSystemId#.version".replace("#virtualSystemId#", vmId));
        log.info("old domain version is " + version);
        return version;
    }

}
