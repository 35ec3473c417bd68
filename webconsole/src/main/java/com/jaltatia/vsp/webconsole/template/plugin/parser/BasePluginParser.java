package com.jaltatia.vsp.webconsole.template.plugin.parser;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.JaltatiaSectionBean;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.ReferencesBean;
import com.jaltatia.vsp.webconsole.template.SanityHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * BasePluginParser contains a common functionality used by all plugin
 * parsers.<br>
 * All plugin parsers (preinstall, postinstall, version, upgrade etc
 * should extend this class.
 */
public class BasePluginParser implements VspPluginParser {

	private Logger logger = LoggerHelper.getLogger(BasePluginParser.class);

	public BasePluginParser() {
		// nothing to do yet - this class is meant to be extended
	}

	public PluginDataContainer parse(TemplateBean templateBean) throws TemplateInvalidException {
		// This method should NOT be used.
		// This class is provided as a base class
		// to be extended by all other Parsers
		return null;
	}

	/*
	 * This concrete method is available to build ListOfPluginReferences
	 * and will be used by some of the Parsers.
	 */
	public Map<String,List<DownloadedPluginBean>> getListOfPluginBeans(TemplateBean templateBean) {

		if (logger.isFineEnabled()) {
			logger.fine("Entering getListOfPluginReferences");
		}
		
		Map<String,List<DownloadedPluginBean>> mapOfpluginBeans =
				new HashMap<String,List<DownloadedPluginBean>>();
		ReferencesBean referencesBean;
		if (templateBean == null ||
				(referencesBean = templateBean.getReferencesBean()) == null) {
			// Return an empty map
			return mapOfpluginBeans;
		}

		JaltatiaSectionBean globalJaltatiaSectionBean = templateBean.getJaltatiaSectionBean();
		List<VMBean> listOfVmBeans = templateBean.getVmBeans();
		if (globalJaltatiaSectionBean == null && listOfVmBeans == null) {
			// Return an empty map
			return mapOfpluginBeans;
		}

		List<DownloadedPluginBean> listOfpluginBeans =
				getResolvedPluginBeans(globalJaltatiaSectionBean, referencesBean);
		if (!listOfpluginBeans.isEmpty()) mapOfpluginBeans.put(templateBean.getVscId(), listOfpluginBeans);
		
		if (listOfVmBeans == null) return mapOfpluginBeans;

		for (VMBean vm : listOfVmBeans) {
			if (vm == null) continue;
			JaltatiaSectionBean jaltatiaSection = vm.getJaltatiaSectionBean();
			if (jaltatiaSection == null) continue;
			
			listOfpluginBeans = getResolvedPluginBeans(jaltatiaSection, referencesBean);
			if (!listOfpluginBeans.isEmpty()) mapOfpluginBeans.put(vm.getName(),listOfpluginBeans);
		}
		return mapOfpluginBeans;
	}

	/**
	 * get a List of Plugins Beans given an JaltatiaSectionBean. This method will prepare
	 * a downloaded Plugin bean and return it in a List Form.
	 * @param jaltatiaSectionBean  at the Global level or VM level OVF template.
	 * @param referencesBean    the references section of the OVF template.
	 * 
	 * @return List<DownloadedPluginBean> empty if there is nothing to resolve from the jaltatiaSectionBean or referencesBean
	 */
	private List<DownloadedPluginBean> getResolvedPluginBeans(JaltatiaSectionBean jaltatiaSectionBean,
			ReferencesBean referencesBean) {
		if (logger.isFineEnabled()) {
			logger.fine("Entering BasePluginParser.getResolvedPluginBeans");
		}

		List<DownloadedPluginBean> resolvedPluginBeans = new ArrayList<DownloadedPluginBean>();
		if (jaltatiaSectionBean == null || referencesBean == null) return resolvedPluginBeans;

		List<CodeHookBean> listOfCodeHookBeans = jaltatiaSectionBean.getCodeHookBeans();

		List<FileBean> fileBeans = referencesBean.getFileBeans();

		if (fileBeans == null || fileBeans.isEmpty()) return resolvedPluginBeans;

		for (CodeHookBean chb : listOfCodeHookBeans) {
			String fileref = chb.getFileRef();
			if (!StringUtils.isNotBlank(fileref)) continue;

			/*
			 *  We search the FileBeans looking for a reference with the Same
			 *  fileref - then create the DownloadedPluginBean
			 */
			for (FileBean fb : fileBeans) {
				if (!fb.getId().equals(fileref)) continue;
				DownloadedPluginBean pluginBean = new DownloadedPluginBean(chb.getName(), fb);

				pluginBean.setPluginStyle(PluginConstants.pluginStyle.CodeHook.toString());
				pluginBean.setPluginType(chb.getPluginType()== null?"Unknown":chb.getPluginType());
				pluginBean.setParameterString(chb.getParameterString());
				resolvedPluginBeans.add(pluginBean);
				break;
			}
		}

		/*
		 * Same thing for SanityHookBeans
		 */
		List<SanityHookBean> listOfSanityHookBeans = jaltatiaSectionBean.getSanityHookBeans();
		for (SanityHookBean shb : listOfSanityHookBeans) {
			String fileref = shb.getFileRef();
			if (!StringUtils.isNotBlank(fileref)) continue;
			for (FileBean fb : fileBeans) {
				if (fb.getId().equals(fileref)) {
					DownloadedPluginBean pluginBean = new DownloadedPluginBean(fb.getId(), fb);
					pluginBean.setPluginStyle(PluginConstants.pluginStyle.SanityHook.toString());
					pluginBean.setPluginType(shb.getPluginType()== null?"Unknown":shb.getPluginType());
					resolvedPluginBeans.add(pluginBean);
					break;
				}
			}
		}

		if (logger.isFineEnabled()) {
			logger.fine("BasePluginParser.getResolvedPluginBeans: parsed and collected [" +
					resolvedPluginBeans.size() + "] DownloadedPluginBeans");
		}
		return resolvedPluginBeans;
	}
}
