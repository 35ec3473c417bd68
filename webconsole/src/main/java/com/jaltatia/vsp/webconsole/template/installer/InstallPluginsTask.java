/*
 * Moves downloaded plugin files for a template into the installed template location and makes them
 * executable. call first runs a recursive dos2unix script over the download directory when it
 * exists and is not empty. It then copies the subdirectory named by the template's VSC id into the
 * installed location, deletes the source and runs a recursive chmod +x on the result. When nothing
 * was downloaded, nothing is moved. Any exception along the way becomes a TaskException that
 * carries only the message.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VspPluginExecutor;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class InstallPluginsTask implements Serializable, Callable<Boolean>{ 
    private static transient Logger logger = LoggerHelper.getLogger(InstallPluginsTask.class);
    private static final long serialVersionUID = 1L;
    private TemplateBean templateBean;

    public InstallPluginsTask(TemplateBean templateBean)
    {
        this.templateBean = templateBean;
    }
    
    public Boolean call() throws TaskException {
        logger.info("installPlugins");
        
        try {
            // Downloaded plugin files will be installed to the INSTALLED_OVF_SPEC_FILE_LOCN when template 
            // is installed. However, before we move them, we have to execute a dos2unix on the downloaded file to
            // avoid possible issues.
            VspPluginExecutor pluginExecutor = VspPluginFactory.getFactory().createPluginExecutor(null,
                    PluginConstants.pluginType.BaseVspPlugin.toString());  
            File downloadedPluginsDir = new File(TemplateConfig.PLUGIN_DOWNLOAD_DEST);
            String[] pluginFiles = downloadedPluginsDir.list(); 
            boolean pluginsDownloaded = false;
            // The short-circuit keeps pluginFiles.length from being read when the directory is
            // absent and list returns null. Only the whole download directory is checked for
            // entries, not this template's subdirectory.
            if(downloadedPluginsDir.exists() && pluginFiles.length > 0)
            {
                pluginsDownloaded = true;
                logger.info("Running dos2unix on contents of " + TemplateConfig.PLUGIN_DOWNLOAD_DEST);
                String[] dos2unixCmd = new String[] { TemplateConfig.scriptPath + "recursiveDos2unix.sh", 
                        TemplateConfig.PLUGIN_DOWNLOAD_DEST };
                pluginExecutor.executeShellCommandQuietly(dos2unixCmd);
            }
            else
            {
                logger.info("installPlugins: No downloaded plugins found");
            }
                
            if (pluginsDownloaded) {
                // Only this template's subdirectory is moved; other entries in the download
                // directory stay where they are.
                String from = TemplateConfig.PLUGIN_DOWNLOAD_DEST + File.separator + templateBean.getVscId();
                String to = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + 
                        File.separator +  templateBean.getVscId();

                // move downloaded plugins from PLUGIN_DOWNLOAD_DEST to INSTALLED_OVF_SPEC_FILE_LOCN
                logger.info("installPlugins: moving downloaded plugins from " + from + " to " + to);
                File otherDir = new File(from);
                // copyDirectoryToDirectory places the source directory inside the destination
                // under its own name, so the result lands at the path held in to; the source is
                // deleted only after the copy returns.
                FileUtils.copyDirectoryToDirectory(otherDir,
                        new File(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN));
                FileUtils.deleteDirectory(otherDir);
                
                // grant execute permissions to plugins
                logger.info("installPlugins: Granting execute permissions to plugins");
                // -R applies +x to everything below the installed plugin directory, and -f
                // suppresses chmod's error messages.
                String[] cmd = new String[5];
                cmd[0] = "/bin/chmod";
                cmd[1] = "-R";
                cmd[2] = "-f";
                cmd[3] = "+x";
                cmd[4] = to;
                pluginExecutor.executeShellCommandQuietly(cmd);
            }
            
        } catch (Exception ex) {
            // Any failure ends here, including a missing VSC id subdirectory when other plugins
            // were downloaded, and fails the task with the message only.
            logger.error("Install plugins error", ex);
            throw new TaskException(ex.getMessage());
        }
        
        return true;
    }
}
