package com.jaltatia.common.download.agent.exception;

/**
 * Root of the failures a download agent reports. Callers tell the kinds apart with instanceof.
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
