/*
 * Checked exception holding just a message string; callers must catch or declare it.
 */
package com.jaltatia.vsp.webconsole.util;

public class FailedToCleanupException extends Exception {
    
    private static final long serialVersionUID = 5203124623801483521L;

    public FailedToCleanupException(String message) {
        super(message);
    }
}
