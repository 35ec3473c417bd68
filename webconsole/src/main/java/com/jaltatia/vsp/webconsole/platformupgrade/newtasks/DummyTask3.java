package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.PercentComplete;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Observable;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Test task that reports 0, 25, 50, 75 and 100 percent progress to its observers, with a pause
 * between each report.
 */
public class DummyTask3 extends Observable implements Callable<Boolean>{
	
	private Logger logger = LoggerHelper.getLogger(DummyTask3.class);


	@Override
	public Boolean call() throws Exception {
		
		logger.info("DummyTask3.call....");

		//Notifying listeners the task is now 0 % complete
		super.setChanged();
		super.notifyObservers(new PercentComplete(0));
		
		Random random = new Random(System.currentTimeMillis());
		

		// All four pauses use this value, so one run takes about 24 seconds.
		final long waitTime = 6000;
	    logger.info("Waiting for " + waitTime/1000 + " seconds and sending a progress update event");
		try {
			Thread.sleep(waitTime); 
		} catch (Exception e) {
			//do nothing for this dummy test workflow code 
		}
		
		//Notifying listeners the task is now 25 % complete
		super.setChanged();
		super.notifyObservers(new PercentComplete(25));
		
	    logger.info("Waiting for another" + waitTime/1000 + " seconds and sending a progress update event");
		try {
			Thread.sleep(waitTime); 
		} catch (Exception e) {
			//do nothing for this dummy test workflow code 
		}

		//Notifying listeners the task is now 50 % complete
		super.setChanged();
		super.notifyObservers(new PercentComplete(50));

	    logger.info("Waiting for another" + waitTime/1000 + " seconds and sending a progress update event");
		try {
			Thread.sleep(waitTime); 
		} catch (Exception e) {
			//do nothing for this dummy test workflow code 
		}

		//Notifying listeners the task is now 75 % complete
		super.setChanged();
		super.notifyObservers(new PercentComplete(75));

	    logger.info("Waiting for another 2 seconds and sending a complete event");
		try {
			Thread.sleep(waitTime); 
		} catch (Exception e) {
			//do nothing for this dummy test workflow code 
		}

		//Notifying listeners the task is now 100 % complete
		super.setChanged();
		super.notifyObservers(new PercentComplete(100));
		
		return Boolean.TRUE;
	}

}
