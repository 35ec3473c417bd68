package com.jaltatia.vsp.webconsole.statistics;

/**
 * Interface to the statistics collection module.
 * 
 */

public interface StatisticsCollector {

	/**
	 * Check that RRD files exist for all statistics in our configuration,
	 * creating any that do not exist.
	 */
	void createRrdFilesIfNecessary();

	/**
	 * Do one collection of data.
	 * This method is called every minute.
	 * After collection it checks for alarms if an alarm checker has been defined.
	 * @param collectionTime the time to be written into the RRD database for this collection
	 */
	void collectASample(long collectionTime);

	/**
	 * Start using this VM in the collection of samples.
	 * @param vmName the vm name
	 */
	void addVm(String vmName);

	/**
	 * Stop using this VM in the collection of samples.
	 * @param vmName the vm name
	 */
	void removeVm(String vmName);

	/**
	 * Create a graph in one of our supported formats.
	 * @param spec settings
	 */
	void createGraph(GraphRequest spec);

	/**
	 * Gets the static list of statistics under collection. This does NOT read from the RRDtool database. 
	 * 
	 * @return the statistics under collection.
	 */	
	StatisticsConfig getStatisticsConfig();	

	/**
	 * Create a CSV file in one of our supported formats.
	 * @param spec settings
	 */
	void createCsvFile(CsvRequest spec);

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

	/**
	 * The time of the oldest sample that can be displayed.
	 * If we have been running for longer than the retention period, this is the start
	 * of the retention period; otherwise it is the time of the first collection.
	 * @return when the oldest sample occurred
	 */
	long getTimeOfOldestSample();

	/**
	 * Return the time we last received a sample in the RRD database.
	 * If we have never received any data for this VM return zero.
	 * @return lastCollectionTime in milliseconds
	 */
	long getLastCollectionTime();

}
