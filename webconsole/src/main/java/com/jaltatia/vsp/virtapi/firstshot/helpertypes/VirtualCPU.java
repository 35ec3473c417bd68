/*
 * Holds four CPU settings (count, pinning, cap and weight) as strings, each with a setter and a
 * getter and no parsing.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes;

public interface VirtualCPU {
    public void setNumCPUs(String newVal);
    public void setPinning(String newVal);
    public void setCap(String newVal);
    public void setWeight(String newVal);
    
    public String getNumCPUs();
    public String getPinning();
    public String getCap();
    public String getWeight();
}
