package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.WebconsoleAction;
import com.jaltatia.vsp.webconsole.bean.QueryReport;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.EventManager;
import com.jaltatia.vsp.webconsole.virtapi.event.SystemTimeChangedEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Utility class for NTP handling and date time handling
 */
public class DateAndTimeUtility {
	
	private static Logger logger = LoggerHelper.getLogger(DateAndTimeUtility.class);

	public static final String LOCALTIME = "/etc/localtime";
	public static final String CLOCK = "/etc/sysconfig/clock";
	public static final String ZONEINFO = "/usr/share/zoneinfo/";
	public static final String DATE_AND_TIME_SCRIPT = "/tmp/dateAndTimeTmp.sh";
	public static final String NTPD_START_ERROR_FILE = "/opt/jaltatia/vsp/bin/ntperror";

	/** Host name, IPv4 or IPv6 address of a time server */
	private static final Pattern TIME_SERVER_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:\\-]*");

	/** Time zone name as laid out under the zoneinfo folder, e.g. America/Argentina/Buenos_Aires */
	private static final Pattern TIME_ZONE_PATTERN = Pattern.compile("[A-Za-z0-9_+\\-]+(/[A-Za-z0-9_+\\-]+)*");

	/**
	 * Execute a command remotely on dom0
	 *
	 * @param java.lang.String command
     * @return CommandExecutorOutput
	 */
	private static CommandExecutorOutput executeCommand(String command) {
		Dom0CommandExecutor commandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput output = commandExecutor.runSshCommand(command);
		logError(command, output);
		return output;
	}

	/**
	 * Execute a command locally in DomU.
	 *
	 * @param java.lang.String command
     * @return CommandExecutorOutput
	 */
	private static CommandExecutorOutput executeCommandLocally(String command) {
		DomUCommandExecutor localCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		CommandExecutorOutput output = localCommandExecutor.runCommand(command);
		logError(command, output);
		return output;
	}

	/**
	 * Logs the error executing a command, if any.
	 *
	 * @param java.lang.String command
	 * @param CommandExecutorOutput output
	 */
	private static void logError(String command, CommandExecutorOutput output) {
		if (logger.isInfoEnabled() && output.getExitValue() != 0 && output.getError() != null && output.getError().length() > 0) {
			// Exclude "Killed by signal 15" errors
			if (!output.getError().contains("Killed by signal 15"))
				logger.info("Command [" + command + "], Exit Value " + output.getExitValue() + ", Output: " + output.getOutput() + ", Error: " + output.getError());			            
		}
	}

	/**
	 * Determine whether NTPD daemon is running or not
	 * 
	 */
	public static boolean isNtpdRunning() {
		boolean isNtpdRunning = false;
		
		// The status is queried twice, half a second apart
		CommandExecutorOutput ntpdStatus = executeCommand("service ntpd status && sleep 0.5 && service ntpd status");
		if (ntpdStatus != null && ntpdStatus.getOutput() != null) {
			if (ntpdStatus.getOutput().contains("stopped")) {
				isNtpdRunning = false;
			}
			else { 
				isNtpdRunning = true;
			}
		}
		
		return isNtpdRunning;
	}

	/**
	 * Retrieve time servers contained in /etc/ntp.conf file.
	 *
	 * @return List<String> timeServers
	 */
	public static List<String> getTimeServers() {
		List<String> timeServers = new ArrayList<String>();

		// Get timeServers in /etc/ntp.conf
		String cmd = "grep ^server /etc/ntp.conf|awk '{print $2}'";
		CommandExecutorOutput response = executeCommand(cmd);
		if (response.getExitValue() == 0) {
			String output = response.getOutput();
			String[] lines = output.split("\n");
			for (String line : lines) {
				line = line.trim();
				if (line.length() > 0) { 
					timeServers.add(line);
				}
			} 
		} 

		return timeServers;
	}

	/**
	 * Add a time server to /etc/ntp.conf file.
	 *
	 * @param java.lang.String timeServer
     * @return a boolean value indicating the successful addition of a new time server.
	 */
	public static boolean addTimeServer(String timeServer) {

		boolean success = false;

		if (!isValidTimeServer(timeServer)) {
			logger.error("Invalid time server name: " + timeServer);
			return success;
		}

		// Add a time server to the /etc/ntp.conf
		String cmd = new StringBuilder().append("echo server ").append(timeServer).append(" >> ").append("/etc/ntp.conf").toString();
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			if(isNtpdRunning())
			{
				if(restartNtpdService()) {
					success = true;
				}
			}
			else
				success = true;
			   notifyHa();
		}
		
		return success;
	}

	/**
	 * Delete a time server from /etc/ntp.conf file.
	 *
	 * @param java.lang.String timeServer
     * @return a boolean value indicating the successful deletion of the time server.
	 */
	public static boolean deleteTimeServer(String timeServer) {

		boolean success = false;

		if (!isValidTimeServer(timeServer)) {
			logger.error("Invalid time server name: " + timeServer);
			return success;
		}

		// Delete a time server from the /etc/ntp.conf
		String cmd = new StringBuilder().append("sed --in-place \"/^server ").append(timeServer).append("$/d \" ").append("/etc/ntp.conf").toString();
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			if(isNtpdRunning())
			{
                 if(restartNtpdService()) {
                     success = true;
                 }
			}
			else
				success = true;
			   notifyHa();
		}
		
		return success;
	}

	/**
	 * Set date time on this dom0.
	 *
	 * @param java.util.Date
     * @return a boolean value indicating the successful setting of the date.
	 */
	public static synchronized boolean setDate(Date dateAndTime) {

		boolean success = false;
		String script = "";

		// *** HA START ***
		// Setting the time on the standalone system differs from setting it on a HA system.
		// We need to determine if we are running on a HA system or not.
		HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();
		boolean haSetup = false;
		try {
			if (haCommandExecutor.isConfigured()) {
				haSetup = true;
			}
		} catch (ClusteringException e) {
			logger.error("An error occured while trying to check if HA was configured: ", e);
			haSetup = false; // Assume that when we can't determine this information we're running a standalone system
		}
		
		// Select the correct script depending on if it's a HA system or not
		if (haSetup) {
			if (logger.isInfoEnabled())
				logger.info("Changing system time on a HA system. Running HA time change script.");
			script = "#!/bin/sh\n/opt/jaltatia/bin/setSystemTimeHA.py";
		} else {
			if (logger.isInfoEnabled())
				logger.info("Changing system time on a standalone system. Running standalone time change script.");
			script = "#!/bin/sh\n/opt/jaltatia/bin/setSystemTime.py";
		}
		// *** HA END ***

		// Add the date into the script
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
		String cmdSh = script + " " + "\"" + dateFormat. format(dateAndTime) + "\"";
		logger.info("About to run the following command:" + cmdSh);
		Vector<String> lines = new Vector<String>();
		lines.addElement(cmdSh);

		FileUtil.addLinesInFile(DATE_AND_TIME_SCRIPT, lines);

		Dom0CommandExecutor commandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		commandExecutor.runScpToDom0(DATE_AND_TIME_SCRIPT, DATE_AND_TIME_SCRIPT);
		File f = new File(DATE_AND_TIME_SCRIPT);
		f.delete();
		
		// Tell the event framework and the libvirt framework that there was a time change 
		DataManager.getInstance().getDomainDataset().suppressLibvirtErrorsForAWhile();
		EventManager.getInstance().raiseEvent(new SystemTimeChangedEvent());

		// Run the script
		String cmd = "sh " + DATE_AND_TIME_SCRIPT;
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			notifyHa();
			success = true;
		}
															
		return success;
	}

	/**
	 * Escape a character in a String.
	 *
	 * @param java.lang.String text
	 * @param char toEscape
     * @return a String escaped
	 */
	private static boolean isValidTimeServer(String timeServer) {
		return timeServer != null && TIME_SERVER_PATTERN.matcher(timeServer).matches();
	}

	private static boolean isValidTimeZone(String timeZone) {
		return timeZone != null && TIME_ZONE_PATTERN.matcher(timeZone).matches();
	}

	private static String escapeCharacter(String text, char toEscape) {
		String[] splitText = text.split("" + toEscape);
		String newText;
		int i = 0;
		newText = splitText[i++];
		while (i < splitText.length) {
			newText = newText + "\\" + toEscape + splitText[i++];
		}
		return newText;
	}

	/**
	 * Check if NTP servers in /etc/ntp.conf are valid ones.
	 *
	 * @return a boolean value indicating whether or not the timeservers found on /etc/ntp.conf are valid ones.
	 */
	public static boolean areValidNtpServers() {
		CommandExecutorOutput testNtpOp = executeCommand("/opt/jaltatia/bin/testNTPServers.py");
		if (testNtpOp.getExitValue() == 0) {
			logger.info("Valid NTP servers found in /etc/ntp.conf");
			return true;
		} else if (testNtpOp.getExitValue() == 1) {
			logger.error("No NTP servers were found in /etc/ntp.conf");
		}

		if (testNtpOp.getExitValue() == 2) {
			logger.error("No valid NTP servers were found in /etc/ntp.conf");
		}
		return false;
	}
	
	/**
	 * Start ntpd service
	 *
	 * @return boolean 
	 */
	public static synchronized boolean startNtpdService() {
		boolean success = false;
		
		String cmdSh = "";
		// *** HA START ***
		// Setting the NTP time on the standalone system differs from setting it on a HA system.
		HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();
		boolean haSetup = false;
		try {
			if (haCommandExecutor.isConfigured()) {
				haSetup = true;
			}
		} catch (ClusteringException e) {
			logger.error("An error occured while trying to check if HA was configured: ", e);
			haSetup = false; // Assume that when we can't determine this information we're running a standalone system
		}
		
		// Select the correct script depending on if it's a HA system or not
		if (haSetup) {
			if (logger.isInfoEnabled())
				logger.info("Starting NTP on a HA system. Running HA NTP time change script.");
			cmdSh = "/opt/jaltatia/bin/setTimeNTP_HA.py";
		} else {
			if (logger.isInfoEnabled())
				logger.info("Starting NTP time on a standalone system. Running standalone NTP time change script.");
			cmdSh = "/opt/jaltatia/bin/setTimeNTP.py";
		}
		// *** HA END ***		
		
		Vector<String> lines = new Vector<String>();
		lines.addElement(cmdSh);
	
		FileUtil.addLinesInFile(DATE_AND_TIME_SCRIPT, lines);

		Dom0CommandExecutor commandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		commandExecutor.runScpToDom0(DATE_AND_TIME_SCRIPT, DATE_AND_TIME_SCRIPT);
		File f = new File(DATE_AND_TIME_SCRIPT);
		f.delete();
		
		// Tell the event framework that there was a time change
		EventManager.getInstance().raiseEvent(new SystemTimeChangedEvent());
		
		String cmd = "sh " + DATE_AND_TIME_SCRIPT;
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			success = true;
			notifyHa();
		}
	
		return success;
	}

	
	/**
	 * Stop ntpd service
	 *
	 * @return boolean 
	 */
	public static boolean stopNtpdService() {
		boolean success = false;
		
		// Stop ntpd service
		CommandExecutorOutput output = executeCommand("service ntpd stop");
		if (output.getExitValue() == 0) {
			// Turn off ntpd
			output = executeCommand("chkconfig ntpd off");
			if (output.getExitValue() == 0) {
				success = true;
			}
			notifyHa();
		}
		
		return success;		
	}

	/**
	 * Restart ntpd service
	 *
	 * @return boolean 
	 */
	private static boolean restartNtpdService() {

		boolean success = false;

		// Restart ntpd service
		CommandExecutorOutput output = executeCommand("service ntpd restart");
		if (output.getExitValue() == 0) {
			success = true;
		}
			
		return success;
	}
		
	/**
	 * Check the reports from ntpq -p .
	 *
	 * @return LinkedList<QueryReport> queryReports
	 */
	public static LinkedList<QueryReport> getNTPQueryReports() 
	{

		LinkedList<QueryReport> queryReports = new LinkedList<QueryReport>();

		// Get the QUERY Reports from ntpd
		String cmd = "ntpq -p";
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			String ntpqReport = output.getOutput();
			Pattern pattern = Pattern.compile("\\s+");
			String[] words = pattern.split(ntpqReport);
			int i = 0;
			int j = 0;

			// Skip additional fields of the Report
			while (i < words.length && !words[i++].contains("="));

			while (i < words.length) {
				j = 0;
				QueryReport query = new QueryReport();

				// Parsing the Query Report; the cases fall through, so each
				// field ends up holding the word at its own column
				for (; j < 10 && i < words.length; i++, j++)
				{ 
					switch(j)
					{ 
						case 0: 
							query.setRemote(words[i]);
						case 1: 
							query.setRefid(words[i]);
						case 2: 
							query.setSt(words[i]);
						case 3: 
							query.setT(words[i]);
						case 4: 
							query.setWhen(words[i]);
						case 5: 
							query.setPoll(words[i]);
						case 6: 
							query.setReach(words[i]);
						case 7: 
							query.setDelay(words[i]);
						case 8: 
							query.setOffset(words[i]);
						case 9: 
							query.setJitter(words[i]);
							break;
						default:
							break;
					}
				}
				if(logger.isFineEnabled())
					logger.fine("Query Raw " + j + ": " +  query.record());
				queryReports.add(query);
			}
		}
				
		return queryReports;
	}

	/**
	 * Set a given timezone in /etc/sysconfig/clock.
	 *
	 * @param java.lang.String timeZone
	 * @return boolean
	 */
	public static boolean setTimeZone(String timeZone) {

		if (!isValidTimeZone(timeZone)) {
			logger.error("Invalid time zone name: " + timeZone);
			return false;
		}

		String timeZoneForSedCmd = escapeCharacter(timeZone, '/');

		boolean success = false;

		// Change timezone in /etc/sysconfig/clock on dom0
		String cmd = new StringBuilder().append("sed -i s/ZONE=.*/ZONE=\"").append(timeZoneForSedCmd).append("\"/ ").append(CLOCK).toString();
		CommandExecutorOutput output = executeCommand(cmd);
		if (output.getExitValue() == 0) {
			// Change /etc/localtime on dom0
			cmd = new StringBuilder().append("cp -f ").append(ZONEINFO).append(timeZone).append(" ").append(LOCALTIME).toString();
			output = executeCommand(cmd);

			if (output.getExitValue() == 0) {
				// Change timezone in /etc/sysconfig/clock on domU
				cmd = new StringBuilder().append("sudo sed -i s/ZONE=.*/ZONE=\"").append(timeZoneForSedCmd).append("\"/ ").append(CLOCK).toString();
				output = executeCommandLocally(cmd);
				if (output.getExitValue() == 0) {
					// Change /etc/localtime on domU
					cmd = new StringBuilder().append("sudo cp -f ").append(ZONEINFO).append(timeZone).append(" ").append(LOCALTIME).toString();

					output = executeCommandLocally(cmd);
					if (output.getExitValue() == 0) {
						TimeZone tz = TimeZone.getTimeZone(timeZone);
						TimeZone.setDefault(tz);

						success = true;
					}
				}
			
				notifyHa();

				notifyVMTimeZoneChange();
			}
		}

		return success;
	}


	/**
	 * Propagate NTP date/time related changes within a HA cluster.
	 *
	 * @return false if the synchronisation within the HA cluster failed, true otherwise.
	 */
	private static boolean notifyHa() {
		boolean result = true;
		
		HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
		try {
			if (executor.isConfigured()) {
				if (logger.isFineEnabled())
					logger.fine("Going to propagate NTP settings within the HA cluster");
				executor.synchroniseServices();
				if (logger.isFineEnabled())
					logger.fine("NTP settings were successfully propagated within the HA cluster");
			} else {
				if (logger.isFineEnabled())
					logger.fine("HA is not running, NTP settings are not propagating");
			}
		} catch (ClusteringException e) {
			logger.error("An error occured while trying to synchronise date/time/NTP settings", e);
			result = false;
		}
		
		return result;
	}

	/**
	 * Store the current default timezone in the template properties
	 *
	 * @return true if the property was updated
	 */
	private static boolean notifyVMTimeZoneChange() {
		boolean success = false;
		
		//Save the timezone in the properties
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		PropertyBean timeZoneProperty = new PropertyBean();
		timeZoneProperty.setKey("DefaultTimezone");
		timeZoneProperty.setValue(timeZone.getID());
		List<PropertyBean> propertiesToUpdate = new ArrayList<PropertyBean>();
		propertiesToUpdate.add(timeZoneProperty);
		
		try {
			TemplateBean.applyProperties(propertiesToUpdate);
			success = true;
		} catch (Exception e) {
			logger.error("The Timezone property couldn't be updated in the environment file:" + e.getMessage());
		}
		
		return success;
	}

	/**
	 * Retrive the last NTP/NTPD start status.
	 */
	public static void reloadLastNTPDStartStatus() {
		CommandExecutorOutput output = executeCommand("cat " + NTPD_START_ERROR_FILE);

		if (output.getExitValue() == 0) {
			WebconsoleAction.lastNTPDStartFailed = true;
		} else {
			WebconsoleAction.lastNTPDStartFailed = false;
		}
	}

	/**
	 * Acknowledge the last NTPD start error.
	 * @return true if the last NTPD start error was deleted, false if there was an error acknowledging the NTPD error
	 */
	public static boolean acknowledgeNTPDError() {
		boolean acknowledged = true;
		
		CommandExecutorOutput output = executeCommand("rm -f " + NTPD_START_ERROR_FILE);

		if (output.getExitValue() != 0) {
			logger.error("An error occurred while trying to acknowledge the NTPD error:" + output.getOutput());
			acknowledged = false;
		}
		
		reloadLastNTPDStartStatus();
		return acknowledged;
	}
	
}
