package com.jaltatia.common.download.agent.exception;

/**
 * A location that cannot be reached or read: a bad URL, an unknown host, a refused connection, a
 * missing file or an HTTP error status.
 */
public class URLException extends DownloadException {

    private static final long serialVersionUID = 1L;

    public URLException(String message) {
        super(message);
    }

    public URLException(String message, Throwable cause) {
        super(message, cause);
    }
}
