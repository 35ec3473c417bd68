package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.workflow.PlatformUpgradeWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the StatisticsCollector interface. 
 * 
 */
public class StatisticsCollectorImpl implements StatisticsCollector {

	private static Logger logger = LoggerHelper.getLogger( StatisticsCollectorImpl.class );

	private StatisticsStore statisticsStore;
	private StatisticsConfig statisticsConfig;
	private AlarmChecker alarmChecker;

	private final long SIX_MONTHS = 15552000000L;

	public StatisticsCollectorImpl(StatisticsStore statisticsStore, StatisticsConfig statisticsConfig, AlarmChecker alarmChecker) {
		this.statisticsStore = statisticsStore;
		this.statisticsConfig = statisticsConfig;
		this.alarmChecker = alarmChecker;
	}

	@Override
	public void createRrdFilesIfNecessary() {

		// create RRD files for any that do not exist
		statisticsStore.createRrdFilesIfNecessary();
	}

	@Override
	public void collectASample(long collectionTime) {

		Map<String, StatValue> allStats = new HashMap<String, StatValue>();

		for (StatCollector sc : statisticsConfig.getStatCollectors() ) {
			// Each collector is isolated, so one failure does not drop the others. Duplicate keys
			// from later collectors overwrite earlier ones.
			try {
				
				Map<String, StatValue> stats = sc.collectASample();
				allStats.putAll(stats);
				
			} catch (Exception ex) {
				logger.error("Collection problem", ex);
			}
		}

		// Stored even when every collector failed and the map is empty.
		statisticsStore.storeStats(collectionTime, allStats);

		// alarmChecker may be null
		if (alarmChecker != null) {
			// skip alarm checks while a template install or platform upgrade is in progress
			TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();
			boolean upgradeInProgress = false;
			PlatformUpgradeWorkflow upgradeWorkflow = PlatformUpgradeWorkflow.platformUpgradeWorkflow;
			// An upgrade counts as in progress unless isCondition() is true. If that check throws,
			// the upgrade is also treated as in progress, so alarms are suppressed.
			if (upgradeWorkflow != null && upgradeWorkflow.isWorkflowInProgress()) {
				try{
					if(!(upgradeWorkflow.isCondition())){
						upgradeInProgress = true;
					}
				}catch (Exception e) {
					upgradeInProgress = true;
				}
			}

			// Either workflow being active skips the alarm check. The samples are already stored
			// by this point.
			boolean templateInProgress = (workflow.isWorkflowInProgress() || upgradeInProgress);
			if (!templateInProgress) {
				// Note we do this after we write all the samples into the RRD database.
				// We do not want to suppress database writes.
				alarmChecker.checkForAlarms(allStats);
			}
		}


	}

	@Override
	public void addVm(String vmName) {
		logger.info("addVm: "+vmName);
		statisticsConfig.addVm(vmName);
		statisticsStore.addVm(vmName);
	}

	@Override
	public void removeVm(String vmName) {
		logger.info("removeVm: "+vmName);
		statisticsConfig.removeVm(vmName);
		statisticsStore.removeVm(vmName);
	}

	@Override
	public void createGraph(GraphRequest spec) {
		statisticsStore.createGraph(spec);
	}
	
	@Override
	public void createCsvFile(CsvRequest spec) {
		statisticsStore.createCsvFile(spec);
	}
	
	@Override
	public StatisticsConfig getStatisticsConfig() {
		return statisticsConfig;
	}

	@Override
	public boolean isCollectionOn() {
		return statisticsConfig.isCollectionOn();
	}

	@Override
	public void setCollectionOn(boolean collectionOn) {
		// Logged before the change so the old value appears in the message.
		logger.info("setCollectionOn to "+collectionOn+" (was "+statisticsConfig.isCollectionOn()+")");
		statisticsConfig.setCollectionOn(collectionOn);
	}

	@Override
	public long getTimeOfOldestSample() {
		long firstCollectionAtMs = statisticsConfig.getFirstCollectionAtMs();
		long now = System.currentTimeMillis();
		// Returns the later of the first collection time and now minus the retention span.
		if ( (now-firstCollectionAtMs) > SIX_MONTHS ) {
			return now - SIX_MONTHS;
		} else {
			return firstCollectionAtMs;
		}
	}

	/**
	 * Return the time we last received a sample in the database.
	 * Since there is one set of rrd files per VM, the value for one VM is returned.
	 * Since they should all be getting samples together,
	 * they should all have the same value.
	 */
	@Override
	public long getLastCollectionTime() {
		// just pass any VM name - they all have the same value
		return statisticsStore.getLastCollectionTime("Domain-0");		
	}

}
