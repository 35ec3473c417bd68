/*
 * Describes a cron job: its command, crontab file, rollback command and old-dom0 flag.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

public interface CronJob {

	public String getCronCommand();
	public String getFileLocation();
	public String getRollbackCommand();
	public boolean getOldDom0();
	public void setOldDom0(boolean flag);
	
}
