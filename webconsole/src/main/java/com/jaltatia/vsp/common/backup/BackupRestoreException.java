/*
 * Checked exception used to report a backup or restore failure with a message.
 */
package com.jaltatia.vsp.common.backup;

public class BackupRestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackupRestoreException(String message) {
	super(message);
    }

}
