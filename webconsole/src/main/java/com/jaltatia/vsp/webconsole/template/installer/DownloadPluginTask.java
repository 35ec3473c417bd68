package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.UnknownPluginException;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * Downloads and processes the plugins referenced by a template.
 */
public class DownloadPluginTask implements Serializable, Callable<Boolean>, Undoable, Cancelable {

    /**
     * Fixed version id; changing it makes serialized instances of this task unreadable by this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /** Hold the download destination directory */
    private String downloadDirectoryBase = null;

    /** The location of the template file */
    private String templateFileName = null;

    /** This is the base directory of the template on the remote server */
    private String baseReference = null;

    private ManifestData parsedManifest = null;
    private TemplateBean parsedTemplate;

    /**
     * Create a plugin download task for the given template.
     * 
     * @param templateLocationFile
     *            - full path to the template file
     * @param templateRepositoryLocation
     *            - the location on the local disk where the template will be
     *            stored
     * @param templateLocationURL
     *            - the base location of the template on the remote server
     */
    public DownloadPluginTask(String templateLocationFile, String templateRepositoryLocation, String templateLocationURL,
            ManifestData parsedManifest, TemplateBean parsedTemplate) {
        this.templateFileName = templateLocationFile;
        this.downloadDirectoryBase = templateRepositoryLocation;
        this.baseReference = templateLocationURL;
        this.parsedManifest = parsedManifest;
        this.parsedTemplate = parsedTemplate;
    }

    /**
     * Static, so the logger is never part of a serialized task; the transient modifier adds
     * nothing.
     */
    private static transient Logger logger = LoggerHelper.getLogger(DownloadPluginTask.class);

    /**
     * Download and process the plugins of each VM in the template
     * 
     * @throws TaskException
     */
    @Override
    public Boolean call() throws TaskException {

        VspPluginParser pluginParser;
        try {
            // We first need to check what Plugins are needed
            // ( and More importantly where they are stored)
            pluginParser = VspPluginFactory.getFactory().createPluginParser(null,
                    PluginConstants.pluginType.BaseVspPlugin.toString());
        } catch (UnknownPluginException upe) {
            // Hence nothing has happened, because we never even got TO the
            // stage of doing anything.
            logger.error(
                    "Error occured getting a PluginParser.  Hence Unable to download Plugins.  " + upe.getMessage());

            throw new TaskException("Error occured getting a PluginParser.");
        }

        // Keyed by VM name; each value lists the plugins to fetch for that VM. An empty map skips
        // the loops, and the task still returns true.
        Map<String, List<DownloadedPluginBean>> mapOfPluginBeans = pluginParser.getListOfPluginBeans(parsedTemplate);

        Set<String> listOfVmNames = mapOfPluginBeans.keySet();
        boolean pluginFound = false;
        for (String vmName : listOfVmNames) {
            if (mapOfPluginBeans.containsKey(vmName)) {
                List<DownloadedPluginBean> listOfPluginBeans = mapOfPluginBeans.get(vmName);

                for (DownloadedPluginBean pb : listOfPluginBeans) {

                    logger.info(
                            "TemplateInstallAction.downloadPlugins: Trying to download plugin: [" + pb.getPluginName()
                                    + "] for [" + vmName + "] from [" + pb.getFileBean().getHref() + "]");

                    // A new wrapper for each plugin. The href is resolved against baseReference
                    // and the file is saved under downloadDirectoryBase.
                    DownloadWrapper wrapper = new DownloadWrapper(templateFileName, downloadDirectoryBase);
                    String downloadedFile = null;
                    try {
                        // Up to 3 retries with an interval of 30, the same values as the
                        // DownloadPreinstallPluginTask defaults. No retry listener is given.
                        downloadedFile = wrapper.getFileWithRetry(baseReference, pb.getFileBean().getHref(),
                                parsedManifest, 3, 30L, null);
                    } catch (Exception ioe) {
                        String message = "attempting to download " + pb.getPluginType() + " plugin "
                                + pb.getFileBean().getHref() + ": " + ioe.toString();
                        logger.error(message);
                        // The first failed download ends the whole task; the plugins after it are
                        // not attempted. The cause is only logged.
                        throw new TaskException("Error occurred when downloading plugin " + pb.getFileBean().getHref());
                    }

                    // Now we have to process the downloaded file.

                    try {
                        // pluginFound is passed in and replaced by the result, so its value after
                        // the loops is what the last call returned.
                        pluginFound = TemplateInstallUtilities.processDownloadedPlugins(downloadedFile, pluginFound,
                                vmName, pb, parsedTemplate);
                    } catch (Exception e) {
                        logger.error("Process plugins error", e);
                        // Only the message is carried on; the stack trace goes to the log above.
                        throw new TaskException(e.getMessage());
                    }

                }
            }

        }
        if (!pluginFound) {
            logger.info("TemplateInstallAction.downloadPlugins: No Plugins found for download");
        }
        // Always true. Failure is signalled only by TaskException.
        return true;
    }

    /**
     * Cleanup if user clicked rollback
     */
    @Override
    public void undo() {
        logger.info("Running rollback for DownloadPluginTask");
        cleanupPlugin();
    }

    /**
     * No state is kept between call and undo, so there is nothing to clear.
     */
    @Override
    public void clearUndoState() {
    }

    @Override
    public void cancel() {
        logger.info("Running cancelTask for DownloadPluginTask");
        cleanupPlugin();
    }

    /**
     * Clean up the temporary plugin directory
     */
    private void cleanupPlugin() {
        try {
            // Deletes the fixed PLUGIN_DOWNLOAD_DEST directory shared by every instance, not
            // downloadDirectoryBase.
            File tempPluginDir = new File(TemplateConfig.PLUGIN_DOWNLOAD_DEST);
            if (tempPluginDir.exists()) {
                FileUtils.deleteDirectory(tempPluginDir);
                logger.info("Directory " + TemplateConfig.PLUGIN_DOWNLOAD_DEST + " has been deleted");
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so undo and cancel never throw.
            logger.error("Error occurred while trying to delete the plugin temporary directory:" + e.getMessage());
        }
    }

    @Override
    public String getUndoProblem() {
        // Always null: this task never reports a reason why undo could fail.
        return null;
    }
}
