/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.jaltatia.vsp.webconsole.util;

public class FileUtilCopyFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileUtilCopyFileException(String message) {
        super(message);
    }
}
