package com.jaltatia.vsp.common.vspworkflow.listener;

import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;

import java.util.EventListener;

/**
 * Allows notifications about task lifecycle to be received.
 */
public interface LifecycleListener  extends EventListener  {

	/**
	 * Receives a notification about a task's lifecycle change
	 * @param evt - information about what changed
	 */
	public void notify(LifecycleEvent evt);

}
