package com.jaltatia.common.download.agent.exception;

/**
 * The download server behind PLDS reported an error.
 */
public class AkamaiException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public AkamaiException(String message) {
        super(message);
    }
}
