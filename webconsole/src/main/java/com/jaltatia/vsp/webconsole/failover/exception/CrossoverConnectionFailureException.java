package com.jaltatia.vsp.webconsole.failover.exception;

/**
 * Thrown when connecting on crossover interface is not possible - needed for
 * starting cdoms for the first time 
 *
 */
public class CrossoverConnectionFailureException extends ClusteringException {

    /**
     * The fixed serialVersionUID keeps serialized instances compatible while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = 2852223947188783927L;

    /**
     * All constructors delegate to ClusteringException, so callers catching that type also catch
     * this one.
     */
    public CrossoverConnectionFailureException() {
        super();
    }

    public CrossoverConnectionFailureException(String message) {
        super(message);
    }

    public CrossoverConnectionFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public CrossoverConnectionFailureException(Throwable cause) {
        super(cause);
    }

}
