package com.jaltatia.vsp.security;

/**
 * A text could not be encoded or decoded.
 */
public class EncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(Throwable cause) {
        super(cause);
    }
}
