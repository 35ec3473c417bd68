/*
 * Checked exception carrying only a detail message, with no chained cause, so callers must catch
 * or declare it.
 */
package com.jaltatia.vsp.webconsole.util;

public class FailedToChangePasswordException extends Exception {
    
    private static final long serialVersionUID = 6873347310424022066L;

    public FailedToChangePasswordException(String message) {
        super(message);
    }
}
