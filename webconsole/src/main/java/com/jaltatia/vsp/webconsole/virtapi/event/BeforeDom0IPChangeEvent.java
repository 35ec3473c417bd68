package com.jaltatia.vsp.webconsole.virtapi.event;

/**
 * Sending an event before the Dom0 IP is changed. Connections opened against the old address will be out-of-date, so
 * listeners such as the connection pool first clear their old connections and ensure they will not continue to be
 * used anymore.
 * 
 */
public class BeforeDom0IPChangeEvent implements Event {

}
