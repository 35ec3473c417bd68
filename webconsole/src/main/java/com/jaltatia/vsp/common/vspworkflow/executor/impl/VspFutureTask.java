/*
 * Wraps a task for an executor while keeping its callable reachable, and replaces cancellation
 * with a request to the callable itself.
 */
package com.jaltatia.vsp.common.vspworkflow.executor.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask whose cancel delegates to the wrapped callable when it is Cancelable.
 * @param <V>
 */
public class VspFutureTask<V> extends FutureTask {
    
	private Logger logger = LoggerHelper.getLogger(VspFutureTask.class);
	private Callable callable;
    
	public VspFutureTask(Callable callable) {
        super(callable);
		this.callable = callable;
    }

	/**
	 * The Runnable form leaves callable null, so getCallable returns null and cancel only logs.
	 */
	public VspFutureTask(Runnable r, Object result) {
		super(r, result);
	}

	@Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = true;
		try{
			if(callable instanceof Cancelable){
				logger.info("cancelling the currently Executing Task...");

				Cancelable cancelable = (Cancelable)callable;
				cancelable.cancel();
				
			}else{
				logger.info("currently executing task is not cancellable so wait till it is finished.");
			}
		}catch(Exception e){
			logger.info("Error occurred when trying to call cancel on the callable.  "+e.getMessage()+"ignore exception.....",e);
			result = false;
		}
		return result;
    }
	
	public Callable getCallable(){
		return callable;
	}
}
