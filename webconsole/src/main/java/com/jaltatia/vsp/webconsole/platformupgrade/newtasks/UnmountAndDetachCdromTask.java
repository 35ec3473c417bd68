package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

public class UnmountAndDetachCdromTask implements Callable<Object> {
	private Logger logger = LoggerHelper.getLogger(UnmountAndDetachUsbTask.class);
	private DomUCommandExecutor domUCommandExecutor;
	private Dom0CommandExecutor dom0CommandExecutor;
	private long waitMillisBetweenAction;

	public UnmountAndDetachCdromTask(Dom0CommandExecutor dom0CommandExecutor, DomUCommandExecutor domUCommandExecutor, long waitMillisBetweenAction){
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.domUCommandExecutor = domUCommandExecutor;
		this.waitMillisBetweenAction = waitMillisBetweenAction;
	}
	
	/**
	 * The expected behavior of this method is that the cdrom is both:
	 * 1. Unmounted from within the VM
	 * 2. Detached from the VM
	 * 
	 * based on the above, this method evaluates two successful conditions and reports them. 
	 * 
	 * if the cdrom is already unmounted or detached from the domu or the domu drive, 
	 * this is reported and the operation is still successful. 
	 */
	@Override
	public Boolean call() throws TaskException {
		logger.info("Trying to umount and detach cdrom");
		// unmount
		CommandExecutorOutput output = domUCommandExecutor.umountCd();
		switch(output.getExitValue()) {
			case 0:
				logger.info("cd umounted");
					break;
			case 1:
				if(output.getOutput().contains("not mounted")) {
					// we're good
					logger.info("/dev/xvde not mounted");
					break;
				}
			default:
				logger.error("Error occurred trying to unmount cd/dvd");
				logger.error(output.getOutput() + " - " + output.getError());					
		}
	       
	     try{Thread.sleep(waitMillisBetweenAction);}catch(Exception e) {
	    	 //just flush out any sleep interruptions
	     }
		//detach from domu
		output = dom0CommandExecutor.udomDetachCd();
		switch(output.getExitValue()) {
			case 0:
				logger.info("cd detached from udom");
					break;
			case 1:
				if(output.getOutput().contains("not connected")) {
					// we're good
					logger.info("Attempted to block-detach device which was already connected");
					break;
				}
			default:
				logger.error("Error occurred trying to detach cd from udom");
				logger.error(output.getOutput() + " - " + output.getError());
					break;
		}
		return Boolean.TRUE;
	}

}
