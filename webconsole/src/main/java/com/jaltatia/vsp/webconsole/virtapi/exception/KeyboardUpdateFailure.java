package com.jaltatia.vsp.webconsole.virtapi.exception;

/**
 * Exception Class for failure of updating a keyboard setting.
 */
public class KeyboardUpdateFailure extends StorageException {
    
    /**
     * The message passes unchanged through StorageException to Exception.
     */
    public KeyboardUpdateFailure(String message) {
        super(message);
    }
}
