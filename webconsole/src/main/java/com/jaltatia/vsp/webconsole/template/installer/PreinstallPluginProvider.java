/*
 * Accessors for pre-install plugin state: whether a plugin is present, whether its pop-up should
 * be shown, and the plugin's URL and name.
 */
package com.jaltatia.vsp.webconsole.template.installer;

public interface PreinstallPluginProvider {
	public void setPreInstallPlugin(boolean plugin);
	public boolean isShouldShowPreinstallPopUp();
	public void setShouldShowPreinstallPopUp(boolean shouldShowPreinstallPopUp);
	public String getPreInstallPluginURL();
	public void setPreInstallPluginURL(String preInstallPluginURL);
	public void setPreInstallPluginName(String preInstallPluginName);
	public String getPreinstallPluginName();
	public boolean isPreInstallPlugin();
}
