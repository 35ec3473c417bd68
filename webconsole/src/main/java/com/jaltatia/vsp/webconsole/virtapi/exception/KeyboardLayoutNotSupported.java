/*
 * A StorageException subtype that carries only a caller-supplied message.
 */
package com.jaltatia.vsp.webconsole.virtapi.exception;

public class KeyboardLayoutNotSupported extends StorageException {

    public KeyboardLayoutNotSupported(String message) {
        super(message);
    }

}
