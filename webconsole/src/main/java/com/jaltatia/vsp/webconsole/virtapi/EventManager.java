package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.virtapi.event.Event;
import com.jaltatia.vsp.webconsole.virtapi.event.EventHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Event Manager
 *
 */
public class EventManager  extends Dataset implements Serializable{

	/**
	 * Private and assigned only in getInstance, so once created it is never replaced and
	 * registrations last as long as the class.
	 */
	private static EventManager eventManager;

	/*
	 * Maintain lists of event handlers by event type
	 */
	Hashtable<String, List<EventHandlerInfo>> eventHandlers = new Hashtable<String, List<EventHandlerInfo>>();



	/**
	 * Private Constructor for Singleton
	 */
	private EventManager() {
	}

	/**
	 * Gets an instance of the EventManager.
	 * The event Manager is assumed to be a fairly permanent object, so there is no destroy method defined
	 */
	public static synchronized EventManager getInstance() {
		if ( eventManager == null ) {
			eventManager = new EventManager();
		}
		return eventManager;
	}

	/**
	 * Register to listen for an event.
	 * Duplicates will be allowed
	 * @param eventType
	 * @param eventHandler
	 * @param userData - additional user data; the userData is passed as a parameter to the processEvent method of the eventHandler
	 */
    public void register(String eventType,EventHandler eventHandler, Object userData) {
    	// A list is created on the first registration of a type and is never removed, even when
    	// unRegister empties it. A handler registered twice is called twice per event.
    	synchronized(eventHandlers) {
	    	List<EventHandlerInfo> listeners = eventHandlers.get(eventType);
	    	if ( listeners == null ) {
				listeners = Collections.synchronizedList( new ArrayList<EventHandlerInfo>());
				eventHandlers.put(eventType,listeners);
			}
	    	listeners.add( new EventHandlerInfo(eventHandler,userData) );
    	}
	}

    /**
     * Register to listen for an event
     * @param eventType class for the event derived from Event
     * @param eventHandler
     * @param userData
     */
    public void register(Class eventType,EventHandler eventHandler, Object userData) {
		// Keys by the fully qualified class name, matching the key raiseEvent takes from
		// event.getClass().
		register(eventType.getName(), eventHandler, userData);
	}


    /**
     * Unregister
     * @param eventType
     * @param eventHandler
     */
    public void unRegister(String eventType,EventHandler eventHandler) {

    	List<EventHandlerInfo> listeners = eventHandlers.get(eventType);
    	if ( listeners == null ) {
    		return;
    	}

    	// Matches are gathered first and removed afterwards, because removing inside the for-each
    	// would throw ConcurrentModificationException.
    	synchronized(listeners) {
	    	ArrayList<EventHandlerInfo> toBeDeleted = new ArrayList<EventHandlerInfo>();
	    	/*
	    	 * Find all matching event handlers
	    	 */
	    	for ( EventHandlerInfo eh : listeners ){
	    		// Compared by reference, not equals; every registration of this handler is
	    		// removed, whatever its userData.
	    		if ( eh.eventHandler == eventHandler) {
	    			toBeDeleted.add(eh);
	    		}
	    	}

	    	/*
	    	 * Unregister event handlers
	    	 */
	    	for ( EventHandlerInfo eh : toBeDeleted ){
	    		listeners.remove(eh);
	    	}
    	}

	}

    /**
     * UnRegister by class
     * @param eventType
     * @param eventHandler
     */
    public void unRegister(Class eventType,EventHandler eventHandler) {
    	unRegister(eventType.getName(), eventHandler);
	}

    /**
     * Raise an event
     * @param event
     */
    public void raiseEvent(Event event) {
    	// Exact runtime class name: an event of a subclass does not reach handlers registered for
    	// its parent class.
    	String eventType = event.getClass().getName();

    	/**
    	 * get listener list
    	 */
    	List<EventHandlerInfo> listeners = eventHandlers.get(eventType);
    	if ( listeners == null ) {
    		return;
    	}


    	// Handlers run on the caller's thread while the list lock is held. A handler that
    	// registers or unregisters this type from processEvent changes the list mid-iteration, and
    	// an exception from one handler stops delivery to the rest.
    	synchronized(listeners) {
	    	/*
	    	 * Invoke event listeners
	    	 */
	    	for ( EventHandlerInfo eh : listeners ){
	    		eh.eventHandler.processEvent(event, eh.userData);
	    	}
    	}

	}



    /**
     * Holder class for event listener information.
     */
    public static class EventHandlerInfo {

        protected EventHandler eventHandler;
        /**
         * Handed back unchanged as the second argument of processEvent.
         */
        protected Object userData;

        EventHandlerInfo(EventHandler eventHandler, Object userData) {
        	this.eventHandler = eventHandler;
        	this.userData = userData;

        }

    }

}
