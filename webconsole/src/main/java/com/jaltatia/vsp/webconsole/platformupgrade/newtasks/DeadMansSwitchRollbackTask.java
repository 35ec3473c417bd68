package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

/**
 * Runs the cron job's rollback command over SSH on Dom0.
 */
public class DeadMansSwitchRollbackTask implements Callable<Boolean>{
	
	
	
	private Dom0CommandExecutor executor;
	private CronJob cronJob;

	public DeadMansSwitchRollbackTask(Dom0CommandExecutor dom0CommandExecutor, CronJob cronJob){
		this.cronJob = cronJob;	
		this.executor = dom0CommandExecutor;
	}
	
	@Override
	public Boolean call() throws Exception {
		handleAnyError(executor.runSshCommand(cronJob.getRollbackCommand()));
		return Boolean.valueOf(true);
	}
	
	private void handleAnyError(CommandExecutorOutput output){
		// The task fails on a non-zero exit whose error does not mention "No such file or directory".
		// A missing file is ignored and call still returns true.
		if(output.getExitValue()!=0 && output.getError()!=null && output.getError().length()>0 && !output.getError().contains("No such file or directory")){
			 RuntimeException e = new RuntimeException("got an error while executing the DeadMansSwitchRollbackTask: "+output.getError());
			throw e;
		}
	}
}
