package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * HaDataProvider instances factory
 *
 */
public class HaDataProviderFactory {
    private static Logger logger = LoggerHelper.getLogger(HaDataProviderFactory.class);   

    // interval after which cached HA data is reloaded
 	static final int HA_CACHE_EXPIRY_INTERVAL_MS = 10000;

	private static volatile HaDataProvider providerInstance = null;
		
	/**
	 * Singleton - nobody can construct this class
	 */
	private HaDataProviderFactory() {
	}
	
	/**
	 * Get HaDataProvider instance.
	 * Instantiate default time interval will be used to expire old data - 10 seconds
	 * @return HaDataProvider instance, which is always the same instance
	 */
    public static HaDataProvider getDataProvider() {
		// The provider is created on first use, and every later call returns that same instance
		// and its cache.
		if (null == providerInstance) {
			createProvider();
		}
		return providerInstance;
	}

	/**
	 * Create a new instance of HaDataProvider
	 */
	private static synchronized void createProvider() {
		if (null != providerInstance) {
			return;
		}
		logger.info("Creating new instance of HaDataProvider with refresh interval: " + HA_CACHE_EXPIRY_INTERVAL_MS + " miliseconds");
		// 10000 ms means cached HA data is reloaded at most once every 10 seconds, unless the
		// cache is expired explicitly.
		providerInstance = new HaDataProviderImpl(HA_CACHE_EXPIRY_INTERVAL_MS);
	}

}
