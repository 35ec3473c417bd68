package com.jaltatia.vsp.webconsole.virtapi.event;

/**
 * Event to notify subscribers that the system time has been changed externally. There is no specific information being
 * shared, the subscribers just know there is a time change by some external agent, and they can reset their timers.
 * 
 */
public class SystemTimeChangedEvent implements Event {
}
