package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.OptimisticLockException;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.util.Properties;

public class TemplateNetworkConfigurationManager {
	private static Logger logger = LoggerHelper.getLogger(TemplateNetworkConfigurationManager.class);

    /**
     * Asks for the configurable network parameters of the cdom virtual machine (VM)
     * from the parser. The retrieved configurable values are taken from
     * the OVA template installed in the system and displayed for the System 
     * Access screen to be able to capture and reflect their values.
     *  
     * @param config The data repository to hold all the parameters. 
     */
	public void load(NetworkConfigurationBean config) {
		TemplateNetworkConfigurationParser parser = new TemplateNetworkConfigurationParser();
		config.setTemplateConfigurableParameters(parser.retrieveConfigurableNetworkParameters());
	}

	/**
     * Gets a copy of the properties needed to overwrite the OVF environment 
     * properties file embedded in the OVA template that was 
     * read when the template was installed. Fills in the parameter values with 
     * the supplied user network parameter values.
     * 
     * Preconditions:
     *      A template needs to have been installed in order for this to be functional.
     */
    public void save(NetworkConfigurationBean config) throws OptimisticLockException {
        // Null properties mean no template was installed, so nothing is saved.
        Properties ovfProperties = config.getTemplateConfigurableParameters().getProperties();
        if ( ovfProperties == null ) {
            logger.info( "No need to save environment file for template since no template has been installed");
            return;
        }
        // Fill in the properties with current values played in the templateConfigurableParameters.
        TemplateNetworkConfigurationParser parser = new TemplateNetworkConfigurationParser();
        // apply receives the same Properties object that is later passed to updateProperties.
        parser.apply(ovfProperties, config);
        
        // Send the updated network parameters back to the template bean for update into VM. 
        try {
            CurrentlyInstalledTemplateBean installedTemplate = new CurrentlyInstalledTemplateBean();
            TemplateBean templateBean = installedTemplate.getParsedTemplate();
            // Even when properties are present, a null parsed template ends save without writing
            // anything.
            if ( templateBean == null ) {
                logger.info( "Don't save environment file for template since no template has been installed");
                return;
            }
            logger.info( "Going to call TemplateBean.updateProperties()");
            Properties newProperties = templateBean.updateProperties(ovfProperties);
            // The result replaces the stored properties, so a later save starts from them.
            config.getTemplateConfigurableParameters().setProperties(newProperties);
            logger.info( "Done calling TemplateBean.updateProperties()");
        } catch (Exception e) {
            // OptimisticLockException reaches the caller as is. Any other failure is logged at
            // info and reaches the caller wrapped in a RuntimeException.
            if (e instanceof OptimisticLockException) {
                throw (OptimisticLockException)e; // Notify caller of optimistic lock exception.
            } else {
                logger.info("Failed to process template during saving the template environment file.", e);
                throw new RuntimeException("Failed to process template during saving the template environment file.", e);
            }
        }
    }

}
