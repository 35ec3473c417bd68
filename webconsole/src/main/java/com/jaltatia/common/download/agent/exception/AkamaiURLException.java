package com.jaltatia.common.download.agent.exception;

/**
 * The download server behind PLDS could not be reached.
 */
public class AkamaiURLException extends URLException {

    private static final long serialVersionUID = 1L;

    public AkamaiURLException(String message) {
        super(message);
    }
}
