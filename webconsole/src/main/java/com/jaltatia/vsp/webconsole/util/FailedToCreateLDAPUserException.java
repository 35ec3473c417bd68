/*
 * Checked exception with a message-only constructor; no underlying cause is kept with it.
 */
package com.jaltatia.vsp.webconsole.util;

public class FailedToCreateLDAPUserException extends Exception {

    private static final long serialVersionUID = 6282954998479491171L;

    public FailedToCreateLDAPUserException(String message) {
        super(message);
    }
}
