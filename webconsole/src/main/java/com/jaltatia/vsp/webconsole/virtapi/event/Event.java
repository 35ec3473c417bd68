package com.jaltatia.vsp.webconsole.virtapi.event;

/**
 * Interface for register to listening a simple event. A simple event is an event without any specific information we
 * need to share with the listener. The listener just knows there is an event occurs.
 * 
 */
public interface Event {

}
