package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.helper.EventCode;

import java.util.Map;

/**
 * Provides methods for checking whether specific alarm or performance check
 * is suppressed according to the Dom-0 information that are cached and
 * refreshed on reload.
 */
public interface SuppressedAlarmChecker {
	/**
	 * Reloads the information regarding the suppressed alarms from
	 * Dom-0 and stores it for later use during alarm / perfcheck
	 * check state.
	 */
	void reloadSuppressedAlarms();

	/**
	 * Returns map of alarm codes to performance check ids (used in UI)
	 */
	public Map<String, String> getAlarmPerfcheckMap();

	/**
	 * Check whether specific alarm is suppressed according to the info
	 * cached from Dom-0. If there was a problem with getting the info
	 * from Dom-0, previous data will be returned.
	 */
	boolean isAlarmSuppressed(EventCode alarmCode);

    /**
     * Check whether specific check is suppressed according to the info
     * cached from Dom-0. If there was a problem with getting the info
     * from Dom-0, previous data will be returned.
     */
    boolean isAlarmCheckSuppressed(String checkCode);
}
