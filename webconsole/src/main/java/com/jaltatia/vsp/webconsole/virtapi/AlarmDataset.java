/*
 * Reads and writes alarm settings, which are kept as template configurable parameters. load builds
 * a fresh AlarmConfigurationBean whose parameters are picked out by an AlarmPropertyMatcher. save
 * flattens the edited global and per-VM parameters into one list, passes it to
 * TemplateBean.applyProperties, and stores the resulting Properties back on the same bean.
 */
package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.AlarmConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.OptimisticLockException;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;
import com.jaltatia.vsp.webconsole.util.alarm.AlarmPropertyMatcher;
import com.jaltatia.vsp.webconsole.virtapi.exception.StorageException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AlarmDataset extends Dataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(AlarmDataset.class);

    public AlarmConfigurationBean load() throws StorageException {

        AlarmConfigurationBean config = new AlarmConfigurationBean();
        // Each call builds a new bean, so nothing is cached between loads.
        config.setTemplateConfigurableParameters(TemplateBeanHelper.getTemplateConfigurableParameters(new AlarmPropertyMatcher()));
        return config;
    }

    public void save(AlarmConfigurationBean config) throws OptimisticLockException, StorageException {
        logger.info("Saving Alarm Configuration in environment file.");
        List<PropertyBean> updatedProps = new ArrayList<PropertyBean>();
        // Global parameters go first, then each VM's parameters in list order; all of them land in
        // one flat list that is applied in a single call.
        updatedProps.addAll(config.getTemplateConfigurableParameters().getGlobalParameters());
        for (VMConfigurableParametersBean bean : config.getTemplateConfigurableParameters().getVmParameters()) {
            updatedProps.addAll(bean.getParameters());
        }

        Properties newProperties = TemplateBean.applyProperties(updatedProps);
        // On a null result the bean keeps its previous properties and the success message is not
        // logged.
        if(newProperties != null){
            config.getTemplateConfigurableParameters().setProperties(newProperties);
            logger.info("Alarm Configuration has been saved in environment file.");
        }

    }
}
