/*
 * Holds a workflow step until an external event delivers its data. call() waits on a one-shot
 * latch, and notify() stores the event's data and then releases it.
 */
package com.jaltatia.vsp.common.vspworkflow.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class WaitForExternalInputTask implements Callable<String>, ExternalEventListener
{

	Logger logger = LoggerHelper.getLogger(WaitForExternalInputTask.class);
	/**
	 * Created with a count of 1, so the first notify() opens it for good; later notify() calls
	 * only overwrite the stored data.
	 */
	CountDownLatch latch;
	private String startTime;
	private String externalInputData;

	public WaitForExternalInputTask(){
		latch = new CountDownLatch(1);
	}

	/** Blocks until the external input has been received, then returns it. */
	@Override
	public String call() throws Exception
	{
		// Waits with no timeout: if notify() never comes, the thread stays blocked until
		// interrupted, which raises InterruptedException.
		latch.await();
		return externalInputData;
	}

	@Override
	public void notify(ExternalInputEvent event) {
		// Set before countDown() so the woken call() reads this value.
		this.externalInputData = event.getData();
		latch.countDown();
	}

}
