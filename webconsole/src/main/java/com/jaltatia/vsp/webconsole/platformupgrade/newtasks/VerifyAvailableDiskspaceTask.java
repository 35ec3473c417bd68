/*
 * Checks that the file system holding a directory has more free space than a required number of
 * bytes before an upgrade bundle is downloaded. call runs df through a bash pipeline on the given
 * command executor, parses the single number it prints, and either returns TRUE or throws
 * TaskException. The system type is stored by the constructor but not read in call.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.Arrays;
import java.util.concurrent.Callable;

/*************************************************************************************************** 
 *  
 * <code>VerifyAvailableDiskspaceTask</code> class checks that a directory has more free disk
 * space than expected.
 *  
 *************************************************************************************************/

public class VerifyAvailableDiskspaceTask implements Callable<Boolean>{

	/**
	 * Held in sysType; call does not branch on it.
	 */
	public enum SystemType {Dom0, Cdom}
	private Logger logger = LoggerHelper.getLogger(VerifyAvailableDiskspaceTask.class);
	private String dirName;
	private SystemType sysType;
	private long expectedSpaceInBytes;
	private CommandExecutor cmdExecutor;
	
	public VerifyAvailableDiskspaceTask(CommandExecutor cmdExecutor, SystemType sysType, String dirName, long expectedSpaceInBytes){
		this.cmdExecutor = cmdExecutor;
		this.sysType = sysType;
		this.dirName = dirName;
		this.expectedSpaceInBytes = expectedSpaceInBytes;
	}
	
	/**
	 * Verifies that the available disk space of the directory exceeds the expected space.
	 * @throws TaskException 
	 */
	@Override
	public Boolean call() throws TaskException {

		System.out.println("Verifying available diskspace.");
	
		System.out.println("Disk space we expect to have (in bytes) = [" + expectedSpaceInBytes + "]");
		
		//create the bash command to check if we have space
		String[] cmds = {"/bin/bash", "-c", "/bin/df -B1 " + dirName + " | awk 'NR==2 {print $4}'"};
		System.out.println("Exeuting command: [" + Arrays.toString(cmds) + "]");
		
		// df -B1 reports sizes in 1-byte blocks, and awk prints the fourth field of the second
		// line (the Available column), so the expected output is one byte count.
		CommandExecutorOutput output = cmdExecutor.execute(cmds);

		System.out.println("exitValue: [" + output.getExitValue() + "]");
		System.out.println("error: [" + output.getError() + "]");
		System.out.println("output: [" + output.getOutput().trim() + "]");
		
		// check if disk space is avaiable
		Long availableDiskspace;
		try {
			// A non-zero exit is turned into NumberFormatException so that it shares the same
			// error path as output that does not parse.
			if (output.getExitValue() != 0) {
				throw new NumberFormatException();
			}
			// Surrounding whitespace, such as the trailing newline, is trimmed before parsing;
			// empty output fails to parse.
			availableDiskspace = Long.valueOf(output.getOutput().trim());
		} catch (NumberFormatException e) {
			logger.error("Unable to determine available disk space for directory [" + dirName + "].");
			throw new TaskException("Unable to determine available disk space for directory [" + dirName + "].");
		}
		System.out.println("Available disk space (in bytes) = [" + availableDiskspace + "]");

		// Equal values fail: with 1000 bytes expected, 1000 available throws and 1001 passes.
		if (expectedSpaceInBytes >= availableDiskspace) {
			// not enough diskspace is available
			logger.error("Do not have the enough disk space available to download Upgrade Bundle.");
			String msg = MessageDisplayUtil.constructMessageFromResourceBundle("platform_upgrade_enough_diskspace_not_available_to_download_upgrade_bundle", "Do not have the enough disk space available to download Upgrade Bundle.");
			throw new TaskException(msg);
		}
		
		System.out.println("Enough disk space is available to download the Upgrade Bundle.");
		return Boolean.TRUE;
	}

	/**
	 * Runs the check against /root/ with 0 bytes expected, so it passes whenever df reports any
	 * free space.
	 */
	public static void main (String[] args) throws Exception{
		CommandExecutor cmdExecutor = new CommandExecutor();
		long expectedSpaceInBytes = 0;
		
		VerifyAvailableDiskspaceTask verifyDiskSpaceTask 
			= new VerifyAvailableDiskspaceTask(cmdExecutor, SystemType.Cdom, "/root/", expectedSpaceInBytes);
		verifyDiskSpaceTask.call();
	}
}
