/*
 * Reads the version recorded for one VM from the collection's aggregate properties file and
 * returns it. Because it is a Callable, it can be submitted to an executor.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

public class NewDomainVersionParserForMidUpgradePlugin implements Callable<String> {

    private String vsCollId;
    private String vmId;
    private static Logger log = LoggerHelper
            .getLogger(NewDomainVersionParserForMidUpgradePlugin.class);

    public NewDomainVersionParserForMidUpgradePlugin(String vsCollId, String vmId) {
        this.vsCollId = vsCollId;
        this.vmId = vmId;
    }

    @Override
    public String call() throws Exception {
        String pathToEnvPropsFile = TemplateBean.getAggregatePropertiesFile(vsCollId);
        Properties props = new Properties();
        // A missing file throws from here, out of call. The finally block closes the stream even
        // when load fails.
        FileInputStream fileInputStream = new FileInputStream(new File(pathToEnvPropsFile));
        try {
            props.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
        // The key is vmId plus ".version": vmId "vm7" looks up "vm7.version". An absent key makes
        // the result null, and null is logged and returned.
        String version = props.getProperty("#virtualSystemId#.version".replace("#virtualSystemId#", vmId));
        log.info("new domain version is " + version);
        return version;
    }

}
