/*
 * Checked exception with just a detail message and no cause attached.
 */
package com.jaltatia.vsp.webconsole.util;

public class FileUtilCreateDirException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileUtilCreateDirException(String message) {
        super(message);
    }
}
