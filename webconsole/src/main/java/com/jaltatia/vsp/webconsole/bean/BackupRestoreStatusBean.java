package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This bean used to describe the status done of a backup/restore. This bean can be
 * loaded from the history file
 * 
 */
public class BackupRestoreStatusBean
{
	private static final Logger logger = LoggerHelper.getLogger(BackupRestoreStatusBean.class);
	
	// these flags are used to specify if backup/restore is a success
	public static String   BACKUP_RESTORE_SUCCESS       = "SUCCESS";

	// these files contain the restore/backup history
	public static String FILE_RESTORE_HISTORY = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + "/backup/RESTORE_STATUS";
	
	/**
	 * Lines read from these files are parsed by loadFromFileLine.
	 */
	public static String   FILE_BACKUP_HISTORY         = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + "/backup/BACKUP_STATUS";
	
	// default constructor
	public BackupRestoreStatusBean()
	{
	}

	private Date backupRestoreDate;

	private String archiveFile;

	private boolean success;

	// If success, this bean contains the status of backup sending in
	// order to add to the status if needed
	private BackupSendingStatusBean backupSendingStatus;

	public Date getBackupRestoreDate()
	{
		return backupRestoreDate;
	}

	public void setBackupRestoreDate(Date backupRestoreDate)
	{
		this.backupRestoreDate = backupRestoreDate;
	}

	public String getArchiveFile()
	{
		return archiveFile;
	}

	public void setArchiveFile(String archiveFile)
	{
		this.archiveFile = archiveFile;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public BackupSendingStatusBean getBackupSendingStatus()
	{
		return backupSendingStatus;
	}

	public void setBackupSendingStatus(
	        BackupSendingStatusBean backupSendingStatus)
	{
		this.backupSendingStatus = backupSendingStatus;
	}

	/**
	 * This method is used to get the backup status from a line in the history file
	 * @param fileLine
	 * @return true if this line is valid (means that this line can be parsed to get all necessary
	 * information like backup success, date and archive
	 */
	public boolean loadFromFileLine(String fileLine)
	{
		// Created per call rather than shared. Day and month names are parsed in the JVM default
		// locale, and zzz takes zone names such as CET.
		DateFormat formatter = new SimpleDateFormat(
		        "EEE MMM d HH:mm:ss zzz yyyy");
		// Splitting on single spaces must give exactly eight tokens: status, six date parts,
		// archive path. A path containing a space gives another count and the line is rejected.
		try
		{
			// retrieve params
			String[] backupParams = fileLine.split(" ");
			// check if this line is the result of the backup done 
			// backup status is composed of the following patterns:
			// SUCCESS Tue Jan 19 10:18:53 CET 2010 /tmp/backup_file_154.tar.gz
			// or
			// FAILED Thu Jan 21 16:22:07 CET 2010 /tmp/backup_file_43.tar.gz
			if (backupParams.length != 8)
				return false;

			String status = backupParams[0];
			// Any status other than SUCCESS, such as FAILED, is recorded as a failure.
			if (status.equals(BACKUP_RESTORE_SUCCESS))
				setSuccess(true);
			else
				setSuccess(false);

			// rebuild the date string from its parts
			StringBuffer dateStr = new StringBuffer();
			// Rejoins tokens 1 to 6 with single spaces so they match the formatter pattern.
			dateStr.append(backupParams[1]).append(" ").append(backupParams[2]).append(" ").append(backupParams[3]).append(" ").append(backupParams[4]).append(
					" ").append(backupParams[5]).append(" ").append(backupParams[6]);

			// get date
			Date backupDate = formatter.parse(dateStr.toString());
			setBackupRestoreDate(backupDate);
			setArchiveFile(backupParams[7]);

			return true;
		}
		catch (ParseException pe)
		{
			// success has already been set by this point, so a rejected line can still leave this
			// bean partly updated.
			logger.error("An error occurred while trying to get the backup status from :" + fileLine + ":" + pe.getMessage());
			return false;
		}
	}

	/**
	 *  In order to manage color when display status (red if error)
	 * @return the CSS class name
	 */
	public String getCSSClass()
	{
		// A successful backup still shows red when sending the archive failed.
		if (!success ||	isTransferError())
			return "red";
		return "black";
	}
	
	
	/**
	 * Does a backup transfer error has occurred ?
	 * @return true if backup transfer is an error
	 */
	public boolean isTransferError()
	{
		// No sending status at all counts as no transfer error.
		if (backupSendingStatus != null && !backupSendingStatus.isSuccess())
			return true;
		
		return false;
	}
}
