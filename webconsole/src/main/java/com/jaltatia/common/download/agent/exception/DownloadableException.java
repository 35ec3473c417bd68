package com.jaltatia.common.download.agent.exception;

/**
 * A downloadable that cannot be described, e.g. a file location without a file name. Unchecked, and
 * not a DownloadException: a catch of DownloadException does not catch it.
 */
public class DownloadableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DownloadableException(String message) {
        super(message);
    }
}
