/*
 * Stores the post-install command and directory as plain strings that start null. The setters
 * accept any value, including null or blank, and the getters return it unchanged.
 */
package com.jaltatia.vsp.webconsole.template.plugin.data;

public class PostinstallPluginDataImpl  implements PostinstallPluginData {

	private String execCommand = null;
	private String execDirectory = null;

	@Override
	public String getPostinstallExecutionCommand() {
		return execCommand;
	}

	@Override
	public void setPostinstallExecutionCommand(String command) {
		this.execCommand = command;
	}

	@Override
	public String getPostinstallExecutionDirectory() {
		return execDirectory;
	}

	@Override
	public void setPostinstallExecutionDirectory(String dir) {
		this.execDirectory = dir;
	}
}
