package com.jaltatia.vsp.webconsole.util;

/**
 * Thrown when a line of a manifest file cannot be parsed.
 */
public class ManifestParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManifestParserException(String message) {
        super(message);
    }
}
