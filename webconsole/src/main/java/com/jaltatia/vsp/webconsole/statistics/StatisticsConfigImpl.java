/*
 * Builds the performance-statistics setup: default alarm thresholds, then the persisted collection
 * flag, first-collection time and threshold overrides read from a properties file, then every
 * StatVariable grouped by RRD file name, and finally the collectors. The constructor's order
 * matters, because restoring only overrides thresholds that already exist and the disk-usage
 * collector is handed the variable map once it is filled. addVm and removeVm build new maps and
 * swap the references in, so maps handed out earlier never change. persistState writes the flag,
 * timestamp and encoded thresholds back to the same file.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Defines which statistics to collect and which statistics to store in RRD databases.
 */
public class StatisticsConfigImpl implements StatisticsConfig {

	private static Logger logger = LoggerHelper.getLogger(StatisticsConfigImpl.class);
	
	/** Define version of configuration - part of the state file name */
	private static String CONFIG_VERSION = "V15";
	
	/**
	 * The version is part of the file name, so changing CONFIG_VERSION makes restoreState find no
	 * file and start again from defaults.
	 */
	protected static String STATE_PROP_FILENAME=("/vspdata/perf/vsp-statistics-"+CONFIG_VERSION+".props");
	private static String STATE_COLLECTION_ON = "collectionOn";
	private static String STATE_FIRST_COLLECTION = "firstCollection";

	private List<StatCollector> statCollectors = new ArrayList<StatCollector>();
	/**
	 * Maps an RRD file name to the variables stored in it; xentop variables use the VM name as the
	 * file name, while addRrdVar uses each variable's getRrdFile().
	 */
	private Map<String,List<StatVariable>> rrdVars = new HashMap<String,List<StatVariable>>();
	/**
	 * Keyed by StatVariable.getKey(); the two-argument getStatistic looks up domainName + "/" +
	 * varName, so it only finds variables whose key has that form.
	 */
	private Map<String,StatVariable> allStatistics = new HashMap<String,StatVariable>();
	private Set<String> guestNames = new HashSet<String>();
	/**
	 * Starts as true but is replaced by restoreState in the constructor.
	 */
	private Boolean collectionOn = true;
	/**
	 * Stays 0 only until restoreState sets it from the file or the current time.
	 */
	private Long firstCollectionAtMs = new Long(0);

	/**
	 * Keyed by threshold id; holds the defaults from setupAlarmThresholds, which restoreState may
	 * then replace with stored values.
	 */
	private Map<String,AlarmThreshold> alarmThresholds = new HashMap<String,AlarmThreshold>();
	
	/**
	 * Create and store the statistics we are going to collect.
	 * @param vmNames - initial VMs.
	 */
	public StatisticsConfigImpl(List<String> vmNames) {
		logger.info("Create StatisticsConfigImpl");
		
		// Must run before restoreState, which only looks up ids already in the map, and which
		// writes these defaults when no state file exists yet.
		setupAlarmThresholds();
		
		// read persisted state
		restoreState();
		
		// CDom memory
		addRrdVar(new StatVariable("udom", "usedMemBytes", StatisticsConstants.USED_MEM_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "availMemBytes", StatisticsConstants.AVAILABLE_MEM_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "permGenUsedBytes", StatisticsConstants.PERM_GEN_USED_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "permGenAvailBytes", StatisticsConstants.PERM_GEN_AVAIL_BYTES_LABEL , "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom","fileDescriptors","File Descriptors","",StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom","virtualMemory","Virtual Memory","Bytes",StatVariable.Type.GAUGE));
		// Spirit Agent memory
		addRrdVar(new StatVariable("udom", "spiritUsedMemBytes", StatisticsConstants.SPIRIT_USED_MEM_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "spiritAvailMemBytes", StatisticsConstants.SPIRIT_AVAILABLE_MEM_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "spiritPermGenUsed", StatisticsConstants.SPIRIT_PERM_GEN_USED_BYTES_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "spiritPermGenAvail", StatisticsConstants.SPIRIT_PERM_GEN_AVAIL_BYTES_LABEL , "Bytes", StatVariable.Type.GAUGE));
		// Memory
		addRrdVar(new StatVariable("Domain-0", "memCommittedAs", StatisticsConstants.MEM_COMMITTED_AS_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("Domain-0", "memSlab", StatisticsConstants.MEM_SLAB_LABEL, "Bytes", StatVariable.Type.GAUGE));
		// Same variable names as the Domain-0 pair above; they stay apart because each is filed
		// under its own domain's RRD file.
		addRrdVar(new StatVariable("udom", "memCommittedAs", StatisticsConstants.MEM_COMMITTED_AS_LABEL, "Bytes", StatVariable.Type.GAUGE));
		addRrdVar(new StatVariable("udom", "memSlab", StatisticsConstants.MEM_SLAB_LABEL, "Bytes", StatVariable.Type.GAUGE));
		

		// domain-0, CDom, and each guest VM provides netTxBytesPerSec, netRxBytesPerSec, %CPU
		addXentopStats("udom");
		addXentopStats("Domain-0");
		// A list entry of "udom" or "Domain-0" calls addXentopStats a second time, appending a
		// second set of xentop variables to that RRD list while allStatistics keeps the later one
		// per key.
		for (String vmName : vmNames) {
			addXentopStats(vmName);
			// The two control domains get xentop statistics but are kept out of guestNames.
			if (!(vmName.equals("Domain-0") || vmName.equals("udom"))) {
				// store a separate record of the domain-U guest names
				guestNames.add(vmName);
			}
		} 

		// Disk statistics for domains
		// domain-0
		addRrdVar(new StatVariable("Domain-0","dfRoot","/","Percent",StatVariable.Type.GAUGE,new LogicalVolume("Domain-0", "/")));
		// The LogicalVolume pairs the domain with the mount point whose usage the percentage
		// describes.
		addRrdVar(new StatVariable("Domain-0", "dfTemplateEnv", "/template-env", "Percent", StatVariable.Type.GAUGE, new LogicalVolume("Domain-0", "/template-env")));
		addRrdVar(new StatVariable("Domain-0", "dfTempFs", "/dev/shm", "Percent", StatVariable.Type.GAUGE, new LogicalVolume("Domain-0", "/dev/shm")));
		// CDom
		addRrdVar(new StatVariable("udom","dfRoot","/","Percent",StatVariable.Type.GAUGE,new LogicalVolume("udom", "/")));
		addRrdVar(new StatVariable("udom","dfVspTemplate","/vsp-template","Percent",StatVariable.Type.GAUGE,new LogicalVolume("udom", "/vsp-template")));
		addRrdVar(new StatVariable("udom","dfVspData","/vspdata","Percent",StatVariable.Type.GAUGE,new LogicalVolume("udom", "/vspdata")));
		addRrdVar(new StatVariable("udom", "dfTempFs", "/dev/shm", "Percent", StatVariable.Type.GAUGE, new LogicalVolume("udom", "/dev/shm")));

		// volume group storage
        addRrdVar(new StatVariable("Domain-0", "VolGroup00Size", StatisticsConstants.VOL_GROUP_0_SIZE_LABEL, "Bytes", StatVariable.Type.GAUGE));
        addRrdVar(new StatVariable("Domain-0", "VolGroup00Free", StatisticsConstants.VOL_GROUP_0_FREE_LABEL, "Bytes", StatVariable.Type.GAUGE));

        // disk i/o
		addRrdVar(new StatVariable("Domain-0", "sdaBlksRead", StatisticsConstants.SDA_BLKS_READ_LABEL, "Blocks/Second", StatVariable.Type.COUNTER));
		// COUNTER variables hold ever-growing totals, which is why the unit is given as a
		// per-second rate.
		addRrdVar(new StatVariable("Domain-0", "sdaBlksWrtn", StatisticsConstants.SDA_BLKS_WRITTEN_LABEL, "Blocks/Second", StatVariable.Type.COUNTER));

		// domain load average
		StatVariable dom0LoadAvg = new StatVariable("Domain-0","loadAverage",StatisticsConstants.LOAD_AVERAGE_LABEL,"",StatVariable.Type.GAUGE);
		dom0LoadAvg.setFormat("%.2f");
		dom0LoadAvg.setUpperLimit(1L);
		addRrdVar(dom0LoadAvg);
		
		StatVariable udomLoadAvg = new StatVariable("udom","loadAverage",StatisticsConstants.LOAD_AVERAGE_LABEL,"",StatVariable.Type.GAUGE);
		udomLoadAvg.setFormat("%.2f");
		udomLoadAvg.setUpperLimit(1L);
		addRrdVar(udomLoadAvg);
		
		
		// Runs after every variable is added, because StatCollectorDiskUsage is given
		// allStatistics as it stands at this point.
		setupStatCollectors();
		
		logCollectionInfo();
		logAlarmThresholds();
	}

	/** make available a collector for each type of statistic we pick up  */
	protected void setupStatCollectors() {
		statCollectors.add(new StatCollectorThisJvm());
		statCollectors.add(new StatCollectorNetworkIO());
		statCollectors.add(new StatCollectorXmList());
		statCollectors.add(new StatCollectorFileHandles());
		statCollectors.add(new StatCollectorProcessMemory());
		statCollectors.add(new StatCollectorLoadAverage());
		statCollectors.add(new StatCollectorMemory());
		statCollectors.add(new StatCollectorDiskIO()); 
		statCollectors.add(new StatCollectorSpiritAgent());
		// The collector holds this map object; later addRrdVars and removeVm assign new map
		// objects to the field rather than changing this one.
		statCollectors.add(new StatCollectorDiskUsage(allStatistics));  // stored from above
		
		// test collectors for performance monitor testing
		statCollectors.add(new StatCollectorOverrideForTesting(this));
	}

	private void addXentopStats(String vmName) {
			// Each VM gets three variables in an RRD file named after it: a one-decimal CPU
			// percentage gauge, and transmit and receive counters.
			List<StatVariable> xentopStats = new ArrayList<StatVariable>();
			StatVariable percentCpu = new StatVariable(vmName,"percentCpu",StatisticsConstants.PERCENT_CPU_LABEL, "Percent", StatVariable.Type.GAUGE);
			percentCpu.setFormat("%.1f");
			xentopStats.add(percentCpu);
			
			xentopStats.add(new StatVariable(vmName,"netTxBytesPerSec",StatisticsConstants.NET_TX_LABEL, "Bytes/Second", StatVariable.Type.COUNTER));
			xentopStats.add(new StatVariable(vmName,"netRxBytesPerSec",StatisticsConstants.NET_RX_LABEL, "Bytes/Second", StatVariable.Type.COUNTER));
			addRrdVars(vmName, xentopStats);
	}

	/**
	 * Files a single variable under the RRD file name it reports for itself.
	 */
	private void addRrdVar(StatVariable v) {
		List<StatVariable> vars = new ArrayList<StatVariable>();
		vars.add(v);
		addRrdVars(v.getRrdFile(), vars);
	}			
	
	/**
	 * Copy-then-swap: both maps are copied, changed and then assigned, so any map reference
	 * returned earlier keeps its old contents. Example: rrdVars {"udom"=[a]} plus
	 * addRrdVars("udom",[b]) gives a new list [a,b]; the old [a] list is untouched.
	 */
	private void addRrdVars(String rrdFile, List<StatVariable> statistics) {
		
		Map<String,List<StatVariable>> newRrdVars = new HashMap<String,List<StatVariable>>(rrdVars);
		Map<String,StatVariable> newAllStatistics = new HashMap<String,StatVariable>(allStatistics);		
		
		if (newRrdVars.containsKey(rrdFile)) {
			// add to existing RRD file
			List<StatVariable> merged = new ArrayList<StatVariable>(newRrdVars.get(rrdFile));
			merged.addAll(statistics);
			newRrdVars.put(rrdFile, merged);
		} else {
			// A new file stores the caller's list itself; later merges copy it first, so that
			// stored list is not modified afterwards.
			newRrdVars.put(rrdFile,statistics);
		}
		for (StatVariable stat : statistics) {
			// A key that is already present is overwritten, so the newest variable with a given
			// key wins.
			newAllStatistics.put(stat.getKey(),stat);
		}
		
		rrdVars = newRrdVars;
		allStatistics = newAllStatistics;
	}
	
	private void setupAlarmThresholds() {
		logger.info("setupAlarmThresholds");	
		// DAY is 86,400,000 ms and GB is 1,073,741,824, both within int range before being widened
		// to long; 100*GB is then computed as a long, giving 107,374,182,400.
		final long DAY = 1000*60*60*24;
		final long GB = 1024*1024*1024;
		final long MB = 1024*1024;
		// Arguments are the limit, the number of samples and the suppression time in ms, followed
		// by the description.
		addAlarmT("alarmTCpu", 90, 15,  DAY, "High CPU");
		addAlarmT("alarmTMem", 100*GB,  3,  DAY, "Memory");
		addAlarmT("alarmTNetTx", 1*GB,  10, DAY, "Network I/O Transmit");
		addAlarmT("alarmTNetRx", 1*GB,  10,  DAY, "Network I/O received");
		addAlarmT("alarmTLoadAvg",1,  15,  DAY, "Load Average");
		addAlarmT("alarmTDiskLv",90,  3,  DAY, "Disk (Logical Volume)");
		addAlarmT("alarmTDiskVg",90,  3,  DAY, "Disk (Volume Group)");
		addAlarmT("alarmTDiskRead",10000,  10, DAY, "Disk reads");
		addAlarmT("alarmTDiskWrtn",20000,  10,  DAY, "Disk writes");
		addAlarmT("alarmTWebconsoleHeap",90,  10,  DAY, "Webconsole heap");
		addAlarmT("alarmTWebconsolePergen",90,  10,  DAY, "Webconsole permgen");
		addAlarmT("alarmTWebconsoleOpenFiles",200,  10,  DAY, "Webconsole open files");
		addAlarmT("alarmTWebconsoleVirtualMemory",1100*MB, 3, DAY, "Webconsole Virtual Memory");
		addAlarmT("alarmTSpiritAgentHeap",90,  10,  DAY, "SAL Agent heap");
		addAlarmT("alarmTSpiritAgentPermgen",90,  10,  DAY, "SAL Agent permgen");
		addAlarmT("alarmTDom0CommittedAS", 1800*MB,  10,  DAY, "Domain-0 Committed_AS");
		addAlarmT("alarmTUDomCommittedAS", 1800*MB,  10,  DAY, "CDom Committed_AS");
	}
	
	/**
	 * An existing entry with the same id is replaced.
	 */
	private void addAlarmT(String id, long limitValue, int numberSamples, long suppressTimeMs, String description) {
		alarmThresholds.put(id, new AlarmThreshold(limitValue, numberSamples, suppressTimeMs, description));
	}
	
	@Override
	public List<StatCollector> getStatCollectors() {
		// Returns the live list, not a copy.
		return statCollectors;
	}
		
	@Override
	public Map<String,List<StatVariable>> getRrdVars() {
		// Returns the current map; a later addVm or removeVm assigns a new map, so the returned
		// one does not change.
		return rrdVars;
	}

	@Override
	public StatVariable getStatistic(String key) {
		return allStatistics.get(key);
	}

	@Override
	public StatVariable getStatistic(String domainName, String varName) {
		// For example ("udom", "percentCpu") looks up "udom/percentCpu".
		return getStatistic(domainName + "/" + varName);
	}

	/** 
	 * Add to list of statistics to collect - starts with xentop stats
	 */
	@Override
	public void addVm(String vmName) {
		logger.info("addVm: " + vmName);
		// Calling this twice for the same name appends a second set of xentop variables to that
		// VM's RRD list.
		addXentopStats(vmName);
		// Names passed to addVm and the constructor's initial VM list both reach guestNames.
		if (!(vmName.equals("Domain-0") || vmName.equals("udom"))) {
			// store a separate record of the domain-U guest names
			guestNames.add(vmName);
		}
		logCollectionInfo();
	}

	/** 
	 * remove a VM from the collection list - delete its xentopStats 
	 */
	@Override
	public void removeVm(String vmName) {
		logger.info("removeVm: " + vmName);
		Map<String,List<StatVariable>> newRrdVars = new HashMap<String,List<StatVariable>>(rrdVars);
		Map<String,StatVariable> newAllStatistics = new HashMap<String,StatVariable>(allStatistics);
		// Everything filed under the RRD file named vmName is dropped, so for "udom" or "Domain-0"
		// this also removes their memory, disk and load variables, not just the xentop ones.
		List<StatVariable> goneVars = newRrdVars.get(vmName);
		for (StatVariable v : goneVars) {
			newAllStatistics.remove(v.getKey());
		}
		newRrdVars.remove(vmName);
		if (!(vmName.equals("Domain-0") || vmName.equals("udom"))) {
			// store a separate record of the domain-U guest names
			guestNames.remove(vmName);
		}
		// The new maps are swapped in only after both are complete, as in addRrdVars.
		rrdVars = newRrdVars;
		allStatistics = newAllStatistics;
		logCollectionInfo();
	}
	
	private void logCollectionInfo() {
		// Copied and sorted so the log lists keys in a stable order, whatever the HashMap's order
		// is.
		List<String> collecting = new ArrayList<String>(allStatistics.keySet());
		Collections.sort(collecting);
		logger.info("Collecting: " + collecting);
	}

	private void logAlarmThresholds() {
		for (String k : alarmThresholds.keySet()) {
			logger.info("AlarmThreshold: " + k + "=" + alarmThresholds.get(k).encode());
		}
	}

	@Override
	public boolean isCollectionOn() {
		return collectionOn;
	}

	@Override
	public void setCollectionOn(boolean collectionOn) {
		this.collectionOn = collectionOn;
		// Writes the whole state to the file at once, including the current thresholds.
		persistState();
	}

	@Override
	public long getFirstCollectionAtMs()
	{
        return firstCollectionAtMs;
	}

	/** persist state in properties file */
	@Override
	public synchronized void persistState() {
		logger.info("persistState");
		Properties state = new Properties();
		// Everything is stored as strings under collectionOn, firstCollection and each threshold
		// id.
		state.put(STATE_COLLECTION_ON, collectionOn.toString());
		state.put(STATE_FIRST_COLLECTION, firstCollectionAtMs.toString());
		for (String k : alarmThresholds.keySet()) {
			state.put(k, alarmThresholds.get(k).encode());
		}
		logger.info("persistState: " + state);
		
		FileOutputStream fos = null;
		try {
			// Overwrites the file; a failure is only logged, and the in-memory values stay as they
			// are.
			fos = new FileOutputStream(STATE_PROP_FILENAME);
			state.store(fos, "Performance Statistics Configuration");
		} catch (Exception ex) {
			logger.error("Failed to persist state to " + STATE_PROP_FILENAME, ex);
		} finally {
			if (fos != null) {
				 try {
					fos.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}
		
	}

	/** restore persisted state from file */
	private synchronized void restoreState() {
		logger.info("restoreState");
		Properties state = new Properties();
		File f = new File(STATE_PROP_FILENAME);
		// With no file, collection defaults to on, the first-collection time becomes now, and the
		// defaults are written out straight away; the nested synchronized call is allowed because
		// Java monitors are reentrant.
		if (!f.exists()) {
			logger.info("No property file "+STATE_PROP_FILENAME+" - create now");
			// default value for collection on is true
			collectionOn = true;
			firstCollectionAtMs = System.currentTimeMillis();
			persistState();
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(STATE_PROP_FILENAME);
				state.load(fis);
				logger.info("read: " + state);
				collectionOn = PropertyHelper.getBoolProperty(state, STATE_COLLECTION_ON);
				firstCollectionAtMs = PropertyHelper.getLongProperty(state, STATE_FIRST_COLLECTION);
				// A stored -1 is treated as "not recorded" and replaced with the current time.
				if (firstCollectionAtMs == -1) {
					firstCollectionAtMs = System.currentTimeMillis();
				}
				// Only ids already in the defaults are restored; extra keys in the file are
				// ignored, and ids missing from the file keep their defaults.
				for (String k : alarmThresholds.keySet()) {
					String v = state.getProperty(k);
					if (v != null) {
						alarmThresholds.put(k, new AlarmThreshold(v));
					}
				}
			} catch ( Exception ex ) {
				// Fields set before the exception keep their new values, and the rest keep their
				// defaults.
				logger.error("Failed to restore state from " + STATE_PROP_FILENAME, ex);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		}
	}
		
	@Override
	public List<String> getVspGuestNames() {
		// A copy, so callers cannot change the guest set.
		return new ArrayList<String>(guestNames);
	}

	@Override
	public AlarmThreshold getAlarmThreshold(String id) {
		// Returns a copy, so changes made by the caller only count once they are passed back
		// through setAlarmThreshold.
		return alarmThresholds.get(id).copy();
	}

	@Override
	public void setAlarmThreshold(String id, AlarmThreshold alarmThreshold) {
		// Stores a copy but does not call persistState, so the change reaches the file only on the
		// next persistState call.
		alarmThresholds.put(id, alarmThreshold.copy());
	}

	@Override
	public String getVersion() {
		return CONFIG_VERSION;
	}
			
}
