/*
 * Deploys the pre-install plugin web application for a template through a WarDeployHelper, and
 * controls whether its popup is shown. The call method clears out any earlier deployment and
 * copies the template file into the plugin data area. It then deploys the war and, only on
 * success, turns the popup on through the shared PreinstallPluginProvider. Undo and cancel both
 * turn the popup off. Undo also undeploys the war on a background thread and deletes the plugin
 * data directory.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class DeployPreInstallPluginTask implements Serializable, Callable<Boolean>, Cancelable, Undoable {
    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(DeployPreInstallPluginTask.class);

    /**
     * Comes from the factory. All setters below and the background undeploy thread share this
     * helper.
     */
    private WarDeployHelper warDeployHelper = null;
    private String templateLocationFile;
    private TemplateBean templateBean;
    private PreinstallPluginProvider preinstallPluginProvider;
    

    public DeployPreInstallPluginTask(String templateLocationFile, TemplateBean templateBean, PreinstallPluginProvider preinstallPluginProvider) {
        this(null, templateLocationFile, templateBean, preinstallPluginProvider);
    }

    /**
     * A non-null UrlHelper replaces the helper's own. A null one keeps the factory default.
     */
    public DeployPreInstallPluginTask(final UrlHelper forTest, String templateLocationFile, TemplateBean templateBean, PreinstallPluginProvider preinstallPluginProvider){
        this.templateLocationFile = templateLocationFile;
        this.templateBean = templateBean;
        this.preinstallPluginProvider= preinstallPluginProvider;
        warDeployHelper = WarDeployHelperFactory.getInstance();
        if (forTest != null) warDeployHelper.setUrlHelper(forTest);


    }

    @Override
	public Boolean call() throws TaskException {

        // This always replaces any war location set earlier through setWarLocation with the
        // provider's plugin name.
        warDeployHelper.setWarfile(preinstallPluginProvider.getPreinstallPluginName());

        try {
            // Any previous deployment is removed first. Failures here, such as nothing being
            // deployed yet, are ignored.
            warDeployHelper.unDeployWar();
        }
        catch (Exception e){
        }

        String preinstallDataDir = null;
        try {
            preinstallDataDir = getPreinstallDataDir();
            // The template file is copied only when a location was given. A failed copy is only
            // logged and does not stop the deploy.
            if(templateLocationFile != null) {
                FileUtils.copyFileToDirectory(new File(templateLocationFile), new File(TemplateConfig.DATA_REPOSITORY + "/" + templateBean.getVscId() + "/plugins/pre-install/"));
            }
        } catch (Exception e){
            logger.error("Unable to save the ovf file into " + preinstallDataDir + " - " + e.getMessage());
        }

        try {
            // Only a deploy failure stops the task. The popup flag below is then never set.
            warDeployHelper.deployWar();
        }
        catch (Exception ex){
            logger.error("Deploy war failed", ex);
            throw new TaskException("Deploy failed:" + ex.getLocalizedMessage());
        }

        // Set last, so the popup is requested only after a successful deploy.
        preinstallPluginProvider.setShouldShowPreinstallPopUp(true);
        return true;
    }

    @Override
	public void undo() {

        // The flag is read before it is cleared, so the wait below happens only if the popup had
        // been requested.
        boolean wasPopUpDisplayed =  preinstallPluginProvider.isShouldShowPreinstallPopUp();

        // When we roll back we first want to stop the pre-install popup
        preinstallPluginProvider.setShouldShowPreinstallPopUp(false);

        // We need to wait if the popup was displayed
        if (wasPopUpDisplayed){
            try {
                Thread.sleep(5000);
            } catch (Exception e){
                
            }
        }
        // Undeploying runs on its own thread, so undo returns without waiting for it to finish.
        new UndeployWar().start();

        String preinstallDataDir = null;
        try {
            preinstallDataDir = getPreinstallDataDir();
            // Deletes the whole plugin data directory without reporting missing files.
            FileUtils.deleteQuietly(new File(preinstallDataDir));
        } catch (Exception e){
            logger.error("Unable to delete the ovf file in " + preinstallDataDir + " directory -" + e.getMessage());
        }

    }

    private String getPreinstallDataDir() {
        return TemplateBean.getPluginDestination(TemplateConfig.DATA_REPOSITORY , templateBean.getVscId(), null, PluginConstants.pluginType.preinstall.toString());
    }

    public void setAppName(String appname){
        warDeployHelper.setAppname(appname);
    }

    public void setWarLocation(String fullpath){
        warDeployHelper.setWarfile(fullpath);
    }

    public void setAddress(String address){
        warDeployHelper.setAddress(address);
    }

    public void setCredentials(String credentials){
        warDeployHelper.setCredentials(credentials);
    }

    public String getDeployUrl(){
        return warDeployHelper.getDeployUrl();
    }

    public String getUndeployUrl(){
        return warDeployHelper.getUndeployUrl();
    }

    /**
     * An inner, non-static class, so it uses the enclosing task's helper. Its failures are only
     * logged.
     */
    public class UndeployWar extends Thread {
        @Override
		public void run(){
            try {
                warDeployHelper.unDeployWar();
            }
            catch (Exception ex){
                logger.error("Undeploy war failed, perhaps already undeployed -", ex);
            }
        }
    }

    @Override
    public void cancel (){
        logger.info("cancelTask: try close the popup");
        preinstallPluginProvider.setShouldShowPreinstallPopUp(false);
        
    }

    /**
     * @see com.jaltatia.vsp.common.workflow.Undoable#getUndoProblem()
     */
    @Override
    public String getUndoProblem() {
        return null;
    }

    /**
     * @see com.jaltatia.vsp.common.workflow.Undoable#clearUndoState()
     */
    @Override
    public void clearUndoState() {
    }
}
