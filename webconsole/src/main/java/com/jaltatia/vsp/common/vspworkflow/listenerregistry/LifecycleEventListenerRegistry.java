/*
 * Contract for registering LifecycleListener objects and for clearing all listeners; each call
 * returns a boolean.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry;

import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;

public interface LifecycleEventListenerRegistry {
	
	public boolean addListener(LifecycleListener listener);
	
	public boolean clearAllListeners();

}
