/*
 * Holds the backup schedule settings shown in the web console and moves them to and from an XML
 * properties file. loadFromFile reads the file and passes it to setFromProperties, which fills
 * this bean and its ScheduleTimeBean. When the file or its frequency key is missing, it falls back
 * to setDefaultConfiguration. saveIntoFile goes the other way through getProperties. The chosen
 * method (LOCAL, SFTP or EMAIL) decides which destination fields are read and written, and the
 * SFTP password passes through SecurityUtils with one fixed key in both directions.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.EncodingException;
import com.jaltatia.vsp.security.SecurityUtils;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.model.SelectItem;

public class ScheduleBackupBean {

	/** Logger object for this class. */
	private static final Logger logger = LoggerHelper.getLogger(ScheduleBackupBean.class);

    /**
     * getProperties encodes with this key and setFromProperties decodes with it, so changing it
     * stops previously saved passwords from decoding.
     */
    private static final String ENCRYPTION_KEY_FOR_SFTP_PASSWORD = "REPLACE_WITH_ENCRYPTION_KEY";

	// the backup methods
	public final static String BACKUP_METHOD_LOCAL = "LOCAL";
	public final static String BACKUP_METHOD_SFTP = "SFTP";
	public final static String BACKUP_METHOD_EMAIL = "EMAIL";

	// Schedule properties
	final static String PROP_FREQUENCY = "frequency";
	final static String PROP_WEEKLY_DAY = "weeklyDay";
	final static String PROP_MONTHLY_DAY = "monthlyDay";
	final static String PROP_START_TIME = "startTime";
	final static String PROP_BACKUP_METHOD = "backupMethod";
	final static String PROP_MAX_ARCHIVES = "maxArchives";
	final static String PROP_SFTP_HOSTNAME = "sftpHostname";
	final static String PROP_SFTP_DIRECTORY = "sftpDirectory";
	final static String PROP_SFTP_USERNAME = "sftpUsername";
	final static String PROP_SFTP_PASSWORD = "sftpPassword";
	final static String PROP_EMAIL_ADDRESS = "emailAddress";
	final static String PROP_EMAIL_SERVER = "emailServer";

	///////////////// Members //////////////////////

	// bean containing the time related info
	private ScheduleTimeBean scheduleTime;

	// Backup Method (LOCAL,SFTP,EMAIL)
	private List<SelectItem> methodList;
	/**
	 * Null until set or loaded; while null none of the isBackup checks match, so no SFTP or email
	 * fields are read or written.
	 */
	private String method;

	// backup archive size
	private Integer maxArchives;

	// sftp related info
	private String sftpHostname;
	private String sftpUsername;
	private String sftpDirectory;
	/**
	 * Kept in decoded form in this bean; it is encoded only inside getProperties when the file is
	 * written.
	 */
	private String sftpPassword;
	
	// email related info
	private String emailAddress;
	private String emailMailServer;

	/**
	 * Builds a fully loaded bean, including the option list for the method selector and the
	 * schedule option lists.
	 */
	public ScheduleBackupBean() {
	    this(true);
	}

	/**
	 * With beanToLoad false, methodList stays null and the nested ScheduleTimeBean is built
	 * without its option lists, so only the stored values are usable.
	 */
	public ScheduleBackupBean(boolean beanToLoad) {
		scheduleTime = new ScheduleTimeBean(beanToLoad);
		if (beanToLoad) {
    		methodList = new ArrayList<SelectItem>();
    		methodList.add( new SelectItem(BACKUP_METHOD_LOCAL,MessagesUtil.getMessage("backup_local","Local")));
    		methodList.add( new SelectItem(BACKUP_METHOD_SFTP,MessagesUtil.getMessage("backup_SFTP","SFTP")));
    		methodList.add( new SelectItem(BACKUP_METHOD_EMAIL,MessagesUtil.getMessage("backup_Email","Email"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return the scheduleTime
	 */
	public ScheduleTimeBean getScheduleTime() {
		return scheduleTime;
	}

	/**
	 * @param scheduleTime the scheduleTime to set
	 */
	public void setScheduleTime(ScheduleTimeBean scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	/**
	 * @return the methodList
	 */
	public List<SelectItem> getMethodList() {
		return methodList;
	}

	/**
	 * @param methodList the methodList to set
	 */
	public void setMethodList(List<SelectItem> methodList) {
		this.methodList = methodList;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the maxArchives
	 */
	public Integer getMaxArchives() {
		return maxArchives;
	}

	/**
	 * @param maxArchives the maxArchives to set
	 */
	public void setMaxArchives(Integer maxArchives) {
		this.maxArchives = maxArchives;
	}


	/**
	 * Resets to a local backup that keeps 10 archives, with empty SFTP and email fields; the
	 * nested call also clears the schedule type, so isScheduleActive is false afterwards.
	 */
	public void setDefaultConfiguration() {
		setMethod(BACKUP_METHOD_LOCAL);
		setMaxArchives(10);
		setSftpDirectory("");
		setSftpHostname("");
		setSftpPassword("");
		setSftpUsername("");
		setEmailAddress("");
		setEmailMailServer("");

		scheduleTime.setDefaultConfiguration();
	}

	/**
	 * The frequency key decides whether the file holds a schedule: without it every other key is
	 * ignored and defaults apply. With it, maxArchives and monthlyDay must be numeric strings,
	 * because Integer.parseInt throws NumberFormatException on null or non-digit text and nothing
	 * here catches it.
	 */
	private void setFromProperties(Properties props) {

		logger.finest("setFromProperties() START"); //$NON-NLS-1$
		if ( PropertyHelper.getStringProperty(props, PROP_FREQUENCY) != null )
		{
			// The method must be set before isBackupSFTP and isBackupEmail are tested below,
			// because both read it.
			setMethod( PropertyHelper.getStringProperty(props, PROP_BACKUP_METHOD) );
			setMaxArchives( Integer.parseInt(PropertyHelper.getStringProperty(props, PROP_MAX_ARCHIVES)) );
			scheduleTime.setScheduleType(PropertyHelper.getStringProperty(props, PROP_FREQUENCY));
			scheduleTime.setWeeklyDay(PropertyHelper.getStringProperty(props, PROP_WEEKLY_DAY) );
			scheduleTime.setMonthlyDay(Integer.parseInt(PropertyHelper.getStringProperty(props, PROP_MONTHLY_DAY)));
			// Format & parse the date from the string
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		    String startDateStr = PropertyHelper.getStringProperty(props, PROP_START_TIME);
		    try {
				scheduleTime.setStartTime(sdf.parse(startDateStr));
			} catch (ParseException pe) {
				// On a parse failure the previous start time is kept and loading continues.
				logger.error("Error occured while trying to parse the start date:" + startDateStr);
			}
			// SFTP fields are read only for the SFTP method; for any other method they keep
			// whatever values this bean already held.
			if ( isBackupSFTP() )
			{
				setSftpDirectory(PropertyHelper.getStringProperty(props, PROP_SFTP_DIRECTORY) );
				setSftpHostname(PropertyHelper.getStringProperty(props, PROP_SFTP_HOSTNAME)  );
				// decode the password
				try {
					// Reverses the encoding done in getProperties, using the same key.
					String decryptedPassword = SecurityUtils.decodeString(ENCRYPTION_KEY_FOR_SFTP_PASSWORD,PropertyHelper.getStringProperty(props, PROP_SFTP_PASSWORD));
					setSftpPassword(decryptedPassword);
				} catch (EncodingException e) {
					logger.error("An error occurred while trying to decode the Backup SFTP password");
					// We just return the encoded password
					setSftpPassword( PropertyHelper.getStringProperty(props, PROP_SFTP_PASSWORD) );
				}
				setSftpUsername( PropertyHelper.getStringProperty(props, PROP_SFTP_USERNAME) );
			}			
			if ( isBackupEmail() ) 
			{
				setEmailAddress(PropertyHelper.getStringProperty(props, PROP_EMAIL_ADDRESS));
				setEmailMailServer(PropertyHelper.getStringProperty(props, PROP_EMAIL_SERVER));
			}
		}
		else {
			// No schedule frequency stored. Set the default values!
			setDefaultConfiguration();
		}
		logger.finest("setFromProperties() END");
	}

	/**
	 * Builds the file contents from the current state. Properties rejects null values with
	 * NullPointerException, so method, weeklyDay and startTime must be non-null. maxArchives must
	 * also be non-null for unboxing. setDefaultConfiguration sets all of them.
	 */
	private Properties getProperties()
	{
		logger.finest("getProperties() START");
		Properties properties = new Properties();

		properties.put(PROP_BACKUP_METHOD, getMethod());
		properties.put(PROP_MAX_ARCHIVES, Integer.toString(getMaxArchives()));
		properties.put(PROP_WEEKLY_DAY, scheduleTime.getWeeklyDay());
		properties.put(PROP_MONTHLY_DAY, Integer.toString(scheduleTime.getMonthlyDay()));

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// Writes only the hour and minute, in the same pattern setFromProperties parses.
		properties.put(PROP_START_TIME, sdf.format(scheduleTime.getStartTime()));

		// Frequency is left out when no schedule type is set, e.g. after clearSchedule; on the
		// next load its absence makes setFromProperties apply the defaults.
		if ( scheduleTime.getScheduleType() != null ) {
		    properties.put(PROP_FREQUENCY, scheduleTime.getScheduleType());
		}

		// Only the selected method's destination fields are written; a LOCAL backup writes none of
		// them.
		if ( isBackupSFTP() )
		{
			properties.put(PROP_SFTP_DIRECTORY, getSftpDirectory());
			properties.put(PROP_SFTP_HOSTNAME, getSftpHostname());
			try {
				// encrypting the password
				String encodedPassword = SecurityUtils.encodeString(ENCRYPTION_KEY_FOR_SFTP_PASSWORD,getSftpPassword());
				// Stored in encoded form; setFromProperties decodes it with the same key.
				properties.put(PROP_SFTP_PASSWORD,encodedPassword);
			} catch (EncodingException e) {
				logger.error("An error occurred while trying to encode the password");
				// We just store the non-encrypted password
				properties.put(PROP_SFTP_PASSWORD, getSftpPassword());
			}
			properties.put(PROP_SFTP_USERNAME, getSftpUsername());
		}
		
		if ( isBackupEmail() ) {
			properties.put(PROP_EMAIL_ADDRESS, getEmailAddress());
			properties.put(PROP_EMAIL_SERVER, getEmailMailServer());
		}

		logger.finest("getProperties() END");
		return properties;

	}

	/**
	 * Overwrites the configuration file with the XML form of getProperties. IO errors reach the
	 * caller, and the finally block closes the stream even when writing fails.
	 */
	public void saveIntoFile()
	    throws IOException {

	    OutputStream envFile = null;
	    try {
	        Properties props = this.getProperties();
    	    envFile = new FileOutputStream(TemplateConfig.VSP_BACKUP_CONFIG_FILE);
    	    props.storeToXML(envFile,null);
	    }
	    finally {
	        if (envFile != null) {
	            envFile.close();
	        }
	    }
	}

	/**
	 * A missing file means no schedule was ever saved, so defaults are applied. Any other IO
	 * error, including malformed XML, is only logged; setFromProperties is then never reached and
	 * the bean keeps its previous values.
	 */
	public void loadFromFile()
	{
		Properties props = new Properties();
		InputStream envFile = null;
		try {
		    envFile = new FileInputStream(TemplateConfig.VSP_BACKUP_CONFIG_FILE);
		    props.loadFromXML(envFile);
		    setFromProperties(props);
		} catch (FileNotFoundException fnfe) {
			// Since we don't have the file defined yet, we need to give some default values!
			logger.info("No schedule defined and no backup run yet. Loading the default values.");
			setDefaultConfiguration();

		} catch (IOException ioe) {
		    logger.error("IOException: "+ioe.getMessage());
		}
		finally {
		    if (envFile != null) {
	            // Close failures are ignored so they do not replace the outcome of the load.
	            try { envFile.close(); }
	            catch(IOException ioe) {};
	        }

		}
	}

	/**
	 * The comparison is null-safe: a null method gives false.
	 */
	public boolean isBackupLocal()
	{
		return(BACKUP_METHOD_LOCAL.equals(getMethod()));
	}

	public boolean isBackupSFTP()
	{
		return(BACKUP_METHOD_SFTP.equals(getMethod()));
	}

	public boolean isBackupEmail()
	{
		return(BACKUP_METHOD_EMAIL.equals(getMethod()));
	}	

	/**
	 * @return the sftpHostname
	 */
	public String getSftpHostname() {
		return sftpHostname;
	}

	/**
	 * @param sftpHostname the sftpHostname to set
	 */
	public void setSftpHostname(String sftpHostname) {
		this.sftpHostname = sftpHostname;
	}

	/**
	 * @return the sftpUsername
	 */
	public String getSftpUsername() {
		return sftpUsername;
	}

	/**
	 * @param sftpUsername the sftpUsername to set
	 */
	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}

	/**
	 * @return the sftpDirectory
	 */
	public String getSftpDirectory() {
		return sftpDirectory;
	}

	/**
	 * @param sftpDirectory the sftpDirectory to set
	 */
	public void setSftpDirectory(String sftpDirectory) {
		this.sftpDirectory = sftpDirectory;
	}

	/**
	 * @return the sftpPassword
	 */
	public String getSftpPassword() {
		return sftpPassword;
	}

	/**
	 * @param sftpPassword the sftpPassword to set
	 */
	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}
	
	/**
	 * @param emailAddress the emailAddress to set
	 */	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	/**
	 * @return the emailMailServer
	 */	
	public String getEmailMailServer() {
		return emailMailServer;
	}
	
	
	/**
	 * @param emailMailServer the emailMailServer to set
	 */	
	public void setEmailMailServer(String emailMailServer) {
		this.emailMailServer = emailMailServer;
	}

	/**
	 * Resets every setting to its default with no schedule type, so a following saveIntoFile
	 * writes no frequency key and isScheduleActive returns false.
	 */
	public void clearSchedule() {
	    setDefaultConfiguration();
	    getScheduleTime().setScheduleType(null);
	}

	/**
	 * True only for DAILY, WEEKLY or MONTHLY; a null or any other type counts as inactive.
	 */
	public boolean isScheduleActive() {
	    return (getScheduleTime().isDailySchedule() ||
	            getScheduleTime().isMonthlySchedule() ||
	            getScheduleTime().isWeeklySchedule());
	}
}
