/*
 * Writes a one-line crontab entry on dom0 over ssh that runs the cron job's command as root about
 * four hours from now. call builds the entry from getCronTime and the CronJob and echoes it into
 * the job's file location. handleAnyError then turns any error text, except text starting with "no
 * crontab", into a RuntimeException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

/**
 * This task will create a Crontab file on DOM0 which will execute upon reaching the time given.
 */
public class DeadMansSwitchTask implements Callable<Boolean> {
	
	private static final Logger logger = LoggerHelper.getLogger(DeadMansSwitchTask.class);
	
	private Dom0CommandExecutor executor;
	private CronJob cronJob;

	public DeadMansSwitchTask(Dom0CommandExecutor executor, CronJob cronJob) {
		this.executor = executor;
		this.cronJob = cronJob;
		if(logger.isInfoEnabled())
			logger.info("Instantiated DeadMansSwitchTask");
	}
	
	private void handleAnyError(CommandExecutorOutput output){
		// Only the error text is checked, not the exit value. A null output or an empty error
		// counts as success.
		if(output!=null && output.getError()!=null && output.getError().length()>0){
			if(output.getError().startsWith("no crontab")){
				return;
			}
			RuntimeException e = new RuntimeException("got an error while executing the DeadMansSwitchTask: "+output.getError());
			e.fillInStackTrace();
			throw e;
		}
	}

  @Override
	public Boolean call() throws Exception {
    	logger.info("Executing DeadMansSwitchTask");
		// The > redirect replaces the file's contents, so repeated calls leave a single entry.
		String activateCronCommand = "echo \""+getCronTime()+" root "+cronJob.getCronCommand()+"\" > "+cronJob.getFileLocation();
		logger.info("Creating Crontab file: ["+activateCronCommand+"]");
		handleAnyError(executor.runSshCommand(activateCronCommand));
		return true;
	}
	
	/**
	 * Keeps the current minute and moves the hour four ahead, wrapping past midnight: at 22:15
	 * this gives "15 2 * * *". The day fields are wildcards, so the entry matches every day.
	 */
	private String getCronTime(){
		Calendar calendar = new GregorianCalendar();
		Date date = new Date();
		calendar.setTime(date);
		int min = calendar.get(Calendar.MINUTE);
		calendar.add(Calendar.HOUR_OF_DAY, 4);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return min+" "+hour+" * * *";
	}

}
