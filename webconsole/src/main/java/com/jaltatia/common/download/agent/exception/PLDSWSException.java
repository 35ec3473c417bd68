package com.jaltatia.common.download.agent.exception;

/**
 * The PLDS web service reported an error.
 */
public class PLDSWSException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public PLDSWSException(String message) {
        super(message);
    }
}
