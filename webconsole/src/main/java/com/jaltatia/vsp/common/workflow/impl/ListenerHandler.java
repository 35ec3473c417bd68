/*
 * Keeps a list of push event listeners and passes events on to each of them. It is itself a
 * PushEventListener, so one handler can be registered with another and relay what it receives.
 * Registration and every dispatch lock the same list, so adding a listener waits for any dispatch
 * in progress.
 */
package com.jaltatia.vsp.common.workflow.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import org.ajax4jsf.event.PushEventListener;

public class ListenerHandler implements PushEventListener {

	private static transient Logger logger = LoggerHelper.getLogger(ListenerHandler.class);

	private transient List<PushEventListener> listeners = new ArrayList<PushEventListener>();


	/**
	 * Register the listener if it is a PushEventListener, otherwise it is
	 * logged and ignored.
	 */
	@SuppressWarnings("deprecation")
	public void addListener(EventListener listener) {
		synchronized (listeners) {
			if (listener instanceof PushEventListener) {
				listeners.add((PushEventListener) listener);
			} else {
				// A listener of any other type is dropped here, and a null listener throws a
				// NullPointerException from getClass.
				logger.error("Unsupported listener ignored: " + listener.getClass().getName());
			}
		}
	}
	
	protected void updateListeners() {
		synchronized (listeners) {
			Iterator<PushEventListener> iter = listeners.iterator();
			while(iter.hasNext()) {
				PushEventListener listener = iter.next();
				// Each listener gets its own new EventObject whose source is this handler.
				listener.onEvent(new EventObject(this));
			}
		}
	}

	protected void updateListeners(EventObject event) {
		synchronized (listeners) {
			Iterator<PushEventListener> iter = listeners.iterator();
			while(iter.hasNext()) {
				PushEventListener listener = iter.next();
				listener.onEvent(event);
			}
		}
	}
	@Override
	public void onEvent(EventObject event) {
		synchronized (listeners) {
			Iterator<PushEventListener> iter = listeners.iterator();
			while(iter.hasNext()) {
				PushEventListener listener = iter.next();
				listener.onEvent(event);
			}
		}
	}
}
