package com.jaltatia.vsp.webconsole.template;

import java.io.Serializable;

/**
 * Base of the values a user configures; carries whether the last validation passed.
 */
public class UserConfigurableObject implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean valid = true;

    public UserConfigurableObject() {
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
