/*
 * Checked exception with no state beyond the message passed to its constructor.
 */
package com.jaltatia.vsp.webconsole.action;

public class CDDVDDetachUnmountException extends Exception {
	private static final long serialVersionUID = 1L;

	public CDDVDDetachUnmountException(String message) {
		super(message);
	}
}
