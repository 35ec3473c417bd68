package com.jaltatia.vsp.common.vspworkflow.listener;

import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;

/**
 * Unlike the other listeners in this package, it does not extend EventListener.
 */
public interface ExternalEventListener {

	/**
	 * Notifies that an external event has occurred that is relevant for the parent
	 *
	 * @param evt - information about the event
	 */
	public void notify(ExternalInputEvent evt);
	
}
