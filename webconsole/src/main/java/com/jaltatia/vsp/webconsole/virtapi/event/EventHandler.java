package com.jaltatia.vsp.webconsole.virtapi.event;

/**
 * Interface for receiving an event.
 * 
 */
public interface EventHandler {
    /**
     * Processor the event
     * 
     * @param event
     *            - The event information
     * @param userData
     *            - The user-defined data that was specified when registering for the event.
     */
    public void processEvent(Event event, Object userData);
}
