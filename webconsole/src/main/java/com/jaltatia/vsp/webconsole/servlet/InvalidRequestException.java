/*
 * Checked exception carrying a message that says why a request was rejected.
 */
package com.jaltatia.vsp.webconsole.servlet;

public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String message) {
		super(message);
	}
}
