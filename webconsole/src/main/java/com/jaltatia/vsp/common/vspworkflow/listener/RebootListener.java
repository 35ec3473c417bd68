package com.jaltatia.vsp.common.vspworkflow.listener;

import com.jaltatia.vsp.common.vspworkflow.events.RebootEvent;

import java.util.EventListener;

/**
 * Listens to reboot events.
 */
public interface RebootListener extends EventListener{

	/**
	 * Notifies that a reboot event has been received
	 * @param evt - information about the reboot
	 */
	public void notify(RebootEvent evt);

}
