package com.jaltatia.common.download.agent.exception;

/**
 * The SSO session could not be established.
 */
public class JaltatiaSsoException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public JaltatiaSsoException(String message) {
        super(message);
    }
}
