/*
 * Runs a query hook, through invoke from PatchPluginBase, either with "-s status" for one patch or
 * with "-s installed" for the whole system, and turns its standard output into a PatchBean or an
 * array of patch IDs.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchErrors;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.QueryPatchPlugin;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.patch.PatchListParser;
import com.jaltatia.vsp.webconsole.util.patch.StatusParser;

import java.util.ArrayList;
import java.util.List;

public class QueryPatchPluginImpl extends PatchPluginBase implements QueryPatchPlugin {

    private static Logger logger = LoggerHelper.getLogger(InstallPatchPluginImpl.class);

    private static final long serialVersionUID = 1L;

    public QueryPatchPluginImpl(CodeHookBeanExt codeHookBean) {
        super(codeHookBean);
    }

    @Override
    public PatchBean queryPatch(PatchBean patch) throws PatchException {
        // call plugin
        if (logger.isInfoEnabled())
            logger.info("Calling plugin " + getCodeHookBean().getName()
                    + " to query patch (patchID:" + patch.getID()
                    + ", patchFile:" + patch.getPatchFile()
                    + " for " + patch.getProductID());

        String PARAMS = "-s status";
        CommandExecutorOutput output = invoke(patch, PARAMS);

        if (logger.isInfoEnabled())
            logger.info("Done Calling plugin. exitCode:"
                    + output.getExitValue() + ", stdout:"
                    + output.getOutput() + ", stderr:"
                    + output.getError());

        // check the plugin return code
        if (output.getExitValue() == 0) {
            PatchBean bean = StatusParser.parse(output.getOutput());

            // Example: the status output has no ID and the patch ID is "p1", so the bean gets
            // "p1". With a null patch ID, the patch file name is used instead.
            if(bean.getID() == null) {
                if(patch.getID() != null) {
                    bean.setID(patch.getID());
                } else {
                    bean.setID(patch.getPatchFile());
                }
            }

            if(bean.getID() == null) {
                throw new PatchException(PatchErrors.WrongPatchStatusFormat);
            }

            if(bean.getState() == null) {
                throw new PatchException(PatchErrors.WrongPatchStatusFormat);
            }

            // Both a null array and an empty array fail the check.
            if(bean.getSupportedPluginActions() == null || bean.getSupportedPluginActions().length == 0) {
                throw new PatchException(PatchErrors.WrongPatchStatusFormat);
            }

            return bean;
        } else {
            return null;
        }
    }

    @Override
    public String[] queryInstalledPatches() throws PatchException {
        String PARAMS = "-s installed";
        CommandExecutorOutput output = invoke(null, PARAMS);

        if(output == null)
            return null;

        List<PatchBean> results = new ArrayList<PatchBean>();

        // check the plugin return code
        if (output.getExitValue() == 0) {
            return PatchListParser.parse(output.getOutput());
        } else {
            return null;
        }
    }
}
