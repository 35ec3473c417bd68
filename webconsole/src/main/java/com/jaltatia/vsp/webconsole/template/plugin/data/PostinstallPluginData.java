/*
 * Declares a post-install command string and its execution directory, each as a getter and setter
 * pair.
 */
package com.jaltatia.vsp.webconsole.template.plugin.data;

public interface PostinstallPluginData {
	public void setPostinstallExecutionCommand(String command);
    public String getPostinstallExecutionCommand();

    public void setPostinstallExecutionDirectory(String directory);
    public String getPostinstallExecutionDirectory();
}
