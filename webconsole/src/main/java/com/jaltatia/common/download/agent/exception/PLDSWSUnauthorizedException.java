package com.jaltatia.common.download.agent.exception;

/**
 * The credentials are not authorized to use the PLDS web service.
 */
public class PLDSWSUnauthorizedException extends PLDSWSException {

    private static final long serialVersionUID = 1L;

    public PLDSWSUnauthorizedException(String message) {
        super(message);
    }
}
