package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.vsp.common.workflow.Cancelable;

import java.util.concurrent.Callable;

/**
 * Blocks until cancel() is called from another thread. The flag is checked every 5 seconds, so
 * ending can lag cancel() by up to 5 seconds. Interrupts are swallowed, so they never end the
 * loop.
 */
public class WaitForeverTask
implements Callable<Boolean>, Cancelable
{
    // volatile so that cancel() from another thread is seen by the waiting loop
    private volatile Boolean runForever = Boolean.TRUE;

    @Override
    public Boolean call()
        throws Exception
    {
	while(runForever)
	{
	    try {Thread.sleep(5000);} catch (Exception e){}
	}

	return Boolean.TRUE;
    }

    @Override
	public void cancel()
    {
	runForever = Boolean.FALSE;
    }
}
