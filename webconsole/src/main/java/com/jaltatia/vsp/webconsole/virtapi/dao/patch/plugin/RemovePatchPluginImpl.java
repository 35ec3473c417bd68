/*
 * Runs the remove hook for one patch through invoke from PatchPluginBase and logs the exit code,
 * stdout and stderr.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.RemovePatchPlugin;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

public class RemovePatchPluginImpl extends PatchPluginBase implements RemovePatchPlugin {

    private static Logger logger = LoggerHelper.getLogger(RemovePatchPluginImpl.class);

    private static final long serialVersionUID = 1L;

    public RemovePatchPluginImpl(CodeHookBeanExt codeHookBean) {
        super(codeHookBean);
    }

    @Override
    public void remove(PatchBean patch) throws PatchException {
        // call plugin
        if (logger.isInfoEnabled())
            logger.info("Calling plugin " + getCodeHookBean().getName()
                    + " to remove patch (patchID:" + patch.getID()
                    + ", patchFile:" + patch.getPatchFile()
                    + " for " + patch.getProductID());

        // Invoked with the patch alone, without the "-s" arguments the query plugin passes.
        CommandExecutorOutput output = invoke(patch);

        if (logger.isInfoEnabled())
            logger.info("Done Calling plugin. exitCode:"
                    + output.getExitValue() + ", stdout:"
                    + output.getOutput() + ", stderr:"
                    + output.getError());
    }
}
