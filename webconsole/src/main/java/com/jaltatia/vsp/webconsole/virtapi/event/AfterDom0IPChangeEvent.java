package com.jaltatia.vsp.webconsole.virtapi.event;

/**
 * Sending an event after the Dom0 IP is changed. Listeners that were suspended by the matching
 * {@link BeforeDom0IPChangeEvent} can resume their work.
 * 
 */
public class AfterDom0IPChangeEvent implements Event {

}
