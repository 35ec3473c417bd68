/*
 * Evaluates one batch of collected statistics against configured alarm thresholds and raises
 * alarms as error-level log entries. checkForAlarms is the entry point: after an uptime gate and a
 * reload of suppression settings, it calls one check method per metric, and each funnels into
 * checkOutsideThreshold. That method appends the new sample to a per-key history in the static
 * oldValuesMap, turns counter histories into per-second rates, and reports a breach only when
 * every retained value is outside the limit. sendTrapIfNew then applies a per-variable resend
 * window kept in trapLastSentAt and the event-code suppression list before logging.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.DomainUpTime;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AlarmCheckerImpl implements AlarmChecker {
	private static Logger logger = LoggerHelper.getLogger(AlarmCheckerImpl.class);
	

	private StatisticsConfig config;
	private SuppressedAlarmChecker suppressedAlarmChecker;

		
	/**
	 * Keyed by StatVariable.getKey(), and written only when an alarm is actually sent, so a
	 * suppressed alarm does not start a resend window.
	 */
	private Map<String, Long> trapLastSentAt = new HashMap<String, Long>();             // measured key -> trap last sent at (ms)
	/**
	 * Static, so every instance and the static lastValueFor share one history per
	 * "domain/variable" key; entries are trimmed but never removed.
	 */
	private static Map<String, Queue<StatValue>> oldValuesMap = new HashMap<String, Queue<StatValue>>();  // measured key -> list of old values for measured key
	
	private enum CompareType { LT, GT };
	/**
	 * Compared with DomainUpTime.getUpTimeSeconds(), so no check runs and no history accumulates
	 * until 300 seconds of uptime.
	 */
	private int CDOM_UPTIME_LIMIT = 300; //seconds
	public static int RESEND_INTERVAL =  1*60*1000*1000;

	
	public AlarmCheckerImpl(StatisticsConfig config) {
		this.config = config;
		this.suppressedAlarmChecker = SuppressedAlarmCheckerImpl.getSuppressedAlarmChecker();
	}
	
	/**
	 * Appends Domain-0 and udom to the guest names from config; each loop in checkForAlarms calls
	 * this again to get its domain list.
	 */
	private List<String> allDomains() {
		List<String> domains = config.getVspGuestNames();
		domains.add("Domain-0");
		domains.add("udom");
		return domains;
		
	}

	
	/**
	 * Check all known thresholds, sending traps if thresholds exceeded
	 * @param stats
	 */
	
	@Override
	public void checkForAlarms(Map<String, StatValue> stats) {
		if (DomainUpTime.getUpTimeSeconds() < CDOM_UPTIME_LIMIT) {
			logger.info("cdom up less than 5 minutes, do not check for alarms");
			return;
		}
		
		// Reloaded before any isAlarmCheckDisabled or isAlarmSuppressed call, so the whole pass
		// sees one consistent set of suppression settings.
		suppressedAlarmChecker.reloadSuppressedAlarms();
		
		AlarmThreshold cpuAlarmThreshold = config.getAlarmThreshold("alarmTCpu");
		for (String vmName : allDomains()) {
			// Only Domain-0 honours the disabled check code here; guest domains and udom are
			// checked whatever its state.
			if (vmName.equals("Domain-0") && isAlarmCheckDisabled("alarmTCpu")) {
				continue;
			}
			checkCpuAlarm(vmName, stats, cpuAlarmThreshold);
		}
		if (! isAlarmCheckDisabled("alarmTDom0CommittedAS")) {
			AlarmThreshold dom0CommittedAsThreshold = config.getAlarmThreshold("alarmTDom0CommittedAS");
			checkCommittedAsAlarm("Domain-0", stats, dom0CommittedAsThreshold, MsgCodes.A_HIGH_MEMORY_DOM0);
		}
		// Unlike the Domain-0 check above, the udom check has no disabled-code gate and runs
		// whenever the threshold is on.
		AlarmThreshold udomCommittedAsThreshold = config.getAlarmThreshold("alarmTUDomCommittedAS");
		checkCommittedAsAlarm("udom", stats, udomCommittedAsThreshold, MsgCodes.A_HIGH_MEMORY_CDOM);
		
		AlarmThreshold netTxAlarmThreshold = config.getAlarmThreshold("alarmTNetTx");
		for (String vmName : allDomains()) {		
			if (vmName.equals("Domain-0") && isAlarmCheckDisabled("alarmTNetTx")) {
				continue;
			}
			checkNetTxAlarm(vmName, stats, netTxAlarmThreshold);
		}
		AlarmThreshold netRxAlarmThreshold = config.getAlarmThreshold("alarmTNetRx");
		for (String vmName : allDomains()) {
			if (vmName.equals("Domain-0") && isAlarmCheckDisabled("alarmTNetRx")) {
				continue;
			}
			checkNetRxAlarm(vmName, stats, netRxAlarmThreshold);
		}
		AlarmThreshold loadAvgAlarmThreshold = config.getAlarmThreshold("alarmTLoadAvg");
		for (String vmName : allDomains()) {
			if (vmName.equals("Domain-0") && isAlarmCheckDisabled("alarmTLoadAvg")) {
				continue;
			}
			checkLoadAvgAlarm(vmName, stats, loadAvgAlarmThreshold);
		}
		
		// The threshold is fetched outside the gate because the udom volumes below use it even
		// when alarmTDiskLv is disabled for Domain-0.
		AlarmThreshold lvAlarmThreshold = config.getAlarmThreshold("alarmTDiskLv");
		if (! isAlarmCheckDisabled("alarmTDiskLv")) {
			String[] dom0Lvs = { "dfRoot", "dfTemplateEnv", "dfTempFs" };
			for (String lv : dom0Lvs) {
				checkLvAlarm("Domain-0", lv, stats, lvAlarmThreshold);
			}
		}
		
		String[] udomLvs = { "dfRoot", "dfVspTemplate", "dfVspData", "dfTempFs" };
		for (String lv : udomLvs) {
			checkLvAlarm("udom", lv, stats, lvAlarmThreshold);
		}
		if (! isAlarmCheckDisabled("alarmTDiskVg")) {
			AlarmThreshold vgAlarmThreshold = config.getAlarmThreshold("alarmTDiskVg");
			checkVgAlarm(stats, vgAlarmThreshold);
		}
		
		if (! isAlarmCheckDisabled("alarmTDiskRead")) {
			AlarmThreshold diskReadAlarmThreshold = config.getAlarmThreshold("alarmTDiskRead");
			checkDiskRead(stats, diskReadAlarmThreshold);
		}
		if (! isAlarmCheckDisabled("alarmTDiskWrtn")) {
			AlarmThreshold diskWriteAlarmThreshold = config.getAlarmThreshold("alarmTDiskWrtn");
			checkDiskWrite(stats, diskWriteAlarmThreshold);
		}
		
		AlarmThreshold webconsoleHeapAlarmThreshold = config.getAlarmThreshold("alarmTWebconsoleHeap");
		checkWebconsoleHeap(stats, webconsoleHeapAlarmThreshold);
		AlarmThreshold webconsolePermgenAlarmThreshold = config.getAlarmThreshold("alarmTWebconsolePergen");
		checkWebconsolePermgen(stats, webconsolePermgenAlarmThreshold);
		AlarmThreshold webconsoleOpenFilesAlarmThreshold = config.getAlarmThreshold("alarmTWebconsoleOpenFiles");
		checkWebconsoleOpenFiles(stats, webconsoleOpenFilesAlarmThreshold);
		AlarmThreshold webconsoleVirtualMemoryAlarmThreshold = config.getAlarmThreshold("alarmTWebconsoleVirtualMemory");
		checkWebconsoleVirtualMemory(stats, webconsoleVirtualMemoryAlarmThreshold);
		
		
		AlarmThreshold spiritAgentHeapAlarmThreshold = config.getAlarmThreshold("alarmTSpiritAgentHeap");
		checkSpiritAgentHeap(stats, spiritAgentHeapAlarmThreshold);
		AlarmThreshold spiritAgentPermgenAlarmThreshold = config.getAlarmThreshold("alarmTSpiritAgentPermgen");
		checkSpiritAgentPermgen(stats, spiritAgentPermgenAlarmThreshold);
		
	}
	
	/**
	 * Tests whole check codes such as "alarmTCpu", while sendTrapIfNew separately tests the event
	 * code of the alarm about to be raised.
	 */
	private boolean isAlarmCheckDisabled(String checkCode) {
		if (suppressedAlarmChecker.isAlarmCheckSuppressed(checkCode)) {
			if (logger.isFineEnabled()) logger.fine("Alarm check " + checkCode + " is disabled now, not testing the conditions");
			return true;
		}
		return false;
	}

	
	/**
	 * Only "udom" gets a friendlier name in event messages; any other domain, including null, is
	 * returned unchanged.
	 */
	private String getDomainDisplayname(String domain) {
		if (domain != null &&domain.equals("udom")) {
			return "cdom (console domain)";
		} else {
			return domain;
		}
	}
	
	private void checkCpuAlarm(String domain, Map<String, StatValue> stats,  AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed(domain, "percentCpu", alarmThreshold.getLimitValue(), stats,
					    alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
					    new EventMsg(MsgCodes.A_HIGH_CPU, getDomainDisplayname(domain)));
		}
	}
	private void checkCommittedAsAlarm(String domain, Map<String, StatValue> stats, AlarmThreshold alarmThreshold, EventCode eventCode) {
		if (alarmThreshold.isOn()) {
			
			boolean valueExceedsThreshold =
					checkExceed(domain, "memCommittedAs", alarmThreshold.getLimitValue(), stats,
					    alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
					    new EventMsg(eventCode, getDomainDisplayname(domain)));	
		
			// checkExceed returns true on every pass while the values stay high, even when the
			// alarm itself is inside its resend window. So a restart attempt is made on each such
			// pass, not just when the alarm is sent.
			if (domain.equals("udom") && valueExceedsThreshold) {
				RestartTomcatIfQuite restarter = new RestartTomcatIfQuite();
				restarter.restartIfIdle("cdom Committed_AS exceeded alarm threshold for " + 
						alarmThreshold.getNumberSamples() + " minutes");
			}
		}
	}

	
	private void checkNetTxAlarm(String domain, Map<String, StatValue> stats,  AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			// isCounter is true, so the stored samples are cumulative byte counts and the limit is
			// compared with per-second rates derived from consecutive samples.
			checkExceed(domain, "netTxBytesPerSec", alarmThreshold.getLimitValue(), stats,
				    alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), true,
				    new EventMsg(MsgCodes.A_NET_TX, getDomainDisplayname(domain)));
		}
	}
	
	private void checkNetRxAlarm(String domain, Map<String, StatValue> stats,  AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed(domain, "netRxBytesPerSec", alarmThreshold.getLimitValue(), stats,
				    alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), true,
				    new EventMsg(MsgCodes.A_NET_RX, getDomainDisplayname(domain)));
		}
	}
	
	private void checkLoadAvgAlarm(String domain, Map<String, StatValue> stats,  AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed(domain, "loadAverage", alarmThreshold.getLimitValue(), stats,
				    alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
				    new EventMsg(MsgCodes.A_LOAD_AVG, getDomainDisplayname(domain)));
		}
	}

	private void checkLvAlarm(String domain, String varName, Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			// The message names the volume variable, not the domain, so a Domain-0 and a udom
			// alarm on "dfRoot" carry the same text.
			checkExceed(domain, varName, alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
					new EventMsg(MsgCodes.A_DISK_LV, varName));
		}
	}
	private void checkVgAlarm(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			// Compares VolGroup00Free against a percentage of VolGroup00Size. With a size of 200
			// and a limit of 90, it fires once the free value stays above 180 for the required
			// number of samples.
			checkExceedPercent("Domain-0",
					"VolGroup00Free", "VolGroup00Size", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), 
					new EventMsg(MsgCodes.A_DISK_VG, "VolGroup00"));
		}
	}

	private void checkDiskRead(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed("Domain-0", "sdaBlksRead", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), true,
					new EventMsg(MsgCodes.A_DISK_READ, "sda"));
		}
	}
	private void checkDiskWrite(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed("Domain-0", "sdaBlksWrtn", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), true,
					new EventMsg(MsgCodes.A_DISK_WRITE, "sda"));
		}
	}

	
	private void checkWebconsoleHeap(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceedPercent("udom", "usedMemBytes", "availMemBytes", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(),
					new EventMsg(MsgCodes.A_WEBCONSOLE_HEAP));
		}
	}
	private void checkWebconsolePermgen(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			boolean valueExceedsThreshold = 
			checkExceedPercent("udom", "permGenUsedBytes", "permGenAvailBytes", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(),
					new EventMsg(MsgCodes.A_WEBCONSOLE_PERMGEN));
			// As with committed AS, a true result means the values are still high on this pass,
			// whether or not an alarm was sent.
			if (valueExceedsThreshold) {
				RestartTomcatIfQuite restarter = new RestartTomcatIfQuite();
				restarter.restartIfIdle("Permgen use exceeded alarm threshold for " + 
						alarmThreshold.getNumberSamples() + " minutes");
			}
		}
	}
	private void checkWebconsoleOpenFiles(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceed("udom", "fileDescriptors", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
					new EventMsg(MsgCodes.A_WEBCONSOLE_OPEN_FILES));
		}
	}
	private void checkWebconsoleVirtualMemory(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			boolean valueExceedsThreshold = 
			checkExceed("udom", "virtualMemory", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(), false,
					new EventMsg(MsgCodes.A_WEBCONSOLE_VIRTUAL_MEMORY));
			if (valueExceedsThreshold) {
				RestartTomcatIfQuite restarter = new RestartTomcatIfQuite();
				restarter.restartIfIdle("cdom webconsole virtual memory exceeded alarm threshold for " + 
						alarmThreshold.getNumberSamples() + " minutes");
			}
		}
	}

	
	private void checkSpiritAgentHeap(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceedPercent("udom", "spiritUsedMemBytes", "spiritAvailMemBytes", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(),
					new EventMsg(MsgCodes.A_SPIRIT_AGENT_HEAP));
		}
	}
	private void checkSpiritAgentPermgen(Map<String, StatValue> stats, AlarmThreshold alarmThreshold) {
		if (alarmThreshold.isOn()) {
			checkExceedPercent("udom", "spiritPermGenUsed", "spiritPermGenAvail", alarmThreshold.getLimitValue(), stats,
					alarmThreshold.getNumberSamples(), alarmThreshold.getSuppressTimeMs(),
					new EventMsg(MsgCodes.A_SPIRIT_AGENT_PERMGEN));
		}
	}

	/**
	 * Check for measuredValue exceeding absolute.
	 * @param domain
	 * @param measuredVarName
	 * @param limit
	 * @param stats
	 * @param times
	 * @param suppressTime (ms)
	 * @param isCounter
	 * @param eventMsg
	 * @return true if the last times values each exceed limit; false otherwise
	 */
	protected boolean checkExceed(String domain, String measuredVarName, double limit, Map<String, StatValue> stats,
			              int times, long suppressTime, boolean isCounter, EventMsg eventMsg) {
		// A value counts as a breach only when it is strictly greater than the limit; checkAllBad
		// treats only values below the limit as good, so a value equal to the limit is also bad.
		return checkOutsideThreshold(domain, measuredVarName, limit, stats, times, suppressTime, isCounter, eventMsg, CompareType.GT);
		
	}
	
	
	/**
	 * Add a StatValue to the end of the queue for the measuredKey 
	 * @param measuredKey
	 * @param stats
	 * @param times
	 * @param isCounter
	 * @return the updated queue
	 */
	private Queue<StatValue> pushNewValue(String measuredKey, Map<String, StatValue> stats,
                                          int times, boolean isCounter) {
		// A missing statistic leaves the existing history untouched, so a gap in sampling does not
		// reset the count of consecutive bad values.
		StatValue measuredValue = stats.get(measuredKey);
		if (measuredValue == null) {
			return null;
		}
		
		if (! oldValuesMap.containsKey(measuredKey)) {
			oldValuesMap.put(measuredKey, new LinkedList<StatValue>());
		}
		Queue<StatValue> oldValues = oldValuesMap.get(measuredKey);
		oldValues.offer(measuredValue);
		
		
		int numberOfValuesToKeep = times;
		// A counter keeps one extra sample because n+1 raw readings yield the n deltas that are
		// compared. For example, times=3 keeps 4 readings.
		if (isCounter) {
			numberOfValuesToKeep = times + 1;
		}
		
		// Trims from the head, the oldest sample, so the queue holds the most recent readings in
		// arrival order.
		while (oldValues.size() > numberOfValuesToKeep) {
			oldValues.remove();
		}
		
		return oldValues;
	}
	
	/**
	 * Convert counter values to deltas per second
	 * @param oldValues
	 * @return
	 */
	protected Queue<StatValue> workOutDeltasPerSecond(Queue<StatValue> oldValues) {
		Queue<StatValue> ret = new LinkedList<StatValue>();
		StatValue prev = null;
		// Pairs each sample with the one before it, so the result has one fewer element than the
		// input and an empty or single-element input gives an empty queue.
		for (StatValue sv : oldValues) {
			if (prev != null) {
				long v = sv.longValue();
				long prevV = prev.longValue();
				long countDelta = 0;
				// A reading lower than its predecessor is treated as a counter restart, and the
				// new reading alone is taken as the increase.
				if (v < prevV) {
					// overflow - just take current value
					countDelta = v;
				} else {
					countDelta = (v - prevV);
				}
				// Divides by 60, so consecutive samples are assumed to be 60 seconds apart. For
				// example, readings 6000 then 9000 give 3000/60 = 50 per second.
				double ratePerSecond = countDelta / 60.0;

				ret.offer(new StatValue(ratePerSecond));
			}
			prev = sv;
		}
		return ret;
	}

	private Queue<StatValue> getValuesToCheck(Queue<StatValue> oldValues, boolean isCounter) {
		if (isCounter) {
			// work out deltas per second
			return workOutDeltasPerSecond(oldValues);
		} else {
			// just use the values
			return oldValues;
		}
	}
	
	/**
	 * Returns true only if no value is on the good side of the limit. For GT with limit 80, the
	 * values 85, 80 and 90 are all bad, while 85, 79 and 90 are not. An empty queue counts as all
	 * bad, and isCounter is not used.
	 */
	protected boolean checkAllBad(Queue<StatValue> values, CompareType ltgt, double limit, boolean isCounter) {
		boolean foundGoodValue = false; // good means within threshold
		for (StatValue v : values) {
			if (ltgt == CompareType.GT) {
				if (v.doubleValue() < limit) {
					foundGoodValue = true;
				}
			} else {
				if (v.doubleValue() > limit) {
					foundGoodValue = true;
				}				
			}
		}
		return ! foundGoodValue;
	}
	
	/**
	 * Must agree with the trimming in pushNewValue. Until the queue is full, no alarm can fire, so
	 * a new key needs at least times passes (times+1 for counters) before it can alarm.
	 */
	protected boolean haveEnoughValues(Queue<StatValue> oldValues, int times, boolean isCounter) {
		if (isCounter) {
			return oldValues.size() >= times + 1;
		} else {
			return oldValues.size() >= times;
		}
	}
	
	/**
	 * Check for measuredValue being less than or greater than (depending on @param ltgt) the limit.
	 * @param domain
	 * @param measuredVarName
	 * @param limit
	 * @param stats
	 * @param times
	 * @param suppressTime
	 * @param isCounter
	 * @param eventMsg
	 * @param ltgt - one of {@link CompareType.LT, CompareType.GT} 
	 * @return
	 */
	protected  boolean checkOutsideThreshold(String domain, String measuredVarName, double limit, 
			Map<String, StatValue> stats, int times, long suppressTime, 
			boolean isCounter, EventMsg eventMsg, CompareType ltgt) {
		// The same "domain/variable" form is used for the stats map, the history map and
		// config.getStatistic, so the three must stay in step.
		String measuredKey = domain + "/" + measuredVarName;

		Queue<StatValue> oldValues = pushNewValue(measuredKey, stats, times, isCounter);
		if (oldValues == null) {
			return false;
		}
			
		if (! haveEnoughValues(oldValues, times, isCounter)) {
			return false;
		}
		
		// we have the data
		// turn counters into per second values
		Queue<StatValue> values = getValuesToCheck(oldValues, isCounter);
	
		// are all of the old values bad?
		boolean allBad = checkAllBad(values, ltgt, limit, isCounter); 
		
		// The StatVariable is looked up only once a breach is confirmed, so config lookups happen
		// only on the alarm path.
		if (allBad) {
			StatVariable measuredVar = config.getStatistic(measuredKey);
			boolean alarmSent = sendTrapIfNew(measuredVar, suppressTime, eventMsg);
			if (alarmSent) {
				logger.info(explainWhyAlarmSent(measuredVar, limit, values, ltgt));
			}
			// Returns true for any confirmed breach, independent of whether sendTrapIfNew actually
			// sent anything. Callers rely on this to trigger restarts.
			return true;
		}
		return false;
	}
	
	private String explainWhyAlarmSent(StatVariable measuredVar, double limit, Queue<StatValue> values, CompareType ltgt) {
		// Byte-based units are formatted with a base of 1024 and all others with a base of 1000,
		// so the logged limit and values read in the matching scale.
		int base = 1000;
		if ("Bytes".equals(measuredVar.getUnits()) || "Bytes/Second".equals(measuredVar.getUnits())) {
			base = 1024;
		}
		return measuredVar + " alarm because limit=" + StatValue.niceFormat(limit, base) +
		       " last N values=" + StatValue.niceFormat(values, base)  + " (comparator=" + ltgt + ")";
	}
	
	
	/**
	 * Check whether measured value exceeds a percentage of a limit
	 * @param domain
	 * @param measuredVarName
	 * @param limitVarName
	 * @param percent
	 * @param stats
	 * @param times
	 * @param suppressTime
	 * @param eventMsg
	 * @return
	 */
	protected boolean checkExceedPercent(String domain, String measuredVarName, String limitVarName, double percent,
            Map<String, StatValue> stats, int times, long suppressTime, EventMsg eventMsg) {
		String limitKey = domain + "/" + limitVarName;
		StatValue limitValue = stats.get(limitKey);
		// When the limit statistic is absent, the measured value is not pushed either, so that
		// pass adds nothing to the history.
		if (limitValue == null) {
			return false;
		}
		// Turns the percentage into an absolute limit. With availMemBytes at 1000 and percent 90,
		// the measured value must exceed 900. Percentage checks always treat the measured value as
		// a plain gauge.
		double frac = percent / 100;
		return checkExceed(domain, measuredVarName, limitValue.doubleValue() * frac, stats, times, suppressTime, false, eventMsg);
	}
	

	
	/**
	 * If the threshold has been exceeded and enough time has passed send an alarm trap.
	 * @param var
	 * @param suppressTime (ms) time since last sent that trap should be re-sent
	 * @param eventMsg 
	 */
	protected boolean sendTrapIfNew(StatVariable var, long suppressTime, EventMsg eventMsg) {
		
		long lastSentAt = 0;
		boolean shouldSendNow = true;
		if (trapLastSentAt.containsKey(var.getKey())) {
			lastSentAt = trapLastSentAt.get(var.getKey());
			long now = System.currentTimeMillis();
			// Within the resend window nothing is sent. With suppressTime 3600000, an alarm sent
			// at T is held back until T plus one hour.
			if (now - lastSentAt < suppressTime) {
				shouldSendNow = false;
			}
		}
		
		// Event-code suppression is consulted only once the resend window has passed, and a
		// suppressed alarm does not record a send time.
		if (shouldSendNow && suppressedAlarmChecker.isAlarmSuppressed(eventMsg.getEventCode())) {
			if (logger.isFineEnabled()) logger.fine("Alarm " + eventMsg.getEventCode() + " is suppressed now, not raising it");
			shouldSendNow = false;
		}
		
		if (shouldSendNow) {		
			// The timestamp is recorded before sending, so the resend window starts from this
			// attempt.
			trapLastSentAt.put(var.getKey(), System.currentTimeMillis());
			sendTrap(var, eventMsg);
			logger.info("Alarm now suppressed for " + (suppressTime / 1000) + " seconds");
			return true;
		}
		return false;
	}
	


	/**
	 * Returns the newest sample recorded for the key, or null when the key has never been pushed.
	 * It reads the same static history the checks build.
	 */
	public static StatValue lastValueFor(String key) {
		if (oldValuesMap.containsKey(key)) {
			StatValue[] oldValues = oldValuesMap.get(key).toArray(new StatValue[0]);
			return oldValues[oldValues.length - 1];
		} else {
			return null;
		}		
	}
	/**
	 * Protected so a subclass can change how an alarm is delivered; here the event message is only
	 * written to the error log.
	 */
	protected void sendTrap(StatVariable var, EventMsg eventMsg) {
		logger.error(eventMsg);
	}
}
