/*
 * Contract for registering ExternalEventListener objects and for clearing all listeners; each call
 * returns a boolean.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry;

import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;

public interface ExternalEventListenerRegistry {
	
	public boolean addListener(ExternalEventListener listener);
	
	public boolean clearAllListeners();

}
