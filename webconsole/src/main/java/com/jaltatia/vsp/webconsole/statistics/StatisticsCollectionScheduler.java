package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * This class runs in its own thread, and executes the collection of data every minute.
 * It interacts with the StatisticsCollector which implements the logic that collects this data from various sources.
 * <p/>
 * The thread sleeps until the next minute boundary, collects one set of data, sleeps until the next
 * minute boundary, and so on. The time of each sample is passed along with it, so samples that do not
 * occur precisely one minute apart are still stored with their actual time.
 * <p/>
 * If the current time is not later than the last sample already stored, no samples are collected
 * until the time is ahead of it again.
 */
public class StatisticsCollectionScheduler extends Thread {

	/**
	 * Shared by all instances.
	 */
	private static Logger logger = LoggerHelper.getLogger( StatisticsCollectionScheduler.class );

	private StatisticsCollector statisticsCollector = null;
	/**
	 * Zero means no sample is stored yet, so the first wake-up always passes the time check.
	 */
	private long lastCollectionTime = 0; // initialized from Statistics Store in run()
	private boolean loggedTimeBackwardsWarning = false;
	
	/** The length of a minute in milliseconds */
	public static long MINUTE = 60*1000;
	
    StatisticsCollectionScheduler(StatisticsCollector statisticsCollector) {
		this.statisticsCollector = statisticsCollector;
	}
	
	private volatile boolean stopped = false;

	@SuppressWarnings("SleepWhileInLoop")
	@Override
	public void run() {
		
		boolean wasCollectionOn = statisticsCollector.isCollectionOn();
		logger.info("collectionOn="+wasCollectionOn);
		
		long now = System.currentTimeMillis();
		
		lastCollectionTime = statisticsCollector.getLastCollectionTime();
		if ( lastCollectionTime > 0 ) {
			logger.info("lastCollectionTime="+lastCollectionTime +" ("+(now-lastCollectionTime)/1000+" seconds ago)");
		}

		// The loop ends only when stopCollecting() has been called, checked once per wake-up, so
		// stopping can take up to a minute.
		while (true) {

			long collectionTimeMs = waitUntilCollectTime();
			now = System.currentTimeMillis();
			
			if ( stopped ) return;
			
			// A sample not later than the last stored one is skipped. The warning is logged once
			// per backward-clock episode, not every minute.
			if ( now<=lastCollectionTime ) {
				if ( ! loggedTimeBackwardsWarning ) {
					logger.warn("Current time ("+now+") is earlier than last sample in RRD database ("+lastCollectionTime+
							") - will not collect samples until time is ok");
					loggedTimeBackwardsWarning = true;
				}
				continue; 
			} else {
				// Advanced before the collection-on check, so minutes with collection off or a
				// failed collection still move the mark.
				lastCollectionTime = now;
				if ( loggedTimeBackwardsWarning ) {
					logger.info("Time is now ahead of last sample in RRD database, will resume collecting");
					loggedTimeBackwardsWarning = false;
				}
			}

			boolean isCollectionOn = statisticsCollector.isCollectionOn();
			// Logs only on a change, because wasCollectionOn is updated at the end of every pass.
			if ( wasCollectionOn!=isCollectionOn ) {
				if ( isCollectionOn ) {
					logger.info("Collection is now on (was off)");
				} else {
					logger.info("Collection is now off (was on)");
				}
			}
			if ( isCollectionOn ) {
				try {
					createRrdFilesIfNecessary();
					statisticsCollector.collectASample(collectionTimeMs);
				} catch (Throwable t) {
					logger.error("Caught:",t);
				}
			}
			wasCollectionOn = isCollectionOn;
		}
	}

	protected void createRrdFilesIfNecessary() {

		// create RRD files for any that do not exist
		statisticsCollector.createRrdFilesIfNecessary();
	}

	/**
	 * Calculate how long to sleep when waiting for the next minute boundary.
	 * 
	 * If the result would be negative or longer than a minute, MINUTE is used as the sleep time instead.
	 * @param now
	 * @param nextMinute
	 */
	protected long calcSleepTime(long now, long nextMinute) {
		long sleepTime = nextMinute - now;
		// A negative gap or one beyond a minute is replaced by a full minute, so the thread never
		// sleeps for a bogus interval.
		if (sleepTime < 0 || sleepTime > MINUTE) {
			logger.error(
					"calcTimeToNextMinuteBoundary returned: " + nextMinute + " for given " + now + " so sleepTime would be " + sleepTime + " - use 1 minute instead");
			sleepTime = MINUTE;
		}
		return sleepTime;
	}

	/**
	 * Wait for the next minute boundary.
	 *
	 * @return the time we finally woke up
	 */
	protected long waitUntilCollectTime() {


		long now = System.currentTimeMillis();
		long nextMinute = calcTimeToNextMinuteBoundary(now);
		long sleepTime = calcSleepTime(now, nextMinute);

		try {
			Thread.sleep(sleepTime);
		} catch (Exception ex) {
			logger.error("waitUntilCollectTime exception: ", ex);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Calculate the start of the next whole minute after the given "now" time.
	 * 
	 * For example, if you pass in the epoch time 123456456789 you will get back 123456480000
	 * @param now the given "now" time IN THE 64BIT FORMAT RETURNED BY System.currentTimeMillis()
	 * @return a long of the 64 bit count of milliseconds, math just like you get from System.currentTimeMillis()
	 */
	protected long calcTimeToNextMinuteBoundary(long now) {
		// use int division below to round down to whole minutes.
		long nowMinutes = now / MINUTE;
		// For example, 123456456789 / 60000 = 2057607, and (2057607 + 1) * 60000 = 123456480000. A
		// time already on a boundary, such as 120000, gives 180000, so the sleep is never zero.
		long nextMinute = nowMinutes + 1;
		return nextMinute * MINUTE;
	}

	/**
	 * Stop collection.
	 */
	public void stopCollecting() {
		logger.info("stop collecting");
		this.stopped = true;
	}

}
