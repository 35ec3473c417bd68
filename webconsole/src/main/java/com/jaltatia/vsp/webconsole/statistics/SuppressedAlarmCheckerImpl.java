/*
 * Keeps the alarm codes currently suppressed on Dom-0 and the performance check names they stand
 * for, so alarm raising can ask isAlarmSuppressed or isAlarmCheckSuppressed.
 * reloadSuppressedAlarms runs a find over /tmp on Dom-0 through SSH, turns each *.suppress file
 * name into an alarm code, then rebuilds both sets from those codes through a fixed alarm-to-check
 * map. Until the first successful reload both sets are empty. If the command fails, both sets keep
 * their values and an error is logged, after which logging through logErrorWarningInfo is muted
 * for an hour.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Singleton that provides the infrastructure to load the information
 * regarding currently suppressed alarms from Dom-0 for later use
 * during alarm raising.
 * 
 * The information is loaded whenever reloadSuppressedAlarms is called.
 *
 */
public class SuppressedAlarmCheckerImpl implements SuppressedAlarmChecker {
	private static Logger logger = LoggerHelper.getLogger(SuppressedAlarmCheckerImpl.class);
		
	private static final String SUPPRESS_FILES_DIR = "/tmp"; // where are those files on Dom-0
	private static SuppressedAlarmChecker instance = null;
	
	private static boolean isLoggingDisabledNow = false;

	/**
	 * Maps an alarm code to the threshold name of its performance check; getAlarmPerfcheckMap
	 * hands out this same map, so entries a caller changes also affect later reloads.
	 */
	private static final Map<String, String> alarmPerfcheckMap = new HashMap<String, String>();
	
	/**
	 * Alarm codes read from Dom-0 on the last successful load; the two sets below are rebuilt from
	 * it on each reload.
	 */
	private Set<String> loadedDom0Alarms = new HashSet<String>();
	private Set<String> suppressedAlarms = new HashSet<String>();
	private Set<String> suppressedChecks = new HashSet<String>();
	
	/**
	 * Private ctor because this is a singleton class
	 */
	private SuppressedAlarmCheckerImpl() {
		alarmPerfcheckMap.put(MsgCodes.A_HIGH_CPU.getCode(),           StatisticsConstants.AlARM_T_CPU);
		alarmPerfcheckMap.put(MsgCodes.A_HIGH_MEMORY_DOM0.getCode(),   StatisticsConstants.ALARM_T_DOM0_COMMITTED_AS);
		alarmPerfcheckMap.put(MsgCodes.A_NET_TX.getCode(),             StatisticsConstants.AlARM_T_NET_TX);
		alarmPerfcheckMap.put(MsgCodes.A_NET_RX.getCode(),             StatisticsConstants.AlARM_T_NET_RX);
		alarmPerfcheckMap.put(MsgCodes.A_LOAD_AVG.getCode(),           StatisticsConstants.AlARM_T_LOAD_AVG);
		alarmPerfcheckMap.put(MsgCodes.A_DISK_LV.getCode(),            StatisticsConstants.AlARM_T_DISK_LV);
		alarmPerfcheckMap.put(MsgCodes.A_DISK_VG.getCode(),            StatisticsConstants.AlARM_T_DISK_VG);
		alarmPerfcheckMap.put(MsgCodes.A_DISK_READ.getCode(),          StatisticsConstants.AlARM_T_DISK_READ);
		alarmPerfcheckMap.put(MsgCodes.A_DISK_WRITE.getCode(),         StatisticsConstants.AlARM_T_DISK_WRTN);
		alarmPerfcheckMap.put(MsgCodes.A_HIGH_MEMORY_CDOM.getCode(),   StatisticsConstants.ALARM_T_UDOM_COMMITTED_AS);
        alarmPerfcheckMap.put(MsgCodes.A_WEBCONSOLE_HEAP.getCode(),   StatisticsConstants.AlARM_T_WEBCONSOLE_HEAP);
		alarmPerfcheckMap.put(MsgCodes.A_WEBCONSOLE_PERMGEN.getCode(),   StatisticsConstants.AlARM_T_WEBCONSOLE_PERMGEN);
		alarmPerfcheckMap.put(MsgCodes.A_WEBCONSOLE_OPEN_FILES.getCode(),   StatisticsConstants.AlARM_T_WEBCONSOLE_OPEN_FILES);
        alarmPerfcheckMap.put(MsgCodes.A_SPIRIT_AGENT_HEAP.getCode(),   StatisticsConstants.AlARM_T_SPIRIT_AGENT_HEAP);
        alarmPerfcheckMap.put(MsgCodes.A_SPIRIT_AGENT_PERMGEN.getCode(),   StatisticsConstants.AlARM_T_SPIRIT_AGENT_PERMGEN);
	}

	@Override
	public Map<String, String> getAlarmPerfcheckMap() {
		return alarmPerfcheckMap;
	}

	public static SuppressedAlarmChecker getSuppressedAlarmChecker() {
		// this is not thread safe
		if (null == instance) {
			instance = new SuppressedAlarmCheckerImpl();
		}
		return instance;
	}
	
	@Override
	public void reloadSuppressedAlarms() {
		// On failure the suppression sets are left as they were, so checks keep using the last
		// good data.
		if (! loadSuppressedDom0Alarms()) {
			if (logger.isFineEnabled()) {
				logger.fine("Loading of alarming suppression info failed, keeping previous values");
			}
			return;
		}
		populateSuppressedAlarmsAndChecks();
	}
	
	@Override
	public boolean isAlarmSuppressed(EventCode alarmCode) {
		return suppressedAlarms.contains(alarmCode.getCode());
	}
	
	@Override
	public boolean isAlarmCheckSuppressed(String checkCode) {
		return suppressedChecks.contains(checkCode);
	}

	/**
	 * Loads the alarms which are currently suppressed on Dom-0 
	 * from the *.suppress files in the SUPPRESS_FILES_DIR directory
	 */
	private boolean loadSuppressedDom0Alarms() {
		boolean ret = true;
		// find lists each regular file named *.suppress below the directory; the sed drops the
		// path up to the last slash and everything from .suppress on, so /tmp/X.suppress yields X,
		// one code per line.
		final String loadCmd = "find " + SUPPRESS_FILES_DIR + " -type f -name *.suppress -print | sed -e s#.*/## -e s#\\.suppress.*##";
		if (logger.isFineEnabled()) {
			logger.fine("Loading alarming suppression info from Dom-0, executing: '" + loadCmd +"'");
		}
		Dom0CommandExecutor exec = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput cmdOut = exec.runSshCommand(loadCmd);
		// A non-zero exit counts as failure even if some output came back, and loadedDom0Alarms is
		// then left untouched.
		if (0 != cmdOut.getExitValue()) {
			logErrorWarningInfo(Level.ERROR, "An error occurred while trying to reload the alarm suppression information from Dom-0: " + cmdOut.getError());
			ret = false;
		} else {
			// Cleared before parsing, so a successful run that finds no files means nothing is
			// suppressed after the reload.
			this.loadedDom0Alarms.clear();
			String out = cmdOut.getOutput();
			// Blank lines are skipped, and file names that repeat end up as one entry in the set.
			if (StringUtils.isNotBlank(out)) {
				out = out.trim();
				String [] lines = out.split("\n");
				for (String line : lines) {
					if (StringUtils.isNotBlank(line)) {
						loadedDom0Alarms.add(line);
					}
				}
			} else {
				if (logger.isFineEnabled()) {
					logger.fine("No alarming suppression info found on Dom-0");
				}
			}
		}
		return ret;
	}
	
	private void populateSuppressedAlarmsAndChecks() {
		suppressedAlarms.clear();
		suppressedChecks.clear();
		for (String alarm : this.loadedDom0Alarms) {
			// A code with no mapping still suppresses the alarm itself, but no check is suppressed
			// for it.
			String checkCode = alarmPerfcheckMap.get(alarm);
			if (null == checkCode) {
				if (logger.isInfoEnabled()) {
					logger.info("Mapping between suppressed alarm " + alarm + " and corresponding performance check code does " +
							    "not exist. Only alarm will be suppressed.");
				}
				suppressedAlarms.add(alarm);
				continue;
			}
			if (logger.isFineEnabled()) {
				logger.fine("Performance check " + checkCode + " and alarm " + alarm + " are suppressed now");
			}
			this.suppressedAlarms.add(alarm);
			this.suppressedChecks.add(checkCode);
		}
	}
	
	private void logErrorWarningInfo(Level level, String message) {
        // While a suspension is active, or the level is disabled, the message is dropped; only
        // ERROR, WARN and INFO are written, and any logged message starts a new suspension.
        if (!isLoggingDisabledNow && logger.isEnabledFor(level)) {
            if (level.equals(Level.ERROR)) {
                logger.error(message);
            } else if (level.equals(Level.WARN)) {
                logger.warn(message);
            } else if (level.equals(Level.INFO)) {
                logger.info(message);
            }

            // One hour is 3,600,000 ms; each call makes a fresh daemon timer that cancels itself
            // after the task runs, so its thread ends.
            int hour = 1000 * 60 * 60;
            final Timer timer = new Timer(true);
            Date date = new Date();
            long now = date.getTime();
            date.setTime(now + hour);

            // suspend further logging for an hour
            timer.schedule(new LoggingDisabledTimeoutTask() {
                @Override
                public void run() {
                    super.run();
                    timer.cancel();
                }
            }, date);
            // The flag is static, so the suspension covers every caller of this method until the
            // timer task clears it.
            isLoggingDisabledNow = true;
            logger.info("The error logging is suspended for 60 minutes");
        }
    }
	
    /**
     * Only resets the flag and logs; the anonymous subclass above adds the timer cancel.
     */
    class LoggingDisabledTimeoutTask extends TimerTask {
        @Override
        public void run() {
            isLoggingDisabledNow = false;
            logger.info("The error logging suspension expired, error logs are now allowed");
        }
    }

}
