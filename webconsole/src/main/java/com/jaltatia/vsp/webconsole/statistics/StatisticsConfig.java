package com.jaltatia.vsp.webconsole.statistics;

import java.util.List;
import java.util.Map;

/**
 * Interface to the statistics configuration.
 * 
 */

public interface StatisticsConfig {
	
	/** return all the StatCollectors configured */
	List<StatCollector> getStatCollectors();

	/** Stats that are stored in the RRDtool database. */
	Map<String, List<StatVariable>> getRrdVars();

	/** Get the metadata for one statistic, by name. Will return null if it doesn't exist. */
	StatVariable getStatistic(String name);

	/** Get the metadata for one statistic, by name and VM. Will return null if it doesn't exist. */
	StatVariable getStatistic(String vmName, String statName);

	/** Add a VSP VM */
	void addVm(String vmName);

	/** Remove a VSP VM */
	void removeVm(String vmName);

	/**
	 * Get a list of all VM names we could be talking to. Note that some VMs may not be running.
	 */
	List<String> getVspGuestNames();

	/**
	 * Is collecting data turned on?
	 * @return collection on?
	 */
	boolean isCollectionOn();

	/**
	 * Turn collection on or off.
	 * @param collectionOn turn collection on?
	 */
	void setCollectionOn(boolean collectionOn);

	/** The time of the first collection, in milliseconds. */
	long getFirstCollectionAtMs();

	/** The version of the VSP */
	String getVersion();

	/**
	 * Get the alarm threshold for the given statistic.
	 * @param statName the statistic name
	 */
	AlarmThreshold getAlarmThreshold(String statName);

	/**
	 * Set the alarm threshold for the given statistic.
	 * @param statName the statistic name
	 */
	void setAlarmThreshold(String statName, AlarmThreshold alarmThreshold);

	/**
	 * Save any state that needs to be persisted, such as the "collection on" flag
	 * and the alarm thresholds.
	 */
	void persistState();

	
	
}
