package com.jaltatia.common.download.agent.exception;

/**
 * Any other failure of an agent: writing the local copy, a cancelled download.
 */
public class OtherDownloadAgentException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public OtherDownloadAgentException(String message) {
        super(message);
    }

    public OtherDownloadAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
