/*
 * Quartz job that runs a backup when its trigger fires. execute starts a BackupTask on a new
 * thread and returns at once, so Quartz sees the job finish before the backup does, and errors
 * raised inside the thread do not reach Quartz. Only a BackupRestoreException thrown while
 * creating the task is reported, wrapped in a JobExecutionException.
 */
package com.jaltatia.vsp.common.backup;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackupSchedulerTask implements Job {

	/**
	 * Logger for this class
	 */
	private final static Logger logger = LoggerHelper.getLogger(BackupSchedulerTask.class);
	/**
	 * When set through the second constructor, this task is run instead of creating a new
	 * BackupTask.
	 */
	private BackupTask mockTask;
	
	/**
	 * No-argument constructor used when Quartz instantiates the job itself; it leaves mockTask
	 * null.
	 */
	public BackupSchedulerTask(){
		if (logger.isFineEnabled()) {
			logger.fine("- Initialized BackupSchedulerTask-");
		}
	}
	
	public BackupSchedulerTask(BackupTask mockTask){
		this.mockTask=mockTask;
	}
		
	private BackupTask getBackupTask() throws BackupRestoreException{
		if(mockTask!=null)
			return mockTask;
		else
			return new BackupTask();
	}
	
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		logger.info("- Scheduled Backup execution Start -");
		// A null context is allowed, so the job can be run directly without a scheduler.
		if (context!=null) {
			logger.info("- Started backup Job:"+context.getJobDetail().getName());
		}
		
		
			try {
				Thread t=new Thread(getBackupTask());
				t.start();
			} catch (BackupRestoreException te) {
				throw new JobExecutionException(te);
			}
		
	}

	
}
