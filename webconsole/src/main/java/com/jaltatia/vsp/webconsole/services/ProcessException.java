package com.jaltatia.vsp.webconsole.services;

/**
 * Thrown when a valid service request could not be carried out.
 */
public class ProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }
}
