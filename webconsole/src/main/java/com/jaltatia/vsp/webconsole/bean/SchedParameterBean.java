package com.jaltatia.vsp.webconsole.bean;

import java.io.Serializable;

import org.libvirt.SchedParameter;

/**
 * Serializable copy of a libvirt scheduler parameter (e.g. the credit scheduler's weight or cap):
 * its field name and its value as text.
 */
public class SchedParameterBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;

    private String value;

    public SchedParameterBean() {
    }

    public SchedParameterBean(SchedParameter parameter) {
        this.field = parameter.field;
        this.value = parameter.getValueAsString();
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
