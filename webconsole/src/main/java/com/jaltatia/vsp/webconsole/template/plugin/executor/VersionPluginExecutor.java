/*
 * Runs a detailed-version script like its parent, but replaces a null or blank result, including
 * the null returned for a null executable, with a fixed "not available" message. Non-zero exits
 * still throw. Only the one-argument script form is changed.
 */
package com.jaltatia.vsp.webconsole.template.plugin.executor;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import org.apache.commons.lang.StringUtils;

public class VersionPluginExecutor extends BasePluginExecutor {
   
	private static Logger logger = LoggerHelper.getLogger(VersionPluginExecutor.class);

	@Override
	public String executeShellScript(String[] pluginExecutable) throws Exception {
		if (logger.isFineEnabled()) logger.fine("Entering executeShellScript");
		String detailedVersion = null;
		if (StringUtils.isBlank(detailedVersion = super.executeShellScript(pluginExecutable)))
			detailedVersion = "Detailed Version information not available.";
		return detailedVersion;
	}	

}
