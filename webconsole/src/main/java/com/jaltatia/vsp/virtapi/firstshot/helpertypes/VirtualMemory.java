/*
 * Holds a memory size and its units as two separately set strings.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes;

public interface VirtualMemory {
    public void setUnits(String newVal);
    public void setSize(String newVal);
    
    public String getUnits();
    public String getSize();
}
