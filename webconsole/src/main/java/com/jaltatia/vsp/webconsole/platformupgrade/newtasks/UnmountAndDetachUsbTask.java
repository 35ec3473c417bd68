/*
 * Unmounts the USB device inside the guest, waits, then detaches it from the guest through the
 * host executor. Each step's exit value is logged as a success, as an already-done state or as an
 * error. No outcome stops the second step, and call returns TRUE in all cases; failures show up
 * only in the log.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

public class UnmountAndDetachUsbTask implements Callable<Object> {
	
	private Logger logger = LoggerHelper.getLogger(UnmountAndDetachUsbTask.class);
	private DomUCommandExecutor domUCommandExecutor;
	private Dom0CommandExecutor dom0CommandExecutor;
	/**
	 * How long to sleep between unmounting and detaching; an interruption of that sleep is
	 * swallowed and the detach goes ahead.
	 */
	private long waitMillisBetweenAction;
	

	public UnmountAndDetachUsbTask(Dom0CommandExecutor dom0CommandExecutor, DomUCommandExecutor domUCommandExecutor, long waitMillisBetweenAction){
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.domUCommandExecutor = domUCommandExecutor;
		this.waitMillisBetweenAction = waitMillisBetweenAction;
	}
	
	@Override
	public Boolean call() throws TaskException {
		logger.info("Trying to umount and detach usb");
		//umount
		CommandExecutorOutput output = domUCommandExecutor.umountUsb();
		// Exit value 1 with "not mounted" in the output counts as already unmounted; any other
		// exit value 1 falls through to default and is logged as an error.
		switch(output.getExitValue()) {
			case 0:
				logger.info("usb umounted successfully");
					break;
			case 1:
				if(output.getOutput().contains("not mounted")) {
					// we're good
					logger.info("/dev/xvdf not mounted");
					break;
				}
			default:
				logger.error("Error occurred trying to unmount usb device");
				logger.error(output.getOutput() + " - " + output.getError());
		}
	    
	    // wait between unmounting and detaching
	     try{Thread.sleep(waitMillisBetweenAction);}catch(Exception e) {
	    	 //just flush out any sleep interruptions
	     }
		//detach from domu
		output = dom0CommandExecutor.udomDetachUsb();
		// This mirrors the unmount switch, with "not connected" marking a device that was already
		// detached.
		switch(output.getExitValue()) {
			case 0:
				logger.info("usb detached from udom");
				break;
			case 1:
				if(output.getOutput().contains("not connected")) {
					// we're good
					logger.info("Attempted to block-detach usb device which was already detached");
					break;
				}
			default:
				logger.error("Error occurred trying to detach usb from udom");
				logger.error(output.getOutput() + " - " + output.getError());
					break;
		}
		return Boolean.TRUE;
	}

}
