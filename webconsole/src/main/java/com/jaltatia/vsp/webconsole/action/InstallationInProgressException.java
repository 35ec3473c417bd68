/*
 * A checked exception that offers the usual message and cause constructors and passes each one
 * straight to Exception.
 */
package com.jaltatia.vsp.webconsole.action;

public class InstallationInProgressException extends Exception {
	public InstallationInProgressException() {
		super();
	}

	private static final long	serialVersionUID	= 6641307966247022507L;

	public InstallationInProgressException(String msg) {
		super(msg);
	}

	public InstallationInProgressException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public InstallationInProgressException(Throwable throwable) {
		super(throwable);

	}

}
