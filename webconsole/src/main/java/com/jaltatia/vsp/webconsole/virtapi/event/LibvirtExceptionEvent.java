package com.jaltatia.vsp.webconsole.virtapi.event;

import org.libvirt.LibvirtException;

/**
 * Event to notify subscribers that a libvirt call has failed, with the exception it raised. A null
 * exception means that libvirt answered again.
 */
public class LibvirtExceptionEvent implements Event {

    private LibvirtException exception;

    public LibvirtExceptionEvent(LibvirtException exception) {
        this.exception = exception;
    }

    public LibvirtException getException() {
        return exception;
    }
}
