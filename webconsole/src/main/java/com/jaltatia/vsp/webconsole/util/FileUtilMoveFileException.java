/*
 * Checked exception holding a message only; callers must catch or declare it.
 */
package com.jaltatia.vsp.webconsole.util;

public class FileUtilMoveFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileUtilMoveFileException(String message) {
        super(message);
    }
}
