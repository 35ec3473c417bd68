/*
 * Checked exception carrying a plain message, with no chained cause recorded.
 */
package com.jaltatia.vsp.webconsole.util;

public class FileUtilRemoveDirException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileUtilRemoveDirException(String message) {
        super(message);
    }
}
