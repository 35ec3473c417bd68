package com.jaltatia.vsp.webconsole.failover.exception;

/**
 * Remote CDOM exception. Used in the case the remote cdom doesn't exist.
 * 
 */
public class MissingRemoteCdomException extends ClusteringException {
	/**
	 * The serialVersionUID only needs to stay stable for this class. Sharing its value with
	 * another class does not matter.
	 */
	private static final long serialVersionUID = 588535117938223900L;

	/**
	 * As a ClusteringException subtype, this is caught by handlers for the general clustering
	 * failure.
	 */
	public MissingRemoteCdomException() {
		super();
	}

	public MissingRemoteCdomException(String message) {
		super(message);
	}

	public MissingRemoteCdomException(String message, Throwable cause) {
		super(message, cause);
	}

	public MissingRemoteCdomException(Throwable cause) {
		super(cause);
	}

}
