/*
 * Placeholder workflow task that logs and prints start and end markers to standard output, sleeps
 * 14 seconds and returns true. The inner catch swallows sleep failures, and the outer catch prints
 * any other exception in the block, so neither reaches the caller.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Random;
import java.util.concurrent.Callable;

public class DummyTask2 implements Callable<Boolean>{
	
	private Logger logger = LoggerHelper.getLogger(DummyTask2.class);
	
	@Override
	public Boolean call() throws Exception {
		
		logger.info("DummyTask2.call....");
		
		System.out.println("dummy task 2 started");
		
		try {
	      Random random = new Random(System.currentTimeMillis());
	      final long waitTime = 14000; //14 seconds
	      logger.info("Waiting for " + waitTime/1000 + " seconds");
	      try {
				Thread.sleep(waitTime);
			} catch (Exception e) {
				//do nothing for this dummy test workflow code 
			}
			

	      
	      // Printed even when the sleep was interrupted, because the inner catch swallowed it.
	      System.out.println("dummy task 2 ended");
	      
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
	    return  Boolean.TRUE;
	}

}
