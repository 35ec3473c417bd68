/*
 * Checked exception that carries only a message string.
 */
package com.jaltatia.vsp.webconsole.action;

public class CDDVDAttachMountException extends Exception {
	private static final long serialVersionUID = 1L;

	public CDDVDAttachMountException(String message) {
		super(message);
	}
}
