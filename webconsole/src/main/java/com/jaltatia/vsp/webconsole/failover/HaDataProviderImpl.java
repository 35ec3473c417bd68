package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Properties;

/**
 * HA data provider - provide cached HA information bean. 
 *
 */
public class HaDataProviderImpl implements HaDataProvider {
    private static Logger logger = LoggerHelper.getLogger(HaDataProviderImpl.class);
    
	/**
	 * This field always refers to a bean, so getHaInfoBean() never returns null, even before the
	 * first reload.
	 */
	private HaInfoBean haInfo = new HaInfoBean();
	
	// initial value should expire quickly
	private long lastTimeCacheExpired = 0;
	private final int cacheRefreshIntervalMs;
	
	private HaDataProviderImpl() {
	    cacheRefreshIntervalMs = HaDataProviderFactory.HA_CACHE_EXPIRY_INTERVAL_MS;
	}
    /**
     * Constructor to be used (at package level) to create new HaDataProvider - by single instance inside HaDataProviderFactory
     * @param refreshInterval the time interval between HA data refresh
     */
    HaDataProviderImpl(int refreshInterval) {
        cacheRefreshIntervalMs = refreshInterval;
        logger.info("Creating new instance of HA Data Provider using " + cacheRefreshIntervalMs + " ms refresh interval");
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.failover.HaDataProvider#expireHaCache()
     */
    @Override
    public void expireHaCache() {
        // Resetting to 0 makes current time minus 0 exceed any normal interval, so the next
        // getHaInfoBean() call reloads.
        lastTimeCacheExpired = 0;
    }
	
	/* (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.failover.HaDataProvider#getHaInfoBean()
     */
    @Override
    public HaInfoBean getHaInfoBean() throws ClusteringException {
	    if (logger.isFineEnabled()) logger.fine("getHaInfoBean() START");
		if (null == haInfo){
			haInfo = new HaInfoBean();
		}
		
		// The comparison is strict. Example: with the last reload at 1000 and an interval of
		// 10000, the next reload happens only once the time passes 11000. Because the timestamp
		// starts at 0, the first call always reloads.
		if ((System.currentTimeMillis() - lastTimeCacheExpired) > cacheRefreshIntervalMs) {
			reload();
			// The timestamp is set only after reload() returns. If reload() throws, the old
			// timestamp stays, so the next call tries again.
			lastTimeCacheExpired = System.currentTimeMillis();		
		}
			
        if (logger.isFineEnabled()) logger.fine("getHaInfoBean() END");
		return haInfo;	
	}

	/**
	 * Reload HA data from I/O into memory.
	 * 
	 * This is the business logic of the HaDataProvider implementation.
	 * @throws ClusteringException 
	 */
	private void reload() throws ClusteringException {
        if (logger.isFineEnabled()) logger.fine("reload() START");
		HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
		Properties props = executor.getStatusAsProperties();
		
		haInfo.setFromProperties(props);
        if (logger.isFineEnabled()) logger.fine("reload() END");
	}

    @Override
    public String getHaCrossoverInterface() {
        // Returns "" both when the cluster is not created and when reading the status fails.
        String haInterface = "";
        try {
            // This local variable shadows the haInfo field. The call may trigger a reload.
            HaInfoBean haInfo = getHaInfoBean();
            if (haInfo.isClusterCreated()) {
                haInterface = haInfo.getCrossoverInterface();
            }
        } catch (ClusteringException e) {
            // The failure is logged, not rethrown, so callers only see the empty string.
            logger.error("Problem retrieving crossover interface: " + e.getMessage());
        }
        return haInterface;
    }
}
