/*
 * Checked exception for SSH manager failures, with the four usual constructors for a message, a
 * cause, both or neither.
 */
package com.jaltatia.vsp.security.ssh;

public class SshManagerException extends Exception {

	private static final long serialVersionUID = 8340091388123103880L;

	public SshManagerException() {
		super();
	}

	public SshManagerException(String message) {
		super(message);
	}

	public SshManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public SshManagerException(Throwable cause) {
		super(cause);
	}
}
