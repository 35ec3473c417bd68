package com.jaltatia.vsp.webconsole.template.installer;

import java.io.Serializable;

/**
 * A String that one task fills in and another reads later, e.g. where an image was downloaded to.
 */
public class StringHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;

    public StringHolder() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
