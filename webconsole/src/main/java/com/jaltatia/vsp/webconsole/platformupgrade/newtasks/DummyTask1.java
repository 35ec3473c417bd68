/*
 * Placeholder workflow task that logs, sleeps three seconds and returns true. An interruption
 * during the sleep is swallowed, so the task still succeeds.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Random;
import java.util.concurrent.Callable;

public class DummyTask1 implements Callable<Boolean>{

	Logger logger = LoggerHelper.getLogger(DummyTask1.class);
	
	@Override
	public Boolean call() throws Exception {
		
		logger.info("DummyTask1.call....");
		
		Random random = new Random(System.currentTimeMillis());
		final long waitTime = 3000;
	    // Integer division turns 3000 ms into "3 seconds".
	    logger.info("Waiting for " + waitTime/1000 + " seconds");
		try {
			Thread.sleep(waitTime); 
		} catch (Exception e) {
			//do nothing for this dummy test workflow code 
		}
		
		return Boolean.TRUE;
	}

}
