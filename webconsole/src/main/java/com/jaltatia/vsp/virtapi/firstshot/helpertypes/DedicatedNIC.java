/*
 * A mutable pair of strings, a mapping and an element name.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes;

public interface DedicatedNIC {
    public void setMapping(String newval);
    public void setElementName(String newval);
    public String getMapping();
    public String getElementName();
}
