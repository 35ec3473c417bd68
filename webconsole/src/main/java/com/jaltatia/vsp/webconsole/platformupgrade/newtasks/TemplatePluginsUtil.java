/*
 * Prepares and installs template plugins in two stages. handleDownloadedPlugins takes one
 * downloaded plugin file and copies it into a per-template folder under the plugin download area,
 * optionally into a per-VM folder as well. There it unpacks the file if it is compressed, and for
 * backup and restore plugins it writes a dot-named wrapper script. installDownloadedPlugins then
 * works on the whole download area: it converts line endings, moves the template's folder (named
 * by its id) into the given plugins directory and marks everything in it executable. For that
 * reason all plugins of a template are expected to be handled before the install call.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VspPluginExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.FileUtils;

public class TemplatePluginsUtil {

    // handles movement of plugins from download area  and initial installation setup 
    
    private static transient Logger logger = LoggerHelper.getLogger(TemplatePluginsUtil.class);

    /**
     * The pluginFound argument is overwritten, so when the method returns normally the result is
     * true; otherwise it throws, both for a null downloadedFile and for any failure while copying,
     * unpacking or writing the script.
     */
    public boolean handleDownloadedPlugins(String downloadedFile, boolean pluginFound, String vmName, DownloadedPluginBean pb, TemplateBean parsedTemplate)
            throws Exception {
        if (downloadedFile != null) {
            pluginFound = true;
            String vmid = vmName;
            // A vmName equal to the template id makes vmid null, which is what
            // getPluginDestination receives in place of a VM id.
            if (vmName.equals(parsedTemplate.getVscId())) {
                // this looks like an install as we are using the same parameter for vm Name
                vmid = null;
            }
            String destDir = TemplateBean.getPluginDestination(TemplateConfig.PLUGIN_DOWNLOAD_DEST, parsedTemplate.getVscId(), vmid, pb.getPluginType());
            // copy plugin to destination folder
            try {
                File targetDir = new File(destDir);
                // ASG files are copied only when the folder is created here, so an existing folder
                // is not refilled.
                if (!targetDir.exists()) {
                    // target dir does not exist, create it
                    logger.info("Creating " + targetDir.getAbsolutePath());
                    targetDir.mkdirs();

                    TemplateInstallUtilities.copyAsgFilesToPluginDir(targetDir.getAbsolutePath());
                }
                // copy file over
                String copiedFile = FileUtil.copyFileToDir(downloadedFile, destDir);
                // copyFileToDir gives back the path of the copy, or null on failure; that path is
                // what unzip works on.
                if (copiedFile == null) {
                    // error copying file
                    String message = "failed to copy " + downloadedFile + " to " + destDir;
                    logger.error(message);
                    throw new Exception(message);
                }
                // if compressed, unzip file
                String compression = pb.getFileBean().getCompression();
                // A null, empty or whitespace-only compression value counts as uncompressed; any
                // other value goes to unzip unchanged.
                if (compression != null && compression.trim().length() > 0) {
                    // unzip
                    FileUtil.unzip(copiedFile, pb.getFileBean().getCompression());
                }
                // for backup and restore plugins, create a shell script that runs the plugin with the
                // aggregate properties file.
                if (TemplateConfig.BACKUP_PLUGIN_TYPE.equals(pb.getPluginType()) || TemplateConfig.RESTORE_PLUGIN_TYPE.equals(pb.getPluginType())) {
                    // create script
                    String fn = destDir + File.separator + "." + pb.getPluginType();
                    // The script lives in destDir and is named after the plugin type with a
                    // leading dot, so a type value t gives destDir/.t.
                    logger.info("creating script " + fn);
                    BufferedWriter out = new BufferedWriter(new FileWriter(fn));
                    // get props file
                    String props = TemplateBean.getAggregatePropertiesFile(parsedTemplate.getVscId());
                    String options = null;
                    // With parameter string "-v" and properties path P the script line is
                    // "./<plugin> -v -e P $*"; with a null or empty parameter string it is
                    // "./<plugin> -e P $*", and $* passes the script's own arguments on to the
                    // plugin.
                    if (pb.getParameterString() != null && !"".equals(pb.getParameterString())) {
                        options = " " + pb.getParameterString() + " -e " + props;
                    } else {
                        options = " -e " + props;
                    }
                    out.write("./" + pb.getPluginName() + options + " $*\n");
                    out.close();
                    // mark exec
                    String pluginFileName = destDir + File.separator + pb.getPluginName();
                    (new File(pluginFileName)).setExecutable(true);
                }

            } catch (Exception e) {
                logger.error("error downloading plugins ", e);
                // Every failure in the block, including the copy failure thrown above, surfaces as
                // a new exception naming only the plugin href; the cause is only in the log.
                throw new Exception("Error occurred when downloading plugin " + pb.getFileBean().getHref());
            }

            logger.info("TemplatePluginsUtil.hanldeDownloadedPlugins: " + "Template [" + pb.getPluginName() + "] for [" + vmName + "] from [" + pb.getFileBean().getHref()
                    + "] downloaded Successfully to [" + TemplateConfig.PLUGIN_DOWNLOAD_DEST + "]");
        } else {
            logger.error("plugin file was not downloaded");
            throw new Exception("plugin file was not downloaded");
        }
        return pluginFound;
    }
    
    /**
    * Runs dos2unix on the downloaded plugins, moves the plugins of the given template
    * from the download area into the plugins destination directory and grants them
    * execute permissions.
    */
    public void installDownloadedPlugins(TemplateBean templateBean, String pluginsDestDir) throws Exception {

        try {
            
            // The executor is used here only to run shell commands whose output is not checked.
            VspPluginExecutor pluginExecutor = VspPluginFactory.getFactory().createPluginExecutor(
                    null, PluginConstants.pluginType.BaseVspPlugin.toString());
            
            File downloadedPluginsDir = new File(TemplateConfig.PLUGIN_DOWNLOAD_DEST);
            String[] pluginFiles = downloadedPluginsDir.list();
            boolean pluginsDownloaded = false;
            // exists() is tested first because list() yields null for a missing directory, and the
            // && stops before pluginFiles.length is read; an empty download area also skips both
            // the conversion and the move.
            if (downloadedPluginsDir.exists() && pluginFiles.length > 0) {
                pluginsDownloaded = true;
                // run dos2unix on any contents
                logger.info("Running dos2unix on contents of " + TemplateConfig.PLUGIN_DOWNLOAD_DEST);
                // The conversion covers the entire download area, not only this template's folder.
                String[] dos2unixCmd = {TemplateConfig.scriptPath + "recursiveDos2unix.sh", TemplateConfig.PLUGIN_DOWNLOAD_DEST};
                pluginExecutor.executeShellCommandQuietly(dos2unixCmd);
            } else {
                logger.info("installPlugins: No downloaded plugins found");
            }
            // move downloaded data
            if (pluginsDownloaded) {
                String from = TemplateConfig.PLUGIN_DOWNLOAD_DEST + File.separator + templateBean.getVscId();
                // For download area D, template id v1 and plugins dir P, D/v1 ends up as P/v1,
                // because copyDirectoryToDirectory places the source folder inside the target.
                String to = pluginsDestDir + File.separator + templateBean.getVscId();
                logger.info("installPlugins: moving downloaded plugins "
                        + "from " + from + " to " + to);
                File otherDir = new File(from);
                File destDir = new File(pluginsDestDir);
                // A missing target is created through sudo and given to tomcat:tomcat, since the
                // copy below uses plain Java file calls rather than sudo.
                if (!destDir.exists()) {
                    // create the dir and set permissions
                    DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
                    domUCommandExecutor.runCommand("sudo mkdir " + pluginsDestDir);
                    domUCommandExecutor.runCommand("sudo chown -R tomcat:tomcat " + pluginsDestDir);
                }
                // Copying before deleting means a failed copy throws and leaves the downloaded
                // folder in place.
                FileUtils.copyDirectoryToDirectory(otherDir, destDir);
                FileUtils.deleteDirectory(otherDir);
                
                // make sure all files in the directory have execute permission
                logger.info("installPlugins: Granting execute permissions to plugins");
                // -f keeps chmod quiet about files it cannot change, and the command's result is
                // not checked.
                String[] cmd = {"/bin/chmod", "-R", "-f", "+x", to};
                pluginExecutor.executeShellCommandQuietly(cmd);
            }
            
        } catch (Exception ex) {
            logger.error("Install plugins error", ex);
            // Only the message is passed on; the stack trace stays in the log.
            throw new Exception(ex.getMessage());
        }
    }

}
