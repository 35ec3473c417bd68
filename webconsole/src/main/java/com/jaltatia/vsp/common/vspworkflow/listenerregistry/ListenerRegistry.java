/*
 * Contract for registering TaskListener objects and for clearing all listeners; each call returns
 * a boolean.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry;

import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;

public interface ListenerRegistry {
	
	public boolean addListener(TaskListener listener);
	
	public boolean clearAllListeners();
}
