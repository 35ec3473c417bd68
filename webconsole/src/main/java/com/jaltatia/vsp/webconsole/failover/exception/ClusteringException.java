package com.jaltatia.vsp.webconsole.failover.exception;

/**
 * Thrown when an HA (clustering) command or query fails. Base of the specific clustering
 * exceptions of this package.
 */
public class ClusteringException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClusteringException() {
        super();
    }

    public ClusteringException(String message) {
        super(message);
    }

    public ClusteringException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClusteringException(Throwable cause) {
        super(cause);
    }
}
