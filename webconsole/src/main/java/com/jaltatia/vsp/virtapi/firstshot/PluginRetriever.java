package com.jaltatia.vsp.virtapi.firstshot;

/**
 *  Plugin Retriever interface class
 *
 */
public interface PluginRetriever {

	/**
	 * Copy the Plugin file to OVA location specified by ovaPath file
	 * @param pluginName - Plugin name absolute path including file name to be copied
	 * @param ovaPath - OVA path where Plugin is to be copied
	 */
	public String copyPluginToOVA(String pluginName, String ovaPath);

}
