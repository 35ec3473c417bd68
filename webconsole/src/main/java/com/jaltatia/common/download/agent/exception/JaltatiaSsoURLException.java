package com.jaltatia.common.download.agent.exception;

/**
 * The SSO service could not be reached.
 */
public class JaltatiaSsoURLException extends URLException {

    private static final long serialVersionUID = 1L;

    public JaltatiaSsoURLException(String message) {
        super(message);
    }
}
