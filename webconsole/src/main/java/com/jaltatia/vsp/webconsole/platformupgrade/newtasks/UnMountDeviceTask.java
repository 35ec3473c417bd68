/*
 * Unmounts a device, a mount point or both inside the guest as a workflow task. call first runs
 * preconditionCheck, which needs at least one non-blank argument, requires each non-blank one to
 * exist as a path, and requires "sudo mount" to succeed; it then asks the guest executor to
 * unmount. Exit value 0 yields true; any other exit value, like any failed check, raises
 * TaskException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.io.File;
import java.util.concurrent.Callable;

public class UnMountDeviceTask extends WorkflowTask implements Callable<Boolean>, ListenerRegistry {
	
    private  String device;
    private  String mountPoint;
    private  DomUCommandExecutor domUCommandExecutor;
    private Logger logger = LoggerHelper.getLogger(UnMountDeviceTask.class);

	public UnMountDeviceTask(DomUCommandExecutor domUCommandExecutor, String device, String mountPoint) {
		super(new MyMulticaster());
		this.domUCommandExecutor = domUCommandExecutor;
		this.device = device;
		this.mountPoint = mountPoint;
	}
	
	@Override
	public Boolean call() throws TaskException{
		// The checks come first, so nothing is unmounted when a path is missing or the mount
		// listing fails.
		preconditionCheck(device, mountPoint);
		CommandExecutorOutput output = domUCommandExecutor.umountDevice(device, mountPoint);
		
		// Only exit value 0 counts as success; the output and error text are logged but not
		// inspected.
		if(output.getExitValue() == 0){
			logger.info("Unmount device " + device + " from " + mountPoint + " successfully.");
		    logger.info(output.getOutput() + output.getError());
			return true;
		}
		else{
			String msg = "Failed to unmount device " + device + " from " + mountPoint;
            logger.error(msg);
            logger.error("Output: " + output.getOutput());
            logger.error("Error: " + output.getError());
            
            throw new TaskException(msg);
		}
	}
	
	/**
	 * Blank means null or only whitespace. With device "  " and mountPoint "/mnt/x", only /mnt/x
	 * is checked for existence, and the unmount still receives the blank device string.
	 */
	private void preconditionCheck (String device, String mountPoint) throws TaskException{

		if ((device==null||device.trim().length()==0) && (mountPoint==null ||mountPoint.trim().length()==0)){
			String msg = "Both device and  mount point are empty. Need to specify at least one of them.";	
			throw new TaskException(msg);
		}
		
		// check if devices exists
		if (device !=null && device.trim().length()>0){
			// Existence is checked on the local file system through java.io.File, with no sudo.
			File f = new File(device);
			if(!f.exists()) {
				String msg = "The device " + device + " does not exist";	
				
				throw new TaskException(msg);
			}
		}
		// check if mount points exists
		if (mountPoint !=null && mountPoint.trim().length()>0){
			File f = new File(mountPoint);
			if(!f.exists()) {
     			String msg = "The mount point " + mountPoint + " does not exist";	
				
				throw new TaskException(msg);
			}
		}

		// check that the mounted devices can be listed

		CommandExecutorOutput output = domUCommandExecutor.runCommand("sudo mount");
		
		// Only the exit value of "sudo mount" is looked at; its listing is not searched for the
		// device or mount point.
		if (output.getExitValue() != 0){
			String msg = "Failed to check the mounted devices";
            logger.error(msg);
            logger.error("Output: " + output.getOutput());
            logger.error("Error: " + output.getError());
  			throw new TaskException(msg);  
		    }
    }
}
