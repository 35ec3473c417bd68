/*
 * Prepares a template install for its pre-install web plugin. It first writes the template's OVF
 * environment file. It then looks through the template's web hooks for ones typed "pre-install".
 * For each such hook that is allowed to run in the current install or upgrade mode, it marks the
 * shared PreinstallPluginProvider as having a plugin, stores the plugin's launch URL there,
 * creates the plugin data directory and copies files into it. On rollback it asks the HA command
 * executor to refresh VMs when HA is running, then writes an audit entry.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.WebHookBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Callable;

public class CheckForPreInstallPluginTask  implements Serializable, Callable<Boolean>, Undoable {

    private static final long serialVersionUID = 1L;
    

    private static transient Logger logger = LoggerHelper.getLogger(CheckForPreInstallPluginTask.class);
    /**
     * Must be non-null when call runs, otherwise the task fails at once.
     */
    private TemplateBean parsedTemplate;
    /**
     * Starts as TemplateConfig.DATA_REPOSITORY. It is the base for the plugin data directory and
     * can be replaced through setFilesBase before call runs.
     */
    private String filesBase = null;
    /**
     * Shared with later workflow steps. This task only writes the plugin flag and URL to it.
     */
    private PreinstallPluginProvider preinstallPluginProvider;
    /**
     * Used only to tag audit log lines.
     */
    private String user;
    /**
     * Passed to the plugin as the SP_CTX_FILENAME URL parameter.
     */
    private String spContextFilePath;
    /**
     * When true, hooks that do not allow running on upgrade are skipped.
     */
    private boolean isUpgrade;

    public CheckForPreInstallPluginTask(TemplateBean parsedTemplate, boolean isUpgrade, PreinstallPluginProvider preinstallPluginProvider, String user, String spContextFilePath) {
        this.parsedTemplate = parsedTemplate;
        this.isUpgrade = isUpgrade;
        this.preinstallPluginProvider = preinstallPluginProvider;
        this.user = user;
        filesBase = TemplateConfig.DATA_REPOSITORY;
        this.spContextFilePath = spContextFilePath;
    }

    public Logger getTaskLogger() {
        return logger;
    }


    @Override
	public Boolean call() throws TaskException {

        if (parsedTemplate == null) {
            throw new TaskException("Parsed Template is Null. Task cannot proceed.");
        }
        

        try {
            // The environment file is written before any hook is examined. If writing it fails,
            // the task stops before the provider or the file system is touched.
            createOvfEnvFile(parsedTemplate);
        } catch(Exception e){
            logger.error("exception from createOvfEnvFile: ", e);
            throw new TaskException("could not create aggregate properties file");
        }


        logger.info("parsedTemplate: " + parsedTemplate);

        // A missing section, a null hook list or an empty hook list all fall through to return
        // true, leaving the provider unchanged.
        if(parsedTemplate.getJaltatiaSectionBean() != null && parsedTemplate.getJaltatiaSectionBean().getWebHookBeans() != null && parsedTemplate.getJaltatiaSectionBean().getWebHookBeans().size() > 0 ){
            for (int i=0; i<parsedTemplate.getJaltatiaSectionBean().getWebHookBeans().size(); i++){
                final WebHookBean whb = parsedTemplate.getJaltatiaSectionBean().getWebHookBeans().get(i);
                // Matches the exact text "pre-install". A hook with a null plugin type is
                // skipped.
                if ("pre-install".equals(whb.getPluginType())) {
                    // For example, on an upgrade a pre-install hook with runOnUpgrade false is
                    // only logged. A fresh install runs it whatever that flag is.
                    if (isUpgrade && !whb.isRunOnUpgrade() ) {
                        logger.info("OVF specified not to launch preinstall on Upgrade");
                    }
                    else {
                        logger.info("I found the plugin");
                        // Every matching hook sets the flag and the URL again.
                        preinstallPluginProvider.setPreInstallPlugin(true);
                        // The directory depends only on the files base, the template's VSC id and
                        // the pre-install plugin type, so every matching hook uses the same
                        // directory.
                        final String dataDir = TemplateBean.getPluginDestination(filesBase, parsedTemplate.getVscId(), null, PluginConstants.pluginType.preinstall.toString());
                        String props = TemplateBean.getAggregatePropertiesFile(parsedTemplate.getVscId());
                        
                        // The URL is built from the hook's own URL and parameter string, and
                        // points the plugin's completion callback at this console.
                        preinstallPluginProvider.setPreInstallPluginURL(getCompletePluginURL(whb, dataDir, props));

    
                        // Errors creating the directory or copying files are logged and stop the
                        // task with a TaskException.
                        try {
                            final File directory = new File(dataDir);
                            // If the directory already exists, it is not re-created or made
                            // writable, but files are still copied into it.
                            if (!directory.exists() ) {
                                final boolean response = directory.mkdirs();
                                if (response) {
                                    // Write access for all users is set only on a directory this
                                    // task created.
                                    FileUtil.makeWriteableByAll(dataDir);
                                } else {
                                    final String message = "could not create the directory " + dataDir;
                                    // Caught by the catch below, which logs it and throws a
                                    // TaskException.
                                    throw new TaskException(message);
                                }
                            }
                            // Copies into the absolute path of the directory, so a relative files
                            // base resolves against the process working directory.
                            new PluginHelper().copyAsgFilesToPluginDir(directory.getAbsolutePath());
    
    
                        }
                        catch(Exception e) {
                            final String message = "caught exception attempting to create directory " + dataDir;
                            logger.error(message, e);
                            throw new TaskException(message);
                        }

                    }
                }
            }
        }
        return true;
    }

	@Override
	public void undo() {
        // Rollback does not delete the plugin directory or reset the provider. It only refreshes
        // HA-managed VMs and audits the result.
        logger.info("Rollback starts for CheckforPreinstallPlugin ");
        final HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();

        try {
            // The refresh runs only when the HA executor reports it is running. Any failure,
            // including from isRunning, is logged and ignored so that rollback always reaches the
            // audit entry.
            if (haExecutor.isRunning()) {
                logger.info("Executing HA_REFRESH command");
                haExecutor.refreshVMs();
            }
        } catch (Exception e) {
            String msg = "Error occured during HA_REFRESH command execution: " + e.getMessage();
            logger.error(msg);
        }

        addAuditLog("Rollback completed . .");
        logger.info("Rollback finishes for CheckforPreinstallPlugin");
    }

    @Override
    public void clearUndoState() {
    }

    public void addAuditLog(String message){
        // Audit lines go through the normal task logger, prefixed with the audit tag and the user
        // name.
        logger.info(TemplateConfig.VSP_WEBCONSOLE_AUDIT_LOG+"- User : "+user+" -" + message);
    }

    
    protected String getCompletePluginURL(WebHookBean whb, String dataDir, String props){
        String urlParams = 
            "?complete=http://localhost:8080/webconsole/precomplete&directory=" + dataDir + "&env=" + props + 
            "&" + "SP_CTX_FILENAME" + "=" + spContextFilePath + 
            (whb.parameterString != null && whb.parameterString.length() > 0 ? "&"+ whb.parameterString : "");
        logger.info("getCompletePluginURL: /preweb/" + whb.getUrl() + urlParams);
		return "/preweb/" + whb.getUrl() + urlParams;
	}

    /**
     * Kept as a protected method so a subclass can replace the real file write.
     */
    protected void createOvfEnvFile(TemplateBean parsedTemplate) throws Exception{
        parsedTemplate.createOvfEnvFile();
    }

    /**
     * @see com.jaltatia.vsp.common.workflow.Undoable#getUndoProblem()
     */
    @Override
    public String getUndoProblem() {
        return null;
    }

    /**
     * Takes effect only if called before call, because the directory path is computed during call.
     */
    protected void setFilesBase(String dir){
        filesBase = dir;
    }

}
