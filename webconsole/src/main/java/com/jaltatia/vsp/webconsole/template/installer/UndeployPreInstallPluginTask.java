/*
 * Workflow task that undeploys the preinstall plugin web application through a WarDeployHelper,
 * but only when the provider reports one. The helper is obtained at construction, and its app
 * name, address and credentials are set through the setters, which need to run before call.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Undeploys the preinstall plugin war file if the PreinstallPluginProvider reports one.
 */
public class UndeployPreInstallPluginTask implements  Serializable, Callable<Boolean>
{
    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(UndeployPreInstallPluginTask.class);

    private WarDeployHelper warDeployHelper = null;
    private PreinstallPluginProvider preinstallPluginProvider;

    public UndeployPreInstallPluginTask(PreinstallPluginProvider preinstallPluginProvider)
    {
        this(null, preinstallPluginProvider);
    }

    /**
     * A non-null UrlHelper replaces the helper's own URL helper; the one-argument constructor
     * passes null and keeps the default.
     */
    public UndeployPreInstallPluginTask(UrlHelper forTest, PreinstallPluginProvider preinstallPluginProvider)
    {
        this.preinstallPluginProvider = preinstallPluginProvider;
        warDeployHelper = WarDeployHelperFactory.getInstance();
        if (forTest != null)
        {
            warDeployHelper.setUrlHelper(forTest);
        }
    }

    /**
     *
     * Implements the Callable interface
     *
     * @return true... hmm, there really isn't anything interesting to return here...
     * @throws com.jaltatia.vsp.common.workflow.TaskException
     */
    @Override
    public Boolean call() throws TaskException
    {
        // When the provider reports no preinstall plugin the task does nothing and still returns
        // true.
        if (preinstallPluginProvider.isPreInstallPlugin())
        {
            try{
                warDeployHelper.unDeployWar();
            }catch (Exception ex){
                logger.error("Undeploy war failed", ex);
                // The cause is logged in full, but the TaskException keeps only its localized
                // message.
                throw new TaskException("Undeploy failed:" + ex.getLocalizedMessage());
            }
        }

        return true;
    }

    /**
     * These setters pass values straight to the helper, so they affect the undeploy only when
     * called before call.
     */
    public void setAppName(String appname)
    {
        warDeployHelper.setAppname(appname);
    }

    public void setAddress(String address)
    {
        warDeployHelper.setAddress(address);
    }

    public void setCredentials(String credentials)
    {
        warDeployHelper.setCredentials(credentials);
    }

}
