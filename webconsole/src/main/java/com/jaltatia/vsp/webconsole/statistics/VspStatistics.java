/*
 * Builds the statistics pipeline from a list of VM names and keeps its pieces in static fields for
 * other code to fetch. One config object is shared by the RRD, the store, the alarm checker and
 * the collector, and the scheduler wraps the collector.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.List;

/**
 * VSP top level for Statistics collection.
 *
 */
public class VspStatistics {
	private static Logger logger = LoggerHelper.getLogger(VspStatistics.class);
	private static StatisticsCollectionScheduler statisticsCollectionScheduler;
	private static StatisticsCollector statisticsCollector;
	private static StatisticsConfig config;

	public static StatisticsCollectionScheduler createStatisticsCollectionScheduler(List<String> vmNames) {
		logger.info("createStatisticsCollectionScheduler");
		// Any exception during wiring is only logged; the method then returns whatever scheduler
		// the static field already holds, null after a first failed call, while config may already
		// point to the new object.
		try {
			config = new StatisticsConfigImpl(vmNames);
			RRD rrd = new RRDImpl(new CommandRunnerImpl(), config.getVersion());
			StatisticsStore statisticsStore = new StatisticsStoreImpl(config, rrd);
            AlarmChecker alarmChecker = new AlarmCheckerImpl(config);
            statisticsCollector = new StatisticsCollectorImpl(statisticsStore, config, alarmChecker);
			statisticsCollectionScheduler = new StatisticsCollectionScheduler(statisticsCollector);
		} catch (Exception ex) {
			logger.error("Error initializing performance statistics", ex);
		}
		return statisticsCollectionScheduler;
	}

	public static StatisticsCollectionScheduler getStatisticsCollectionScheduler() {
		return statisticsCollectionScheduler;
	}

	/**
	 * Replaces only the collector returned by getStatisticsCollector and does not touch the
	 * scheduler built earlier.
	 */
	public static void setCollector(StatisticsCollector collector) {
		VspStatistics.statisticsCollector = collector;
	}

	public static StatisticsCollector getStatisticsCollector() {
		return statisticsCollector;
	}

	public static StatisticsConfig getStatisticsConfig() {
		return config;
	}
}
