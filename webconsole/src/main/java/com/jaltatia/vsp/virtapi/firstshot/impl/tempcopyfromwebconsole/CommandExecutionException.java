/*
 * Checked exception carrying only a message text, thrown when a command run fails.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole;

public class CommandExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandExecutionException(String msg) {
        super(msg);
    }
}
