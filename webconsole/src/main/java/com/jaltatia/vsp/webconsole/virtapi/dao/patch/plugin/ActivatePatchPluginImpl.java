/*
 * Activates a patch by running the configured code hook with the patch's arguments through the
 * shared invoke logic. Before the run it logs the hook name, patch ID, patch file and product ID.
 * After the run it logs the exit code and both output streams. Failures surface as PatchException
 * from invoke, so the second log entry appears only after a successful run.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.ActivatePatchPlugin;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

/**
 * This class implements ActivatePatchPlugin interface.
 */
public class ActivatePatchPluginImpl extends PatchPluginBase implements
		ActivatePatchPlugin  {

	private static Logger logger = LoggerHelper.getLogger(ActivatePatchPluginImpl.class); 
	private static final long serialVersionUID = 1L;

	/**
	 * The code hook supplies the script name, working directory, VM ID and extra parameters used
	 * by invoke.
	 */
	public ActivatePatchPluginImpl(CodeHookBeanExt codeHookBean) {
		super(codeHookBean);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.bean.patch.plugin.ActivatePatchPlugin#activate(com.jaltatia.vsp.webconsole.bean.patch.PatchBean)
	 */
	@Override
	public void activate(PatchBean patch) throws PatchException {
		if (logger.isInfoEnabled()) {
			logger.info("Calling plugin " + getCodeHookBean().getName() + 
					" to activate patch (patchID:" + patch.getID() + ", patchFile:" + patch.getPatchFile() + " for " + patch.getProductID());
		}
		// Passes no caller parameter, so the arguments come only from the hook and the patch.
		CommandExecutorOutput output = invoke(patch);
		if(logger.isInfoEnabled()) {
			logger.info("Done Calling plugin. exitCode:" + output.getExitValue() + ", stdout:" + output.getOutput() + ", stderr:" + output.getError());
		}
	}

}
