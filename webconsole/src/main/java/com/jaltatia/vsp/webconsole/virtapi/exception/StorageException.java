/*
 * Checked base exception, carrying only a message, that both keyboard exceptions extend.
 */
package com.jaltatia.vsp.webconsole.virtapi.exception;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
