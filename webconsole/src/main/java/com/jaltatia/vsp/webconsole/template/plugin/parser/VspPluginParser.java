/*
 * Contract for plugin parsers: parse turns a TemplateBean into a PluginDataContainer, and
 * getListOfPluginBeans maps a VSC id or VM name to its downloaded plugin beans.
 */
package com.jaltatia.vsp.webconsole.template.plugin.parser;

import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;

import java.util.List;
import java.util.Map;

public interface VspPluginParser {
	public PluginDataContainer parse(TemplateBean templateBean) throws TemplateInvalidException;
	public Map<String, List<DownloadedPluginBean>> getListOfPluginBeans(TemplateBean templateBean);
}
