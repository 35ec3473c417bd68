package com.jaltatia.vsp.security.roles;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a login module adds to the JAAS subject. Two principals of the same name are equal, so
 * the subject holds a user once.
 */
public class VspPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public VspPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VspPrincipal)) {
            return false;
        }
        String otherName = ((VspPrincipal) other).name;
        return (name == null) ? otherName == null : name.equals(otherName);
    }

    @Override
    public int hashCode() {
        return (name == null) ? 0 : name.hashCode();
    }
}
