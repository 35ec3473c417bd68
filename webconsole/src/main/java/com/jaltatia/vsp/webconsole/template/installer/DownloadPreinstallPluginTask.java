package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.WebHookBean;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Attempt to download the parts of pre-install plugins.
 */
public class DownloadPreinstallPluginTask implements Serializable, Callable<Boolean>, Undoable {
    
    private static final long serialVersionUID = 1L;
    /**
     * Non-final and static, so a change applies to every later call on every instance.
     */
    protected static int NUM_RETRIES = 3;
    protected static long RETRY_INTERVAL = 30L;
    
    /** Hold the download destination directory */
    private String downloadDirectoryBase = null; // target dir for downloads
    /** The source directory of the downloaded files */
    private String baseReference = null; // where to get the preinstall plugin from
    /** The location of the template file */
    private String templateFileName = null; // template file name

    /** name of downloaded file */
    private String warFileName = null; 

    private TemplateBean templateBean = null; // bean containing downloadable references
    private ManifestData parsedManifest = null; // checksum stuff should exist here
    private PreinstallPluginProvider preinstallPluginProvider; // where to save the file name
    
    private static transient Logger logger = LoggerHelper
            .getLogger(DownloadPreinstallPluginTask.class);

    
    /**
     * The URL comes before the repository location here, the reverse of DownloadPluginTask.
     */
    public DownloadPreinstallPluginTask(String templateLocationFile,
                                        String templateLocationURL, 
                                        String templateRepositoryLocation, 
                                        ManifestData parsedManifest, 
                                        PreinstallPluginProvider preinstallPluginProvider, 
                                        TemplateBean templateBean) {
        this.templateFileName = templateLocationFile;
        this.baseReference = templateLocationURL;
        this.downloadDirectoryBase = templateRepositoryLocation;
        this.parsedManifest = parsedManifest;
        this.preinstallPluginProvider = preinstallPluginProvider;
        this.templateBean = templateBean;
    }

    /**
     * Download the pre-install plugin if it is specified in the template.
     * @throws TaskException
     */
    @Override
    public Boolean call() throws TaskException {
        logger.info("starting to download pre-install webapp war");
        // Reset so that a repeated call finding no plugin neither reports nor later deletes the
        // previous file.
        warFileName = null;
        boolean templateHasPreinstallPlugin = false;
        try {
            // A missing references or Jaltatia section bean throws inside the try and becomes a
            // TaskException.
            List<FileBean> fileBeans = templateBean.getReferencesBean().getFileBeans();
            List<WebHookBean> webHookBeans = templateBean.getJaltatiaSectionBean().getWebHookBeans();
            if (webHookBeans.size() > 0) {
                for (WebHookBean w : webHookBeans) {
                    if (TemplateConfig.PREINSTALL_PLUGIN_TYPE.equals(w.getPluginType())) {
                        // get the corresponding file bean
                        for (FileBean fb : fileBeans) {
                            // A file bean with a null id throws here and ends the task.
                            if (fb.getId().equals(w.fileRef)) {
                                // Set before the download so the finally block can tell "no
                                // plugin" apart from "download failed".
                                templateHasPreinstallPlugin = true;
                                // get it
                                String source = fb.getHref(); // expect this to be relative to baseReference
                                DownloadWrapper wrapper = getDownloadWrapper();
                                warFileName = wrapper.getFileWithRetry(baseReference, 
                                                                       source, 
                                                                       parsedManifest, 
                                                                       NUM_RETRIES, 
                                                                       RETRY_INTERVAL, 
                                                                       null);
                                // The provider is told the name only after a successful download.
                                preinstallPluginProvider.setPreInstallPluginName(warFileName);
                                // Leaves only the file-bean loop. Further matching webhooks are
                                // still downloaded, and each one overwrites warFileName; undo
                                // deletes only the last.
                                break;
                            }
                        }
                    }
                }
            } else {
                logger.info("found no webhooks");
            }
        } catch (Exception e) {
            logger.error("downloading pre-install webapp: ", e);
            throw new TaskException(e.toString());
        } finally {
            // Runs on success and on failure, and logs which of the three outcomes happened.
            if (!templateHasPreinstallPlugin) {
                logger.info("no pre-install webapp plugin specified in template");
            } else if (warFileName == null) {
                logger.info("download of pre-install webapp failed");
            } else {
                logger.info("successful download of pre-install webapp");
            }
        }
        // Also true when the template names no pre-install plugin.
        return true;
    }

    @Override
    public void undo() {
        try {
            // Only the last downloaded war is removed. Delete failures are logged at info and
            // never thrown.
            if (warFileName != null) {
                File warfile = new File(warFileName);
                if (warfile.exists()) {
                    boolean result = warfile.delete();
                    if (!result) {
                        logger.info("could not delete " + warFileName);
                    }
                } else {
                    logger.info(warFileName + " does not exist - assume it was already deleted");
                }
            }
        } catch (Exception e) {
            logger.info("attempting to delete " + warFileName + ": ", e);
        }
        // Cleared so that a second undo does nothing.
        warFileName = null;
    }
    
    @Override
    public void clearUndoState() {
    }

    /**
     * Create the wrapper used for the download.
     * @return an appropriate download wrapper
     */
    protected DownloadWrapper getDownloadWrapper() {
        // Overridable, so a subclass can supply a different wrapper. Each call gets a new one.
        return new DownloadWrapper(templateFileName, downloadDirectoryBase);
    }
    
    /**
     * Get the name of the war file that has been downloaded
     * @return the name of the war file or null if not downloaded
     */
    public String getFileName() {
        return warFileName;
    }
    /**
     * Set the name of the downloaded war file
     * @param name
     */
    public void setFileName(String name) {
        // Changes which file undo will delete.
        warFileName = name;
    }
    /**
     * Set the base reference the download is taken from
     * @param base
     */
    public void setDownloadBase(String base) {
        baseReference = base;
    }
    @Override
    public String getUndoProblem() {
        return null;
    }
}
