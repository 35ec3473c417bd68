/*
 * Installs an OVF template without user interaction. startInstall parses the OVF into a
 * TemplateBean and, when a properties file is given, overrides its OVF property values from that
 * file. It then makes sure the template repository directory exists, fills in the bean's location
 * fields, builds a template install workflow through the shared static locator and starts it.
 * Every failure inside startInstall is logged, not thrown. Callers learn the outcome only through
 * that workflow, whose progress inProgress reports.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.VspSupportedMediaTypes;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.epw.EPWUtilities;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SilentInstall
{
    private static Logger logger = LoggerHelper.getLogger(SilentInstall.class);

    private String ovfFilename;
    private String ovfPath;
    private String propsPath;
    private boolean local;

    /**
     * Set by startInstall once the OVF is parsed and readable by subclasses afterwards; null
     * before that.
     */
    protected TemplateBean templateBean;

    public SilentInstall(String ovfFilename, String ovfPath, String propsPath, boolean local)
    {
        logger.info("Created. ovfPath=" + ovfPath + " propsPath=" + propsPath);
        this.ovfFilename = ovfFilename;
        this.ovfPath = ovfPath;
        this.propsPath = propsPath;
        this.local = local;
    }

    public void startInstall() throws Exception
    {
        logger.info("startInstall");

        try
        {
            TemplateParser templateParser = new TemplateParser();
            templateBean = templateParser.process(ovfPath);

            // Stays null when no properties path was given, so the template then gets null EPW
            // properties.
            Properties props = null;

            if (propsPath != null)
            {
                // The returned Properties holds only the keys that matched no OVF property,
                // because each matched key is removed while updating.
                props = updateTemplateWithProperties(templateBean, propsPath);
            }

            if (logger.isInfoEnabled())
            {
                logger.info("parsedTemplate consists of " + templateBean.getProductSectionBean().getProduct());
            }

            String templateRepositoryLocn = TemplateConfig.getTemplateRepositoryLocation(this.ovfFilename);

            // When the directory neither exists nor can be created, no workflow is built and
            // nothing further is logged.
            if (createTemplateDir(templateRepositoryLocn))
            {
                logger.info("The directory " + templateRepositoryLocn + " has been created");

                templateBean.setLocationFile(ovfPath);
                // The directory part of the OVF path becomes both the bean's location URL and the
                // download path handed to the workflow.
                String downloadPath = FileUtil.getFilePath(ovfPath);
                templateBean.setLocationURL(downloadPath);
                templateBean.setIsLocalTemplate(this.local);

                // Adjust the templatePath according to the template installation repository directory
                if ( templateBean.getIsLocalTemplate() ) {
                    // For a local template the location file becomes the repository directory
                    // joined with the OVF's file name, e.g. a path ending in x.ovf maps to the
                    // repository location plus separator plus x.ovf.
                    templateBean.setLocationFile(templateRepositoryLocn + File.separator + 
                            FileUtil.getFileNameFromPath(templateBean.getLocationFile()));
                }

                checkNetworkConfiguration(templateBean);

                // Network bridge setup is best effort: any error here is logged and the install
                // goes on with default network settings.
                try
                {
                    templateBean.setEpwProps(props);

                    EPWUtilities epw = new EPWUtilities();
                    epw.processNetworkBridgeProps(templateBean);
                }
                catch (Exception e)
                {
                    logger.error("Error during call to setting networking properties. Continuing using default network settings -" + e.getMessage());
                }

                // The static locator throws if the current workflow is running, cancelling,
                // rolling back or handling a failure; that exception is caught below and only
                // logged.
                TemplateInstallWorkflow workflow = TemplateInstallWorkflowLocator.createNewWorkflow(
                    ovfPath,
                    downloadPath,
                    templateBean,
                    null,
                    "",
                    null,
                    VspSupportedMediaTypes.vspserver.toString(),
                    "",
                    null,
                    false);

                startWorkflow(workflow);
            }
        }
        catch (Throwable t)
        {
            // Catching Throwable means no error of any kind propagates out of startInstall to its
            // caller.
            logger.error("SilentInstall error", t);
        }
    }

    /**
     * A subclass can override this to change how the built workflow is launched instead of
     * starting it directly.
     */
    protected void startWorkflow(TemplateInstallWorkflow workflow) throws Exception
    {
        workflow.start();
    }

    /**
     * check if the directory exists or otherwise created
     *
     * @param dir the directory path
     * @return true if the directory is created successfully
     */
    protected boolean createTemplateDir(String dir)
    {
        if (new File(dir).exists())
        {
            return true;
        }
        else
        {
            return FileUtil.createDirectory(dir);
        }
    }

    protected void checkNetworkConfiguration(TemplateBean templateBean)
    {
        templateBean.getProductSectionBean().checkNetworkConfiguration();

    }

    /**
     * The locator keeps its workflow in a static field, so this fresh instance sees the workflow
     * startInstall created, or a newly made default one if none exists yet.
     */
    public boolean inProgress()
    {
        return new TemplateInstallWorkflowLocator().getWorkflow().isWorkflowInProgress();
    }


    /**
     * Loads the file and logs every pair. It writes matching values into the product-level
     * properties (unprefixed keys) and into each VM's properties (keys prefixed with the VM name
     * and separator), removing each used key. Whatever remains is logged as ignored and returned.
     * A read failure is logged and leaves unchanged properties at their template defaults; the
     * stream is closed in finally.
     */
    private Properties updateTemplateWithProperties(TemplateBean template, String propsPath)
    {
        logger.info("updateWithProperties: from " + propsPath);
        Properties props = new Properties();

        FileInputStream fis=null;
        try
        {
            fis = new FileInputStream(propsPath);
            props.load(fis);

            logger.info("Read the following properties");
            for (Object k : props.keySet())
            {
                logger.info(k + "=" + props.getProperty((String)k));
            }

            for (PropertyBean pb : template.getProductSectionBean().getPropertyBeans())
            {
                updatePropBeanIfPresent(pb, "", props);
            }

            for (VMBean vm : template.getVmBeans())
            {
                // For a VM named db and a property key port, the looked-up key is db, then the
                // separator, then port.
                String prefix = vm.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR;
                for (PropertyBean pb : vm.getProductSectionBean().getPropertyBeans())
                {
                    updatePropBeanIfPresent(pb, prefix, props);
                }
            }

            if (props.size() > 0)
            {
                logger.error("The following properties were not found in the template (so were ignored):");
                for (Object k : props.keySet())
                    logger.error(k);
            }
        }
        catch (Exception ex)
        {
            logger.error("updateWithProperties failed (will proceed with tempate defaults)", ex);
        }
        finally
        {
            if (fis != null)
            {
                try { fis.close(); } catch (Exception ex) { }
            }
        }

        return props;
    }



    /**
     * Replaces pb's value with the file's value for prefix plus key and removes that key from
     * props, so the leftover entries mark unused settings; a key absent from the file leaves pb
     * unchanged.
     */
    private void updatePropBeanIfPresent(PropertyBean pb, String prefix, Properties props)
    {
        String key = prefix + pb.getKey();
        if (props.containsKey(key))
        {
            logger.info("Updating property " + key +
                " (from " + pb.getValue() +
                " to " + props.getProperty(key) + ")");

            pb.setValue(props.getProperty(key));
            props.remove(key);
        }
        else
        {
            logger.info("OVF property " + key + " unchanged (not in prop file)");
        }
    }
}
