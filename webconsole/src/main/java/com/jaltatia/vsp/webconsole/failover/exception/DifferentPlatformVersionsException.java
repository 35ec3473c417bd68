/*
 * Signals that the platform versions of the two cdoms differ. Like the other ClusteringException
 * subtypes, its four constructors only pass the message and cause up, so callers can catch it
 * specifically or as a general clustering failure.
 */
package com.jaltatia.vsp.webconsole.failover.exception;

/**
 * Platform versions exception. The platform versions of both cdoms are different
 * 
 */
public class DifferentPlatformVersionsException extends ClusteringException {
	private static final long serialVersionUID = 588535117938223900L;

	public DifferentPlatformVersionsException() {
		super();
	}

	public DifferentPlatformVersionsException(String message) {
		super(message);
	}

	public DifferentPlatformVersionsException(String message, Throwable cause) {
		super(message, cause);
	}

	public DifferentPlatformVersionsException(Throwable cause) {
		super(cause);
	}

}
