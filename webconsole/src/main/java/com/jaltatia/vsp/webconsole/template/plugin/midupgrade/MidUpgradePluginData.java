package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

public class MidUpgradePluginData {
	private String vmName;
	private String command;
	private String dir;
	
	/**
	 * Only the command is set here. vmName and dir stay null.
	 */
	public MidUpgradePluginData(String command){
		this.command=command;
	}
	
	/**
	 * returns the command to execute
	 * @return the command to be executed
	 */
	public String getExecutionCommand()
	{
		return command;
	}
	
	public String getExecutionDirectory()
	{
		return dir;
	}
}
