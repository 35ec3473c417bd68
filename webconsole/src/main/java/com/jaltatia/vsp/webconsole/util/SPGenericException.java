/*
 * Checked exception with no state of its own: each of its four constructors passes the message
 * and/or cause straight to Exception.
 */
package com.jaltatia.vsp.webconsole.util;

public class SPGenericException extends Exception {
    private static final long serialVersionUID = -1317799467667173424L;

    public SPGenericException() {
        super();
    }

    public SPGenericException(String message) {
        super(message);
    }

    public SPGenericException(String message, Throwable cause) {
        super(message, cause);
    }

    public SPGenericException(Throwable cause) {
        super(cause);
    }

}
