package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.SessionStatusBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A set of checks for conditions which should hold before we restart a daemon,
 * e.g. to restart tomcat, you issue 'service tomcat restart'.
 * <p/>
 * The conditions this tries to enforce are:
 * <li> No template installations are in progress.
 * <li> No platform upgrades are in progress.
 * <li> Nobody is logged on on the UI.
 * <li> It is the middle of the night.
 * <li> The daemon has been up more than 24 hours.
 */
public abstract class RestartIfQuite {

	private static Logger logger = LoggerHelper.getLogger(RestartIfQuite.class);
	private String what;
	
	/**
	 * Restart window is 02:00 up to but not including 05:00, by the default calendar's local time.
	 */
	private int afterHour = 2;  // middle of night, for 24 hr clock
	private int beforeHour = 5;
	
	/**
	 * @param what is just a descriptive string for messages.  It tells you what daemon we are
	 * trying to restart - e.g. "tomcat".
	 */
	public RestartIfQuite(String what) {
		this.what = what;
	}
	/**
	 * Restart the daemon, but only if the above conditions are all met.
	 * @param reason is just a string we print on the restart message explaining why we
	 * decided to restart now.
	 */
	public void restartIfIdle(String reason) {
		// FileWriter without append replaces the file, so it only holds the latest call. Writing
		// it also evaluates every condition through toString.
		logThatWeWereCalled();
		if (checkAllConditions()) {
			logger.info("All conditions satisfied, restarting " + what);
			restartNow(reason);
		}
	}
	
	/**
	 * Are all conditions OK to issue a restart?
	 */
	protected boolean checkAllConditions() {
		// && short-circuits: after the first false, the remaining checks are not run.
		return noTemplateInstallInProgress()
				&& noPlatformUpgradeInProgress()
				&& nobodyLoggedOn()
				&& middleOfTheNight()
				&& beenUpMoreThan24Hours();
	}
	
	private void logThatWeWereCalled() {
	    try {
	        FileWriter outFile = new FileWriter("/var/log/vsp/restart-info.txt");
	        PrintWriter out = new PrintWriter(outFile);
	        out.println("Called at " + new Date() + " for " + what);
	        // toString runs every condition check again, including the file and session lookups.
	        out.println(this.toString());
	        out.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Describe the current state of each restart condition.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(what + " conditions:\n");
		sb.append("\n    noTemplateInstallInProgress = " + noTemplateInstallInProgress());
		sb.append("\n    noPlatformUpgradeInProgress = " + noPlatformUpgradeInProgress());
		sb.append("\n    nobodyLoggedOn = " + nobodyLoggedOn());
		sb.append("\n    middleOfTheNight (between " +
				afterHour + " and " + beforeHour + ") = " + middleOfTheNight());
		sb.append("\n    beenUpMoreThan24Hours = " + beenUpMoreThan24Hours() + " (been up for " + upTimeSeconds()/60 + " minutes)");
		return sb.toString();
	}
	
	/**
	 * The template lock file exists while a template is being installed.
	 */
	public boolean noTemplateInstallInProgress() {
		return !(new File(TemplateConfig.TEMPLATE_LOCK_FILE).exists());
	}
	
	/**
	 * The existence of any of these files indicates a platform upgrade is in progress.
	 */
	public boolean noPlatformUpgradeInProgress() {
		// Any one of these files existing blocks the restart.
		String[] lockFilenames = { 
				PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH,
				PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH,
				PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH};
		for (String filename : lockFilenames) {
			if (new File(filename).exists()) return false;
		}
		return true;
	}

	/**
	 * True if nobody is logged onto the UI.
	 */
	public boolean nobodyLoggedOn() { 
		return !SessionStatusBean.isAnybodyLoggedOn();
	}

	/**
	 * Needs to be in the middle of the night - for some definition of middle.
	 */
	public boolean middleOfTheNight() {
		return middleOfTheNight(new GregorianCalendar());
	}
	
	/** for testing with various dates, as well as the current date */
	public boolean middleOfTheNight(Calendar c) {
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Example: 02:00 and 04:59 are true; 01:59 and 05:00 are false.
		return hour >= afterHour && hour < beforeHour;
	}
	
	/**
	 * Only restart if the daemon has been up for more than 24 hours.
	 */
	public boolean beenUpMoreThan24Hours() {
		// Strictly more than 86,400 seconds, so exactly 24 hours is not enough.
		if (upTimeSeconds() > 24 * 60 * 60) return true;  // 24 hours
		return false;
	}
	
	/**
	 * The uptime of the daemon we are worried about restarting.
	 */
	protected abstract long upTimeSeconds();
	
	/**
	 * Restart the daemon.
	 */
	protected abstract void runRestartCommand();
	
	private void restartNow(String reason) {
		// Logged as a warning, with the reason and the state of every condition, before the
		// restart is issued.
		logger.warn("\n===================================================================\n" +
				reason + "\n" +
				toString() + "\n" +
				"\n System appears to be quiescent, so restart " + what + " now." +
				"\n===================================================================");
		runRestartCommand();
	}
}
