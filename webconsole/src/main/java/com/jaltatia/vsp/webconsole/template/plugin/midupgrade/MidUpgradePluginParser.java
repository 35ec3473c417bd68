package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable that parses the ovf to get the information needed to construct the command that will execute the plugin
 */

public class MidUpgradePluginParser implements Callable<String> {


    private VMBean vmBean;
    String virtualSystemCollectionId;
    private static Logger logger = LoggerHelper
            .getLogger(MidUpgradePluginParser.class);


    /**
     * Constructor. Takes the vmBean from the ovf that was used to load the vm being upgraded as well as the virtual system collection id.
     * @param vmBean the vmBean from the ovf that was used to load the vm being upgraded
     * @param virtualSystemCollectionId the id of the virtual system collection
     */
    public MidUpgradePluginParser(VMBean vmBean, String virtualSystemCollectionId){

        this.vmBean=vmBean;
        this.virtualSystemCollectionId=virtualSystemCollectionId;
        // Fails at construction when no midupgrade hook with a name exists, so no task list is
        // built around a missing plugin.
        if(false == CheckForMidUpgradePlugin.midUpgradePluginExists(vmBean))
        {
            logger.error("mid-upgrade plugin does not exist or does not have an executable name");
            throw new RuntimeException("mid-upgrade plugin does not exist or does not have an executable name");
        }

    }

    /**
     * Uses the vmBean to get the plugin data and to format it into a command line
     * @return the formatted command line
     */
    @Override
    public String call(){
        List<CodeHookBean> codeHookBeanList = vmBean.getJaltatiaSectionBean().getCodeHookBeans();

        CodeHookBean codeHookBean = null;
        // Takes the first hook whose type is midupgrade. The name is not checked again here.
        for(CodeHookBean thisCodeHookBean : codeHookBeanList)
        {
            if(thisCodeHookBean.getPluginType().equals(PluginConstants.pluginType.midupgrade
                    .toString()))
            {
                codeHookBean = thisCodeHookBean; 
                break;
            }
        }
        
        if( codeHookBean == null )
        	throw new RuntimeException("codehook bean does not contain the mid-upgrade plugin");
            

        // The script directory is derived from the installed OVF location, the collection id, the
        // VM name and the plugin type.
        String scriptDir = TemplateBean.getPluginDestination(
                    TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN,
                    virtualSystemCollectionId,
                    vmBean.getName(),
                    codeHookBean.getPluginType());
        String paramString = (null == codeHookBean.getParameterString()) ? "" : codeHookBean.getParameterString();

        // Returns the quoted full script path followed by one space and the parameter string.
        // Example: directory /p, name run.sh and no parameters give "'/p/run.sh' ".
        return shellQuote(scriptDir + File.separator + codeHookBean.getName()) + " " + paramString;

    }

    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


}
