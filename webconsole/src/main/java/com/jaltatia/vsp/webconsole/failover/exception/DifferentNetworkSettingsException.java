/*
 * Signals that the network settings of the two cdoms differ. Each constructor only forwards the
 * message and cause to ClusteringException, so a handler for that base type also catches this one.
 */
package com.jaltatia.vsp.webconsole.failover.exception;

/**
 * Network settings exception. The network settings of both cdoms are different 
 * 
 */
public class DifferentNetworkSettingsException extends ClusteringException {
	private static final long serialVersionUID = 588535112338223900L;

	public DifferentNetworkSettingsException() {
		super();
	}

	public DifferentNetworkSettingsException(String message) {
		super(message);
	}

	public DifferentNetworkSettingsException(String message, Throwable cause) {
		super(message, cause);
	}

	public DifferentNetworkSettingsException(Throwable cause) {
		super(cause);
	}

}
