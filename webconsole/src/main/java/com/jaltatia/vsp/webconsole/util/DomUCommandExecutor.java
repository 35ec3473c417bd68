package com.jaltatia.vsp.webconsole.util;

/**
 * Requires from implementations for executing commands from the domU VM
 * 
 */
public interface DomUCommandExecutor extends KillableCommand { 

	/**
	 * Sets an observer to the standard output of the command
	 * 
	 * @param observer
	 */
	public void setOutputObserver(CommandOutputLineObserver observer);

	/**
	 * Execute a given command from domU VM without authentication
	 * 
	 * @param cmd
	 *            command to be executed in DomU
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput runCommand(String cmd);

	/**
	 * Execute a given command from domU VM without authentication. To pass sudo
	 * with this method, the argument cmd should be written as follows: <br/>
	 * {"sudo", "command to be executed", "its parameter1", "its parameter2"}
	 * 
	 * @param cmd
	 *            command to be executed in DomU
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput runCommand(String[] cmd);

	/**
	 * mount CD-Rom
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput mountCd();
	
	/**
	 * mount USB
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput mountUsb();
	
	/**
	 * mount device
	 * 
	 * @param device the device to be mounted
	 * @param mountPoint where to mount
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput mountDevice(String device, String mountPoint);
	
	/**
	 * un-mount CD-Rom
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput umountCd();
	
	/**
	 * un-mount USB
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput umountUsb();
	
	/**
	 * un-mount device
	 * 
	 * @param device the device to be un-mounted
	 * @param mountPoint where the device is mounted
	 * 
	 * @return CommandExecutorOutput exit values and standard output
	 * @see com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 */
	public CommandExecutorOutput umountDevice(String device, String mountPoint);
}
