package com.jaltatia.vsp.webconsole.template.plugin.parser;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.PostinstallPluginData;

import java.io.File;
import java.util.List;

public class PostinstallPluginParser extends BasePluginParser {
	private static Logger logger = LoggerHelper.getLogger(PostinstallPluginParser.class);

	public PostinstallPluginParser() {
		super();
	}

	public PluginDataContainer parse(TemplateBean templateBean) throws TemplateInvalidException {
		if (logger.isFineEnabled()) {
			logger.fine("Entering PostinstallPluginParser.parse");
		}

		PluginDataContainer pluginDataContainer = null;
		String scriptDir;
		String dataDir;
		if (templateBean != null) {
			try {
				/*
				 * At the Global level at which the Postinstall plugins are
				 * allowed we should see only one codehook with type postinstall
				 * in JaltatiaSection
				 */
				List<CodeHookBean> listofCodeHookBean = templateBean.getJaltatiaSectionBean().getCodeHookBeans();
				for (CodeHookBean codeHookBean : listofCodeHookBean) {
					/*
					 * There should be only one plugin with type
					 * 'postinstall' Otherwise we will have to create a list of
					 * PostinstallPluginData and get a List back from the
					 * PluginDataContainer
					 */
					if (codeHookBean.getPluginType().equalsIgnoreCase(PluginConstants.pluginType.postinstall.toString())) {
						if (pluginDataContainer != null) {
							String errorMsg = "There is more than one postinstall plugin in the template.";
							logger.error(errorMsg);
							throw new TemplateInvalidException(errorMsg);
						}
						pluginDataContainer = VspPluginFactory.getFactory().createPluginDataContainer();
						String props;
						PostinstallPluginData pData = VspPluginFactory.getFactory().createPostinstallPluginData();

						String pluginScriptName = codeHookBean.getName();
						scriptDir = TemplateBean.getPluginDestination(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN,
								templateBean.getVscId(), null, codeHookBean.getPluginType());
						dataDir = TemplateBean.getPluginDestination(TemplateConfig.DATA_REPOSITORY,
								templateBean.getVscId(), null, PluginConstants.pluginType.preinstall.toString());
						props = TemplateBean.getAggregatePropertiesFile(templateBean.getVscId());
						String options = null;
						if (codeHookBean.getParameterString() != null && !"".equals(codeHookBean.getParameterString())) {
							options = " " + codeHookBean.getParameterString() + " -d " + dataDir + " -e "
									+ props;
						} else {
							options = " -d " + dataDir + " -e " + props;
						}
						String command = scriptDir
								+ File.separator
								+ pluginScriptName + options;
						pData.setPostinstallExecutionCommand(command);
						pData.setPostinstallExecutionDirectory(scriptDir);
						pluginDataContainer.setPostinstallPluginData(pData);
					}
				}
			} catch (TemplateInvalidException tie) {
				throw tie;
			} catch (Exception e) {
				/*
				 * This should never get executed. If the Bean model is
				 * consistent
				 */
				// log the failure - proceed with nulls
				logger.error("PostinstallPluginParser.parse: error while reading template: " + e);
			}
		} else {
			logger.error("PostinstallPluginParser.parse: templateBean is null");
		}
		// If we haven't found a Postinstall script pluginDataContainer will be
		// null
		if (logger.isFineEnabled()) {
			logger.fine("done with PostinstallPluginParser.parse");
		}
		return pluginDataContainer;
	}
}
