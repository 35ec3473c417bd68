/*
 * Reports whether a VM bean's code hooks include a mid-upgrade plugin that has a name, by scanning
 * the hook list held in its section bean.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;

import java.util.List;

public class CheckForMidUpgradePlugin {

	private static Logger log = LoggerHelper
			.getLogger(CheckForMidUpgradePlugin.class);

	public static boolean midUpgradePluginExists(VMBean vmBean)
	{
		
		List<CodeHookBean> codeHookBeanList = vmBean.jaltatiaSectionBean
				.getCodeHookBeans();

		System.out.println("codehookbeanlist size is "
				+ codeHookBeanList.size());
		log.info("codehookbeanlist size is "
				+ codeHookBeanList.size());
		
		for(CodeHookBean codeHookBean: codeHookBeanList)
		{
			// The scan stops at the first hook whose type matches the midupgrade constant and
			// whose name is non-null, returning true; an empty list or only unnamed matches give
			// false.
			if(codeHookBean.getPluginType().equals(PluginConstants.pluginType.midupgrade
					.toString()) && codeHookBean.getName()!= null)
			{
				return true;
			}
		}
		return false;
	}

}
