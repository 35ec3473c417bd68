/*
 * Wraps the console type of a VM. Equality and hashing both rest on type alone.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * The console of a VM: "graphical" or "text".
 */
public class ConsoleBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type;

    public ConsoleBean() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof ConsoleBean) {
            equal = Comparison.equals(type, ((ConsoleBean) object).type);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // A null type hashes to 0, the same as an empty string, which keeps hashCode in line with
        // Comparison.equals treating the two alike.
        return (type == null) ? 0 : type.hashCode();
    }
}
