/*
 * Identifies an alarm by its code string and namespace; equality needs both to match, and the
 * string form is the code alone, which is what the logger prints.
 */
package com.jaltatia.common.logging.helper;

/**
 * The code of an alarm or event, within its namespace.
 */
public class EventCode {
    private String code;
    private String nameSpace;

    protected EventCode(String code, String nameSpace) {
        this.code = code;
        this.nameSpace = nameSpace;
    }

    public String getCode() {
        return code;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventCode)) {
            return false;
        }
        EventCode other = (EventCode) obj;
        // String.valueOf lets two null namespaces compare equal without a NullPointerException;
        // the code itself must not be null.
        return code.equals(other.code) && String.valueOf(nameSpace).equals(String.valueOf(other.nameSpace));
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
