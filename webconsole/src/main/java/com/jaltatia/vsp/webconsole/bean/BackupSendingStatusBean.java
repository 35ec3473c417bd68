package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.util.Locale;
import java.util.Vector;

import javax.faces.context.FacesContext;

/**
 * This bean used to describe the status done of a backup sending. This bean can be
 * loaded from the history file
 * 
 */
public class BackupSendingStatusBean
{
	private static final Logger logger = LoggerHelper.getLogger(BackupSendingStatusBean.class);

	// default constructor
	public BackupSendingStatusBean()
	{
	}

	// these flags are used to specify if backup sending is a success
	public static String   BACKUP_SENDING_SUCCESS           = "SUCCESS";
	/**
	 * Any value other than BACKUP_SENDING_SUCCESS is read back as a failure.
	 */
	public static String   BACKUP_SENDING_FAILURE           = "FAILURE";
	
	public static String FILE_BACKUP_DESTINATION_HISTORY  = TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN + "/backup/BACKUP_DESTINATION";
	
	// archive name
	private String archiveFile;
	
	// method name
	private String method;

	// IP destination
	private String destination;

	private boolean success;

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getArchiveFile()
	{
		return archiveFile;
	}

	public void setArchiveFile(String archiveFile)
	{
		this.archiveFile = archiveFile;
	}

	/**
	 * This method is used to save current backup sending status into a file
	 * which is used as an history
	 * @return true if save done
	 */
	public boolean saveIntoHistoryFile()
	{
		// Writes "STATUS archive method destination". A null field is written as the text "null".
		logger.info("Saving sending status into file "	+ FILE_BACKUP_DESTINATION_HISTORY);
		// build the history line with success or not
		StringBuffer buffer = new StringBuffer();
		if (success)
			buffer.append(BACKUP_SENDING_SUCCESS);
		else
			buffer.append(BACKUP_SENDING_FAILURE);
		buffer.append(" ");
		buffer.append(archiveFile);
		buffer.append(" ");
		buffer.append(method);
		buffer.append(" ");
		buffer.append(destination);
		Vector<String> lines = new Vector<String>();
		lines.add(buffer.toString());
		// Adds the single line to the history file; the result of that call is returned.
		return FileUtil.addLinesInFile(FILE_BACKUP_DESTINATION_HISTORY,	lines);
	}
	
	/**
	 * Load a backup sending status from a file line (to be used when analyzing
	 * lines to display)
	 * @param fileLine
	 * @return true if the line could be loaded
	 */
	public boolean loadBackupSendingStatus(String fileLine)
	{
		boolean isLoaded = false;
		
		// Exactly four space-separated tokens are required, so a field containing a space makes
		// the line unreadable.
		String[] sendingParams = fileLine.split(" ");
		if (sendingParams.length == 4)
		{
			String status = sendingParams[0];
			// Anything other than SUCCESS counts as a failure.
			if ( status.equals(BACKUP_SENDING_SUCCESS))
				setSuccess(true);
			else
				setSuccess(false);
			setArchiveFile(sendingParams[1]);
			setMethod(sendingParams[2]);
			setDestination(sendingParams[3]);
			
			isLoaded = true;
		}
		
		return isLoaded;
	}
	
	/**
	 * This method returns the destination on success, otherwise
	 * the localized failure message
	 * @return the destination message
	 */
	public String getDestinationMsg()
	{
		if (success)
			return destination;
		else
		{
			// Failure to backup
			Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
			String msg = ResourceBundleHelper.getInstance().getResourceValue("backup_failed_status", 
					"Failed to send to " + destination, locale);
			
			// The destination is passed as the only message argument.
			return ResourceBundleHelper.getInstance().formatMessage(msg, new Object[] {destination}, locale);
		}
	}

}
