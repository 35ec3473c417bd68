package com.jaltatia.common.download.agent.exception;

/**
 * The SSO service refused the credentials.
 */
public class JaltatiaSsoUnauthorizedException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public JaltatiaSsoUnauthorizedException(String message) {
        super(message);
    }
}
