/*
 * Writes a one-line crontab entry on dom0 over ssh that runs the cron job's command as root about
 * four hours from now. It matches the non-HA dead man's switch task except in error handling.
 * Error text is examined only when the remote command exits non-zero, and text starting with "no
 * crontab" is still tolerated.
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
public class DeadMansSwitchTaskInHAScenario implements Callable<Boolean> {

	private static final Logger logger = LoggerHelper.getLogger(DeadMansSwitchTaskInHAScenario.class);
		
	private Dom0CommandExecutor executor;
	private CronJob cronJob;

	public DeadMansSwitchTaskInHAScenario(Dom0CommandExecutor executor, CronJob cronJob) {
		this.executor = executor;
		this.cronJob = cronJob;
		if(logger.isInfoEnabled())
			logger.info("Instantiated DeadMansSwitchTaskInHAScenario");
	}
	
	private void handleAnyError(CommandExecutorOutput output){
		// Error text on a zero exit is ignored. A non-zero exit with empty error text also passes,
		// so in both cases call returns true.
		if( output.getExitValue() != 0){
			if(output!=null && output.getError()!=null && output.getError().length()>0){
				if(output.getError().startsWith("no crontab")){
					return;
				}
				RuntimeException e = new RuntimeException(
						"got an error while executing the DeadMansSwitchTaskInHAScenario: "
								+ output.getError());
				e.fillInStackTrace();
				throw e;
			}
		}
	}

  @Override
	public Boolean call() throws Exception {
    	logger.info("Executing DeadMansSwitchTaskInHAScenario");
		// Overwrites the job's file with a single entry, so running the task again replaces the
		// earlier time.
		String activateCronCommand = "echo \""+getCronTime()+" root "+cronJob.getCronCommand()+"\" > "+cronJob.getFileLocation();
		logger.info("Creating Crontab file: ["+activateCronCommand+"]");
		handleAnyError(executor.runSshCommand(activateCronCommand));
		return true;
	}
	
	private String getCronTime(){
		Calendar calendar = new GregorianCalendar();
		Date date = new Date();
		calendar.setTime(date);
		int min = calendar.get(Calendar.MINUTE);
		// Calendar.add carries into the next day, so at 23:40 the entry is "40 3 * * *".
		calendar.add(Calendar.HOUR_OF_DAY, 4);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return min+" "+hour+" * * *";
	}
}
