package com.jaltatia.vsp.common.backup;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzSchedulerWrapper {
    private static final Logger logger = LoggerHelper.getLogger(QuartzSchedulerWrapper.class);

    // this value is interpreted differently by every scheduler wrapper and
    // service using the wrapper. Backup Restore service uses it to
    // create job name for backup. If you want to use the same wrapper for
    // another service in future, this constant must be changed.
    public static String BackupSch_JOB_NAME = "Backup-Restore";

    /*
     * These constants are also interpreted differently by the wrapper users. (=
     * backup restore service). They are not used by the wrapper. They identify
     * the group of backup triggers. Just to make sure that this group contains
     * ONLY backup triggers in case more job configurators have been installed,
     * the group is given a name unique to this package.
     */
    public static String BackupSch_JOB_GROUP = "Backup-Restore-Group";

    private static QuartzSchedulerWrapper schedulerWrapper = new QuartzSchedulerWrapper();

    private Scheduler scheduler = null;

    private QuartzSchedulerWrapper() {
        // get the quartz scheduler instance.
        try {
            SchedulerFactory schedFact = new StdSchedulerFactory();
            scheduler = schedFact.getScheduler();
            scheduler.start();
        } catch (Exception e) {
            logger.error("Unable to get the Quartz Scheduler : " + e);
        }
    }

    public static QuartzSchedulerWrapper getInstance() {
        if (schedulerWrapper == null) {
            schedulerWrapper = new QuartzSchedulerWrapper();
        }

        return schedulerWrapper;
    }
    
    public Scheduler getScheduler() {
    	return this.scheduler;
    }

    /**
     * This method will create a Scheduler job based on the cron expression
     * given.
     * 
     * @param jobName
     *            - The name of the job.
     * @param groupName
     *            - The group of the job.
     * @param className
     *            - The class that handles the Schedule operations.
     * @param cronExpression
     *            - The cron expression that triggers the job.
     */
    public void createScheduleJob(String jobName, String groupName, Class className, String cronExpression)
            throws Exception {

        if (logger.isFineEnabled()) {
            logger.fine("Scheduler Trigger start");
        }

        // invoke the scheduler
        CronTrigger trigger = new CronTrigger(jobName, groupName);

        trigger.setCronExpression(cronExpression);
        scheduler.scheduleJob(new JobDetail(jobName, groupName, className), trigger);
    
    }

    /**
     * This method remove the scheduled job.
     * 
     * @param jobName
     *            - The name of the job that has to be removed.
     * @param groupName
     *            - The group of the job.
     */
    public void removeScheduleJob(String jobName, String groupName) throws Exception {

        if (logger.isFineEnabled()) {
            logger.fine("removeScheduleJob START");
        }

        scheduler.deleteJob(jobName, groupName);

        if (logger.isFineEnabled()) {
            logger.fine("removeScheduleJob END");
        }
    }




}
