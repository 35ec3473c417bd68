/*
 * Keeps four virtual CPU settings (count, pinning, cap and weight) as strings that setters store
 * and getters return as given. Nothing is parsed or checked here, so any format rules for these
 * values belong to the code that fills or reads the object.
 */
package com.jaltatia.vsp.virtapi.firstshot.helpertypes.impl;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;

public class VirtualCPUImpl implements VirtualCPU
{

  /**
   * All four fields are package-visible and start null, so a getter returns null for any value
   * never set.
   */
  String numCPUs= null;
  String pinning = null;
  String cap = null;
  String weight = null;
  
  /**
   * The empty constructor sets nothing; callers fill each value through its setter.
   */
  public VirtualCPUImpl()
  {
  }
  
  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#setNumCPUs(java.lang.String)
   */
  public void setNumCPUs(String numCPUs)
  {
    this.numCPUs = numCPUs;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#setPinning(java.lang.String)
   */
  public void setPinning(String pinning)
  {
    this.pinning = pinning;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#setCap(java.lang.String)
   */
  public void setCap(String cap)
  {
    this.cap = cap;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#setWeight(java.lang.String)
   */
  public void setWeight(String weight)
  {
    this.weight = weight;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#getNumCPUs()
   */
  public String getNumCPUs()
  {
    return numCPUs;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#getPinning()
   */
  public String getPinning()
  {
    return pinning;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#getCap()
   */
  public String getCap()
  {
    return cap;
  }

  /* (non-Javadoc)
   * @see com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU#getWeight()
   */
  public String getWeight()
  {
    return weight;
  }

}
