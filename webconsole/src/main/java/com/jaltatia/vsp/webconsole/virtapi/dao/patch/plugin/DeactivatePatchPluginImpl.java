/*
 * Deactivates a patch by running the configured code hook with the patch's arguments through the
 * shared invoke logic. Before the run it logs the hook name, patch ID, patch file and product ID.
 * After the run it logs the exit code and both output streams. A timeout, error or non-zero exit
 * throws PatchException from invoke, so the second log entry follows only a successful run.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.DeactivatePatchPlugin;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

/**
 * This class implements DeactivatePatchPlugin interface.
 */
public class DeactivatePatchPluginImpl extends PatchPluginBase implements
		DeactivatePatchPlugin  {
	
	private static Logger logger = LoggerHelper.getLogger(DeactivatePatchPluginImpl.class); 
	private static final long serialVersionUID = 1L;

	/**
	 * The code hook supplies the script name, working directory, VM ID and extra parameters that
	 * invoke uses.
	 */
	public DeactivatePatchPluginImpl(CodeHookBeanExt codeHookBean) {
		super(codeHookBean);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.bean.patch.plugin.DeactivatePatchPlugin#deactivate(com.jaltatia.vsp.webconsole.bean.patch.PatchBean)
	 */
	@Override
	public void deactivate(PatchBean patch) throws PatchException {
		if (logger.isInfoEnabled()) {
			logger.info("Calling plugin " + getCodeHookBean().getName() + 
					" to deactivate patch (patchID:" + patch.getID() + ", patchFile:" + patch.getPatchFile() + " for " + patch.getProductID());
		}
		// Passes no caller parameter, so the arguments come only from the hook and the patch.
		CommandExecutorOutput output = invoke(patch);
		if(logger.isInfoEnabled()) {
			logger.info("Done Calling plugin. exitCode:" + output.getExitValue() + ", stdout:" + output.getOutput() + ", stderr:" + output.getError());
		}
	}

}
