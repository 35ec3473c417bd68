package com.jaltatia.common.download.agent.exception;

/**
 * The PLDS web service could not be reached.
 */
public class PLDSWSURLException extends URLException {

    private static final long serialVersionUID = 1L;

    public PLDSWSURLException(String message) {
        super(message);
    }
}
