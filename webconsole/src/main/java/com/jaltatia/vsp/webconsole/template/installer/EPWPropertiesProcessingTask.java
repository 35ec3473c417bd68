/*
 * Applies a template's EPW properties as one undoable workflow step and keeps enough prior state
 * to reverse it. call saves a copy of the template, the current static routes and the VSP
 * configuration. Then, if the preinstall EPW archive exists on disk and parsing it succeeds, it
 * adds the EPW static routes and runs the EPW utilities over the template. Those utilities rewrite
 * the OVF environment file and may push the template DNS into the network configuration. undo
 * restores the saved routes and reruns the utilities with the saved template copy, while
 * cancelOnCleanup restores the routes and saves the captured VSP configuration back. Both restore
 * paths depend on call having reached saveCurrentConfiguration first.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.action.TemplateParseAction;
import com.jaltatia.vsp.webconsole.action.staticroutes.Route;
import com.jaltatia.vsp.webconsole.action.staticroutes.RouteSetter;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.epw.EPWUtilities;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManager;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManagerImpl;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.NetworkConfigurationDataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class EPWPropertiesProcessingTask implements Serializable, Callable<Boolean>, Undoable, ReportsProgress
{
    private static transient Logger logger = LoggerHelper.getLogger(EPWPropertiesProcessingTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * Template copy taken before EPW values are applied; undo reruns the EPW utilities with it,
     * and while it is null undo only rolls back routes.
     */
    private TemplateBean templateBeforeEpwApplied;
    /**
     * Static routes loaded before EPW routes are added; set to null after each rollback so a
     * second rollback does nothing.
     */
    private Map<String,List<Route>> staticRoutes;
    /**
     * VSP configuration captured before EPW processing; cancelOnCleanup saves it back once and
     * then clears it.
     */
    protected VspConfigurationBean vspConfigBean = null;
    private TemplateBean newTemplateBean;
    
    /**
     * Optional; when set, each failed EPW utility step also posts its exception message here as a
     * log entry.
     */
    private ProgressListener progressListener;
    
    public EPWPropertiesProcessingTask(TemplateBean newTemplateBean)
    {
        this.newTemplateBean = newTemplateBean;
    }
    
    /**
     * Returns true both when EPW work is done and when it is skipped, which happens with no
     * preinstall plugin and no EPW properties, a missing archive, or processEPW returning false;
     * failure is signalled only by TaskException.
     */
    public Boolean call() throws TaskException 
    {
        logger.info("EPWPropertiesProcessingTask");
        logger.info("executeTaskLogic() entered");
        TemplateBean parsedTemplate = newTemplateBean;
        if (parsedTemplate == null) {
            throw new TaskException("Parsed Template is Null. Task cannot proceed.");
        }
        
        // Check for EPW
        if (parsedTemplate.hasPreinstallPlugin() || 
                parsedTemplate.getEpwProps() != null) {
        
            // State is captured before any change is made so undo and cancelOnCleanup have
            // something to restore; a failure to load the VSP configuration ends the task here.
            saveCurrentConfiguration(parsedTemplate);
            // The archive is looked up in the preinstall plugin directory for this template's VSC
            // id inside the data repository.
            String finalDirectory = TemplateBean.getPluginDestination(
                    TemplateConfig.DATA_REPOSITORY, parsedTemplate.getVscId(), null, PluginConstants.pluginType.preinstall.toString() );
            
            TemplateParseAction parseAction = new TemplateParseAction();
            parseAction.setParsedTemplate(parsedTemplate);
            
            String epwPath = finalDirectory + "/" + TemplateConfig.TARGET_EPW_ARCHIVE_NAME;
            if (epwFileExists(epwPath)) {
                parseAction.setEpwZipFileAbsolutePath(epwPath);
                // processEPW(true) must return true before routes and properties are applied; on
                // false the saved state is kept but nothing else changes.
                if (parseAction.processEPW(true)) {
                    _executeTaskLogic(parsedTemplate);
                }
            }        
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public void undo() {
        // Routes are rolled back first, then the EPW utilities run again with the pre-EPW template
        // copy; a TaskException from that rerun is only logged because undo declares no checked
        // exception.
        logger.info("rollbackTaskLogic() entered");
        rollbackStaticRoutes();
        if (templateBeforeEpwApplied != null) {
            try {
                _executeEPWUtilitiesLogic(templateBeforeEpwApplied);
            } catch (TaskException e) {
                logger.error("_executeEPWUtilitiesLogic threw", e);
            }
        }
    }

    
    protected boolean epwFileExists(String filename)
    {
        // Only existence is checked, so a directory at that path also passes.
        return new File(filename).exists();
    }
    
    
    /**
     * save the current configuration on systems to be able to "undo"
     * @throws TaskException 
     */
    private void saveCurrentConfiguration(TemplateBean parsedTemplate) throws TaskException {
        // The template copy and routes are stored before the VSP configuration is loaded, so if
        // that load fails and becomes a TaskException, a later rollback can still restore routes.
        logger.info("saveCurrentConfiguration() entered");
        // save in memory current template
        templateBeforeEpwApplied = parsedTemplate.deepCopy();

        // save current static routes
        setStaticRoutes(RouteSetter.getInstance().loadRoutes());
        
        // save current vsp configuration
        try {
            this.vspConfigBean = TemplateConfig.loadVspConfig();
        }
        catch (Exception e)
        {
            throw new TaskException("Failded to load current vsp configuration");
        }
    }

    /**
     * Convenience method to set static routes.
     *
     * @param staticRoutes - Map of routes.
     */
    public void setStaticRoutes(Map<String,List<Route>> staticRoutes) {
        this.staticRoutes = staticRoutes;
    }


    /**
     * Convenience method to get static routes.
     *
     * @return Map<String,List<Route>> - route to return.
     */
    public Map<String,List<Route>> getStaticRoutes() {
        return this.staticRoutes;
    }


    /**
     *
     * @param templateBean
     * @throws TaskException
     */
    public void _executeTaskLogic(TemplateBean templateBean) throws TaskException {
        logger.info("_executeTaskLogic() entered");
   
            // Routes from the EPW properties go in before the utilities run; if RouteSetter
            // rejects them, the task fails and no template properties are processed.
            if (!RouteSetter.getInstance().addRoutes(templateBean.getEpwProps())) {
                throw new TaskException("Failed to set static routes, invalid properties provided in EPW properties file.");
            }

            _executeEPWUtilitiesLogic(templateBean);
    }    

    /**
     * Runs the EPW utility steps in a fixed order: template properties, proxy, WebLM, then network
     * bridge. Failures of the first three are logged, sent to the progress listener and skipped. A
     * bridge failure aborts with TaskException before the OVF environment file is written or DNS
     * is touched. The same method serves both applying and undoing.
     */
    public void _executeEPWUtilitiesLogic(TemplateBean templateBean) throws TaskException {

        // process properties using the EPW tools.
        logger.info("Processing template properties with EPW utilities...");
        EPWUtilities epwutil = new EPWUtilities();
        // process Template properties.
        try {
            logger.info("setting template properties with EPW value");
            epwutil.processTemplateProperties(templateBean, false);
        } catch (Exception e) {
            logger.warn("Failed to set template properties with EPW value: " + e.getMessage());
            if (progressListener!=null && e.getMessage() != null)
                progressListener.addLog(e.getMessage(), true);
        }

        try {
            logger.info("processing proxy props");
            epwutil.processProxyProps(templateBean);
        } catch (Exception e) {
            logger.warn("Failed processing proxy properties: " + e.getMessage());
            if (progressListener!=null && e.getMessage() != null)
                progressListener.addLog(e.getMessage(), true);
        }

        try {
            logger.info("processing weblm props");
            epwutil.processWebLMProps(templateBean);
        } catch (Exception e) {
            logger.warn("Failed processing weblm properties: " + e.getMessage());
            if (progressListener!=null && e.getMessage() != null)
                progressListener.addLog(e.getMessage(), true);
        }

        try {
            logger.info("collecting the bridge properties with EPW value");
            epwutil.processNetworkBridgeProps(templateBean);
        } catch (Exception e) {
            logger.warn("Failed to collect the bridge properties with EPW value: " + e.getMessage());
            if (progressListener!=null && e.getMessage() != null)
                progressListener.addLog(e.getMessage(), true);
            // Unlike the steps above this one is fatal; only the message is kept, not the original
            // exception.
            throw new TaskException(e.getMessage());
        }


        /*
         * Create OVF-Environment XML file from the processed EPW Properties
         */
        templateBean.createOvfEnvFile();

        // Update Network Manager with new DNS Value
        String defaultDns = getDefaultDNS();

        if(defaultDns == null || "".equals(defaultDns) || "0.0.0.0".equals(defaultDns)){

            NetworkDataBean networkData;
            String templateDefaultDns = templateBean.getProductSectionBean().getDns();

            // The same three empty forms are rejected for the template's DNS value, so a template
            // without DNS leaves the network configuration untouched.
            if (templateDefaultDns != null && !templateDefaultDns.equals("") && !templateDefaultDns.equals("0.0.0.0")){

                NetworkConfigurationManager networkConfigurationManager = new NetworkConfigurationManagerImpl();
                networkData = networkConfigurationManager.load();
                // The unmodified copy is taken before the setters below are called; save then
                // receives both the changed and the original data.
                NetworkDataBean origNetworkData = deepCopy(networkData);

                String dns[] = templateDefaultDns.split(",");

                if( dns != null && dns.length > 0){

                    GeneralNetworkSetting generalNetworkSettings = networkData.getGeneralNetworkSettings();
                    generalNetworkSettings.setPrimaryDns(dns[0]);

                    if ( dns.length > 1){ // Use both primary and secondary DNS
                        generalNetworkSettings.setSecondaryDns(dns[1]);
                    }

                }

                networkConfigurationManager.save(networkData, origNetworkData, false);

            }

        }

    }


    /**
     * Creates and returns a copy of the given bean via serialization.
     * @return A deep copy of NetworkDataBean
     */
    private NetworkDataBean deepCopy(NetworkDataBean networkDataBean) {
       // Copies by writing the bean to an in-memory Java serialization stream and reading it back,
       // so everything it references must be Serializable. An IOException or
       // ClassNotFoundException is logged and null is returned, and that null then reaches save as
       // the original data.
       Object obj = null;
       logger.info("in deepCopy");
       try {
     // Write the object out to a byte array
     ByteArrayOutputStream bos = new ByteArrayOutputStream();
     ObjectOutputStream out = new ObjectOutputStream(bos);
     out.writeObject(networkDataBean);
     out.flush();
     out.close();
     logger.info("wrote to output stream");
     // Make an input stream from the byte array and read
     // a copy of the object back in.
     ObjectInputStream in =
     new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
     obj = in.readObject();
     logger.info("wrote to input stream");
     if (obj == null)
         logger.info("obj after deep copy is null");
     else
         logger.info("deep copy successful");

      }
      catch ( IOException e) {
           logger.error("IOException", e);
      }
      catch (ClassNotFoundException cnfe) {
           logger.error("got exception", cnfe);
      }
      return (NetworkDataBean)obj;
     }


    /**
     * Returns the value of defaultDNS
     * @return The default DNS
     */
    private String getDefaultDNS()
    {
        // Builds the current dom0 DNS as a comma-joined string: primary "a" and secondary "b" give
        // "a,b", either one alone gives just that value, and both null give null. This matches the
        // comma form split from the template DNS.
        NetworkConfigurationDataset ncds = DataManager.getInstance().getNetworkConfigurationDataset();
        NetworkConfigurationBean config = ncds.load();
        String primaryDns = config.getDom0().getPrimaryDNS();
        String secDns = config.getDom0().getSecondaryDNS();
        String defaultDNS = null;
        if (primaryDns != null)
        {
         defaultDNS = primaryDns;
        }
        if (secDns != null)
        {
            if (primaryDns != null)
            {
                defaultDNS += "," + secDns;
            }
            else
            {
                defaultDNS = secDns;
            }

        }
        return defaultDNS;
    }

    /**
     * Convenience method to roll back static routes.
     *
     */
    private void rollbackStaticRoutes() {
        // Restores the routes saved by saveCurrentConfiguration only when some were saved; a
        // failed restore is only logged.
        if (getStaticRoutes() != null) {
            if (logger.isFineEnabled()) {
                logger.fine("Rollback static routes entered...");
            }
            if (!RouteSetter.getInstance().rollback(getStaticRoutes())) {
                logger.warn("Failed to restore static route configuration.");
            }
        }
        // Cleared whether or not the restore worked, so undo followed by cancelOnCleanup restores
        // the routes only once.
        setStaticRoutes(null);
    }


    /**
     * performs cleanup actions in the case the task is cancelled prematurely
     */
    public void cancelOnCleanup() {
        // Unlike undo, this does not rerun the EPW utilities; it restores the routes and writes
        // back the VSP configuration captured at the start of call. Any Throwable from saving is
        // logged, not rethrown.
        logger.info("restoreConfig()-> entered");
        
        // release all static routes applied during this session
        rollbackStaticRoutes();

        if (vspConfigBean != null) {
            try {
                vspConfigBean.save();
            } catch (Throwable t) {
                logger.warn("restoreConfig()-> failed to save vsp config", t);
            }
            // Cleared so that a repeated cleanup does not save again.
            vspConfigBean = null;
        } else {
            logger.info("restoreConfig()-> vspConfigBean is NULL, can not be restored");
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void clearUndoState() {
        /* No undo state needs to be cleared; this does nothing. */
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getUndoProblem() {
        // Nothing blocks undo, so no problem is reported.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
