package com.jaltatia.vsp.security.roles;

/**
 * The role mapping could not be loaded.
 */
public class RoleMapperException extends Exception {

    private static final long serialVersionUID = 1L;

    public RoleMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
