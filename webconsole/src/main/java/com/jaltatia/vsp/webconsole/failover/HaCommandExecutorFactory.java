package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * HaCommandExecutor instances factory
 *
 */
public class HaCommandExecutorFactory {
    private static Logger logger = LoggerHelper.getLogger(HaCommandExecutorFactory.class);   

	private static HaCommandExecutor executorInstance = null;
		
	/**
	 * Singleton - nobody can construct this class
	 */
	private HaCommandExecutorFactory() {
	}
	
	/**
	 * Get HaCommandExecutor instance.
	 * Always use HaCommandExecutorImpl
	 * @return HaCommandExecutor instance
	 */
    public static HaCommandExecutor getCommandExecutor() {
		// The executor is created on first use, and later calls return that same instance.
		if (null == executorInstance) {
			createExecutor();
		}
		return executorInstance;
	}

    /**
     * Create a new instance of HaCommandExecutor
     */
	private static void createExecutor() {
		logger.info("Creating new instance of HaCommandExecutor, using default HaCommandExecutorImpl");
		// This is the only implementation this factory ever creates.
		executorInstance = new HaCommandExecutorImpl();
	}

}
