package com.jaltatia.vsp.webconsole.util;

import java.util.List;

/**
 * Requires from implementations for executing commands which are executed from
 * domU VM but requires super-privilege over dom0 to be triggered.
 *
 */
public interface Dom0CommandExecutor extends KillableCommand {
	/**
	 * Execute a given command from domU VM over SSH
	 * 
	 * @param cmd
	 *            the command to be executed in dom0 over ssh from DomU
	 * @return {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output
	 */
	public CommandExecutorOutput runSshCommand(String cmd);

	/**
	 * Copy a given file to dom0 over SCP
	 * 
	 * @param src
	 *            the path to the file in source
	 * @param dest
	 *            the path to the file in dom0
	 * @return {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput runScpToDom0(String src, String dest);

	/**
	 * Copy a given file to dom0 over SCP
	 * 
	 * @param src
	 *            the path to the file in source
	 * @param dest
	 *            the path to the file in dom0
     * @param preserve if {true}, times, permissions and origin will be
                    preserved
	 * @return {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
    public CommandExecutorOutput runScpToDom0(String src, String dest,boolean preserve);

	/**
	 * Create LV volume for a given Virtual Asset ID (images too)
	 * 
	 * @param vmName
	 *            the name of the linux virtual machine yet to be created (should be in this form bs-va-vaID; eg. bs-va-300)
	 * @param vaGigaSize
	 *            size of our LV disk in GB format
	 * @return CommandExecutorOutput
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput lvCreate(String vmName, String vaGigaSize);

	/**
	 * Delete LV of all data volumes attached to a BSVA
	 * 
	 * @param vaId
	 *            the identifier of the BSVA
	 * @return CommandExecutorOutput
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput lvDelete(String vaId);

	/**
	 * Check if a virtual machine with a given identifier is already created
	 * 
	 * @param vaId
	 *            the identifier of the domU will be tested
	 * @return <code>CommandExecutorOutput</code> exit(0) if exists,
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput vmCheck(String vaId);

	/**
	 * check if a given LV exists
	 * 
	 * @param vmName
	 *            the name of the Logical Volume
	 * @return <code>CommandExecutorOutput</code> exit(0) if exists,
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput lvCheck(String vmName);

	/**
	 * mount LV volume
	 * 
	 * @param vmName
	 *            the name of the Logical Volume
	 * @param mountPoint
	 *            where to mount the Logical Volume
	 * @return <code>CommandExecutorOutput</code> exit(0) if exists,
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput lvMount(String vmName, String mountPoint);

	/**
	 * un-mount LV volume
	 * 
	 * @param mountPoint
	 *            where the Logical volume is mounted
	 * @return <code>CommandExecutorOutput</code> exit(0) if exists,
	 *         {@link com.jaltatia.vsp.webconsole.util.CommandExecutorOutput#getDescription()#}
	 *         process output, the description contains the error string only if
	 *         there is errors
	 */
	public CommandExecutorOutput lvUmount(String mountPoint);

	/**
	 * Remove a BSVA
	 * 
	 * @param vaID
	 *            the VA identifier to remove
	 * @return <code>CommandExecutorOutput</code> exit(0) if removed
	 *         successfully, {@link
	 *         com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 *         #getDescription()#}
	 */
	public CommandExecutorOutput vaRemoveVa(String vaID);

	/**
	 * Remove a BSVA with an optional list of LVs to preserve from deletion
	 * 
	 * @param vaID
	 *            The VA identifier to remove
	 * @param preserveLVs
	 *            The list of LV labels to preserve
	 * @return <code>CommandExecutorOutput</code> exit(0) if removed
	 *         successfully, {@link
	 *         com.jaltatia.vsp.webconsole.util.CommandExecutorOutput
	 *         #getDescription()#} 
	 */
	public CommandExecutorOutput vaRemoveVa(String vaID,
			List<String> preserveLVs);

	/**
	 * @return the Dom0 IP address or symbolic name
	 */
	public String getDom0IpAddress();

	/**
	 * @param dom0IpAddress
	 *            the dom0 IP address or symbolic name
	 */
	public void setDom0IpAddress(String dom0IpAddress);

	/**
	 * The vm is required to be an HVM.
	 * 
	 * @return exitValue
     */
	public CommandExecutorOutput udomAttachCd(); 

	/**
	 * The vm is required to be an HVM.
	 * 
	 * @return exitValue
     */
	public CommandExecutorOutput udomDetachCd();

	/**
	 * The vm is required to be an HVM.
	 * 
	 * @param driver
	 *            driver name, that is recognized by the OS of the VM e.g. "sdc"
     *            or "xvdc"
	 * @return exitValue
     */
	public CommandExecutorOutput udomAttachUsb(String driver);

	/**
	 * The vm is required to be an HVM.
	 * 
	 * @return exitValue
     */
	public CommandExecutorOutput udomDetachUsb();

	/**
	 * The vm is required to be an HVM.
	 * 
	 * @return the base part of the usb device names, that are recognised by the
	 *         OS of the VM e.g. the output could be ["sdb", "sdc", "sdd"] or
	 *         ["xvdb", "xvdc", "xvdd"]
     */
	public CommandExecutorOutput locateUsb();
	
	/**
	 * Restarts CDOM Monitor service. CDOM monitor is the service that locates CM and AVM VAs on disks and other devices and
	 * attach these to NGVM running a Policy Manager application.
	 * 
	 * @return exitValue

	 */
	public CommandExecutorOutput restartCdomMonitor();
	
	/**
	 * Restarts CDOM Monitor service. CDOM monitor is the service that locates CM and AVM VAs on disks and other devices and
	 * attach these to NGVM running a Policy Manager application.  
	 * 
	 * @param delay passed to the service restart command.
	 * @return exitValue
	 */
	public CommandExecutorOutput restartCdomMonitorWithDelay(int delay);
}
