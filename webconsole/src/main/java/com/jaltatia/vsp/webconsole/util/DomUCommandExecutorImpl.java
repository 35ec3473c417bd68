/*
 * Runs shell commands that mount and unmount CD, USB and other devices, each through a fresh
 * CommandExecutor whose CommandExecutorOutput is returned. Every mount helper reaches
 * runCommand(String[]), either directly or through the string form. The latest executor is kept in
 * a field for kill(), and the observer set beforehand is passed to each new executor. Errors are
 * logged rather than thrown, so callers judge success by the exit value.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class DomUCommandExecutorImpl implements DomUCommandExecutor {

    private static Logger logger = LoggerHelper.getLogger(DomUCommandExecutorImpl.class);
    private CommandExecutor exec;
    
    /**
     * Null until set; runCommand hands the value current at call time to the new executor, so
     * setting it later does not affect a command already started.
     */
    private CommandOutputLineObserver outputLineObserver = null;
    public static final String  APPLY_COMMAND            = "/opt/jaltatia/vsp/bin/alarming/alarmconfig.sh";
    @Override
    public void setOutputObserver(CommandOutputLineObserver outputLineObserver) {
       this.outputLineObserver = outputLineObserver;
    }

    @Override
    public CommandExecutorOutput runCommand(String cmd) {
        // Splits on single spaces, so an argument containing a space can't be passed this way, and
        // a doubled space yields an empty argument ("mount  /dev/xvde" gives three elements); use
        // the array overload for those.
        return this.runCommand(cmd.split(" "));
    }

    @Override
    public CommandExecutorOutput runCommand(String [] cmd) {
        if (logger.isFinestEnabled()) {
            logger.finest("About to run command... " + StrUtil.prettyPrint(cmd));
        }
        
        CommandExecutorOutput output = new CommandExecutorOutput();
        output.setExitValue(-1); // failure value until the command returns a real one
        try {
            // A new executor on each call, stored in the field so kill() can reach it; with
            // overlapping calls on one instance only the latest is reachable.
            exec = new CommandExecutor();
            exec.setOutputLineObserver(outputLineObserver);
            // If execute throws, output keeps the placeholder, so callers get exit value -1 rather
            // than an exception.
            output = exec.execute(cmd);
            
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error("Error while executing remote command: "+StrUtil.prettyPrint(cmd), e);
        }
        
        if (logger.isFinestEnabled()) {
            logger.finest("Command finished... ");
        }
        
        return output;
    }
    
    @Override
    public void kill() {
        if (exec != null) {
            exec.kill();
        }
    }

	@Override
	public CommandExecutorOutput mountCd() {
		return this.runCommand("mount /dev/xvde");
	}

	@Override
	public CommandExecutorOutput mountUsb() {
		String vfatMnt = "sudo mount -t auto -o ro,user,noauto,shortname=winnt /dev/xvdf /usb";
		String extMnt = "sudo mount -t auto -o ro,user,noauto /dev/xvdf /usb";
		// Tries the FAT-specific shortname option first; exit value 0 is success, anything else
		// triggers a second attempt without that option, whose output is returned whether or not
		// it succeeds.
		CommandExecutorOutput output = this.runCommand(vfatMnt);
		if(output.getExitValue() == 0){
			logger.info("- vfat usb dev mounted -" + output.getOutput());
			return output;
		}
		else{
			logger.info("Error mounting USB device with FAT specific options. Will try without.");
			CommandExecutorOutput output2 = this.runCommand(extMnt);
			if(output2.getExitValue() == 0){
				logger.info("- ext2/3 usb dev mounted -" + output2.getOutput());
				return output2;
			}
			else{
				logger.error("Error mounting USB device");
				return output2;
			}
		}

	}

	@Override
	public CommandExecutorOutput umountCd() {
		return this.runCommand("umount /dev/xvde");
	}

	@Override
	public CommandExecutorOutput umountUsb() {
		return this.runCommand("sudo umount /dev/xvdf");
	}
	
	@Override
	public CommandExecutorOutput mountDevice(String device, String mountPoint) {
	    // Blank means null or whitespace only; with both blank nothing runs and null is returned,
	    // so callers must check for null before reading an exit value.
	    if((device == null || device.trim().length() == 0) && (mountPoint == null || mountPoint.trim().length() == 0)) {
	    	return null;
	    }
	    
	    if(device == null || device.trim().length() == 0) {
	    	//mount the mountPoint
	    	return this.runCommand(new String[] {"sudo", "mount", mountPoint});
	    }else if(mountPoint == null || mountPoint.trim().length() == 0){
	    	return this.runCommand(new String[] {"sudo", "mount", device});
	    }
	    
	    return this.runCommand(new String[] {"sudo", "mount", device, mountPoint}); 
	}
	
	@Override
	public CommandExecutorOutput umountDevice(String device, String mountPoint) {
	    if((device == null || device.trim().length() == 0) && (mountPoint == null || mountPoint.trim().length() == 0)) {
	    	return null;
	    }
	    
	    // Unlike mountDevice, the mount point is used only when the device is blank.
	    if(device == null || device.trim().length() == 0) {
	    	//use the mountPoint to unmount
	    	return this.runCommand(new String[] {"sudo", "umount", mountPoint});
	    }
	    
	    return this.runCommand(new String[] {"sudo", "umount", device}); //always use device	    
	}

}
